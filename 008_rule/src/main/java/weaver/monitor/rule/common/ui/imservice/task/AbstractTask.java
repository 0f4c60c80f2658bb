/*
 * Declares an empty abstract base with no fields or methods.
 */
package weaver.monitor.rule.common.ui.imservice.task;

public abstract class AbstractTask {
}
