/*
 * Keeps the inherited auto-process and examine log hooks as direct delegations. It adds overloads
 * taking a string action type, which prepend the inherited clusterId and version when calling the
 * superclass's fuller log methods.
 */
package weaver.monitor.rule.common.template;

import weaver.monitor.common.AutoProcessActionType;
import weaver.monitor.common.ProblemGroup;
import weaver.monitor.rule.template.ExecutableTemplate;

/**
 * RuleTemplate 是用于构建规则的基类，其继承了 ExecutableTemplate
 */
public abstract class RuleTemplate extends ExecutableTemplate {

    @Override
    protected void logAutoProcess(AutoProcessActionType actionType, int success, String detailMsg, String clientMsg, ProblemGroup group, String eventFilePath) {
        super.logAutoProcess(actionType, success, detailMsg, clientMsg, group, eventFilePath);
    }

    protected void logAutoProcess(String actionType, int success, String detailMsg, String clientMsg, String signature, ProblemGroup group, String eventFilePath) {
        // Converts the group for the string-typed superclass call: a null group gives null,
        // otherwise group.toString().
        super.logAutoProcess(clusterId, version, actionType, success, detailMsg, clientMsg, group == null ? null : group.toString(), eventFilePath);
    }

    @Override
    protected void logExamine(String actionType, int success, String detailMsg, String clientMsg, ProblemGroup group, String eventFilePath) {
        super.logExamine(actionType, success, detailMsg, clientMsg, group, eventFilePath);
    }

    protected void logExamine(String actionType, int success, String detailMsg, String clientMsg, String signature, String group, String eventFilePath) {
        // Forwards the already-textual group as given, with clusterId and version taken from
        // inherited state.
        super.logExamine(clusterId, version, actionType, success, detailMsg, clientMsg, group, eventFilePath);
    }
}
