/*
 * Has the same project fields as ProjectSdkDepVO, but its sdkJarDepMap is raw-typed and it carries
 * an sdkSQLList of strings.
 */
package weaver.monitor.rule.common.ui.vo.fusion;

import java.util.List;
import java.util.Map;

import lombok.Data;

@Data
public class SdkSQLPathVO {

    private String projectName;

    private String projectVersion;

    private Map sdkJarDepMap;

    private List<String> sdkSQLList;

}
