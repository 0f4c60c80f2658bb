/*
 * Supplies one named group and its static config items for checking.
 */
package weaver.monitor.rule.common.serviceInspection;

import java.util.List;

import weaver.monitor.rule.common.serviceInspection.inspection.StaticConfig;

public interface Config {

    // 组名
    String groupName();

    // 某组中的配置
    List<StaticConfig> config();

}
