/*
 * Holds one parsed license result; Lombok supplies accessors, constructors and a builder for its
 * four fields.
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
public class LicenseDetail {
    public String type;
    public String bindIp;
    public String expiryDate;
    public String customerName;
}
