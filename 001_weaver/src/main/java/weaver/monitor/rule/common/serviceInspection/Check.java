/*
 * Contract for checking a list of config groups and returning a result map.
 */
package weaver.monitor.rule.common.serviceInspection;

import java.util.List;
import java.util.Map;

public interface Check {

    // 检查后，存放不同的组到 resultMap
    Map<String, Object> check(List<Config> config);

}
