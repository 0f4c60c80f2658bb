/*
 * Serializable Lombok bean for one mount point's disk usage: a BigDecimal use figure and total and
 * used sizes kept as Strings.
 */
package weaver.monitor.robot.e10.entity;

import java.io.Serializable;
import java.math.BigDecimal;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class MachineDfInfo implements Serializable {

    private BigDecimal useParent;

    private String mountedOn;

    private String totalSize;

    private String usedSize;
}
