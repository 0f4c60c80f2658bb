/*
 * Declares an empty class with no fields or methods.
 */
package weaver.monitor.rule.common.ui.control;

public class AnalysisCenter {
}
