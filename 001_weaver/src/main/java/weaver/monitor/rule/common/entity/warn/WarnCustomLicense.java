/*
 * Maps a row of warn_custom_license: a customer's license code, company name and expiry date as
 * text, with an enable flag.
 */
package weaver.monitor.rule.common.entity.warn;

import com.baomidou.mybatisplus.annotation.TableName;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@TableName("warn_custom_license")
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class WarnCustomLicense {
    private Integer enable;

    private String crmId;

    private String companyName;

    private String expireDate;

    private String licenseCode;
}
