/*
 * Row of table mongodb_data: version, uptime and counters for one ip. The Integer counters are
 * null until set. locksW is a Long, so it can hold values beyond the range of Integer.
 */
package weaver.monitor.rule.common.entity;

import com.baomidou.mybatisplus.annotation.TableName;
import lombok.Data;
import lombok.NoArgsConstructor;

@TableName("mongodb_data")
@Data
@NoArgsConstructor
public class MongoDBData {
    private String ip;

    private String mongodbVersion;

    private String uptime;

    private Integer resident;

    private Integer mongodbVirtual;

    private Integer mongodbCurrent;

    private Integer available;

    private Long locksW;

    private Integer evicted;

    private Integer currentQueueTotal;

    private String regular;
}
