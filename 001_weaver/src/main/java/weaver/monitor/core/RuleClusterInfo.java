package weaver.monitor.core;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import org.apache.commons.lang3.math.NumberUtils;

import lombok.Getter;
import lombok.Setter;

import weaver.monitor.rule.template.ExecutableTemplate;

/**
 * One loaded rule cluster: the folder app/scanned/rules/&lt;id&gt;_&lt;version&gt;, its rule.properties,
 * its class loader and the rules made from it.
 */
@Getter
@Setter
public class RuleClusterInfo {
    private String id;
    private String version;
    private String status;
    private String rulePath;
    private Date loadTime;
    private RuleClassLoader ruleClassloader;
    private final List<Rule> rules = new ArrayList<>();

    /**
     * A rule of the cluster: its keys of rule.properties (without the class name prefix) and the
     * instance the host runs.
     */
    @Getter
    public static class Rule {
        private final String ruleId;
        private final String className;
        private final Properties settings;
        private final ExecutableTemplate instance;

        Rule(String ruleId, String className, Properties settings, ExecutableTemplate instance) {
            this.ruleId = ruleId;
            this.className = className;
            this.settings = settings;
            this.instance = instance;
        }

        public String getRuleName() {
            return settings.getProperty(RuleRecorder.PROP_RULE_NAME, ruleId);
        }

        public int getPriority() {
            return NumberUtils.toInt(settings.getProperty(RuleRecorder.PROP_RULE_PRIORITY), 0);
        }
    }
}
