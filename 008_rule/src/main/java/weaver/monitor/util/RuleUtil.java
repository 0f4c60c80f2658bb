package weaver.monitor.util;

import weaver.monitor.core.RuleRecorder;
import weaver.monitor.rule.bus.BusExecutable;
import weaver.monitor.rule.ui.UIExecutable;

/**
 * The UI and bus rules that serve requests: among the loaded rules of the kind, the one of highest
 * priority (rule.properties key priority), or null when none is loaded.
 */
public class RuleUtil {

    private RuleUtil() {
    }

    public static UIExecutable getHighPriorityUIRule() {
        return RuleRecorder.getInstance().getHighPriorityRule(UIExecutable.class);
    }

    public static BusExecutable getHighPriorityBusRule() {
        return RuleRecorder.getInstance().getHighPriorityRule(BusExecutable.class);
    }
}
