/*
 * Pairs a group label with a list of string-keyed maps; Lombok generates accessors, equals,
 * hashCode and both constructors.
 */
package weaver.monitor.rule.common.ui.vo.dashboard;

import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 系统详情信息
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
public class SystemDetailInfoVO {
    String group;
    List<Map<String, Object>> systemInfos;
}
