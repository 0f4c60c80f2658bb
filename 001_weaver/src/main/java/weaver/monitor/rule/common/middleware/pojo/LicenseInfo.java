/*
 * Carries one host's middleware license facts; Lombok supplies accessors, constructors and a
 * builder, and buildLicenseInfo fills its customer and expiry.
 */
package weaver.monitor.rule.common.middleware.pojo;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class LicenseInfo {
    public String ip;
    public String midType;
    public String licenseType;
    public String expiryDate;
    public String customerName;
}
