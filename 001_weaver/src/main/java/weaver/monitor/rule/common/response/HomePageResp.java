/*
 * Holds counts, expiry values and status flags as one serializable value object; Lombok generates
 * its builder, both constructors, accessors, equals, hashCode and toString.
 */
package weaver.monitor.rule.common.response;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Builder
@AllArgsConstructor
@NoArgsConstructor
@Data
public class HomePageResp implements Serializable {
    private Integer serverNum;
    private Integer machineNum;
    /**
     * Lombok capitalises the first letter, so the accessors are getDBNum and setDBNum.
     */
    private Integer dBNum;
    private Integer serverNormal;
    private Integer serverAbnormal;
    private Integer aroundNormal;
    private Integer aroundAbnormal;
    private String expireDate;
    private String xcExpireDate;
    private Long expireDay;
    private Long xcExpireDay;
    private String version;
    /**
     * Because this is a Boolean wrapper, Lombok keeps the prefix: getIsStandAlone.
     */
    private Boolean isStandAlone;
    private Boolean security;
    private Integer installStatus;
}
