/*
 * Groups the master and slave node records into one value object, with Lombok-generated accessors,
 * constructors and builder.
 */
package weaver.monitor.rule.common.ui.vo.leveldb;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class WeaverImLeveldbVO {
    private List<WeaverImLeveldbMaster> masters;
    private List<WeaverImLeveldbSlave> slaves;
}
