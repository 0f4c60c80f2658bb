/*
 * Holds a configuration name and key together with its raw comment and rule comment, and Lombok
 * generates the accessors.
 */
package weaver.monitor.rule.common.entity;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class UnKownConfigInfo {

    private String configName;

    private String configkey;

    private String rawComment;

    private String ruleComment;

}
