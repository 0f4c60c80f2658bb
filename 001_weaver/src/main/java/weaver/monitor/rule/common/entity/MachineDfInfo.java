/*
 * Holds the disk figures for one mounted directory as a serializable Lombok bean: a BigDecimal
 * usage value, plus string total and used sizes.
 */
package weaver.monitor.rule.common.entity;

import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.io.Serializable;
import java.math.BigDecimal;

@Builder
@Data
@NoArgsConstructor
public class MachineDfInfo implements Serializable {
    /**
     * 使用量
     */
    private BigDecimal  useParent;
    /**
     * 挂载目录
     */
    private String mountedOn;

    /**
     * 总大小
     */
    private String totalSize;
    /**
     * 已使用
     */
    private String usedSize;

    public MachineDfInfo(BigDecimal  useParent, String mountedOn, String totalSize, String usedSize) {
        this.useParent = useParent;
        this.mountedOn = mountedOn;
        this.totalSize = totalSize;
        this.usedSize = usedSize;
    }
}
