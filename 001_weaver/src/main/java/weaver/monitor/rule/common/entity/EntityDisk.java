/*
 * MyBatis-Plus row of entity_disk: one ip's disk sample, with total, used and unused sizes as
 * integers, a BigDecimal percentage and a shell path.
 */
package weaver.monitor.rule.common.entity;

import com.baomidou.mybatisplus.annotation.TableName;
import java.math.BigDecimal;
import lombok.Data;
import lombok.NoArgsConstructor;

@TableName("entity_disk")
@Data
@NoArgsConstructor
public class EntityDisk {
    private String ip;

    private String createTime;

    private Integer total;

    private Integer used;

    private Integer unused;

    private BigDecimal percentage;

    private String shellPath;
}
