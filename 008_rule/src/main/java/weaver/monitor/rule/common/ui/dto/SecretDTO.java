package weaver.monitor.rule.common.ui.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * TOTP secret: the code a user enters, or the key and otpauth url handed out.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class SecretDTO {
    private String username;
    private String code;
    private String secretKey;
    private String url;
}
