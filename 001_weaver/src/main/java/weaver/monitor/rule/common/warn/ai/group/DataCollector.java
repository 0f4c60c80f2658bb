/*
 * Takes a warning message and returns the related-data text collected for it.
 */
package weaver.monitor.rule.common.warn.ai.group;

import weaver.monitor.rule.common.entity.warn.WarningMessage;

public interface DataCollector {

    String collect(WarningMessage warningMessage);
}
