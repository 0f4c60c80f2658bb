/*
 * Lombok data holder for one project's name and version, its sdkJarList, and an sdkJarDepMap from
 * strings to string lists.
 */
package weaver.monitor.rule.common.ui.vo.fusion;

import java.util.List;
import java.util.Map;

import lombok.Data;

@Data
public class ProjectSdkDepVO {

    private String projectName;

    private String projectVersion;

    private Map<String, List<String>> sdkJarDepMap;

    private List<String> sdkJarList;
}
