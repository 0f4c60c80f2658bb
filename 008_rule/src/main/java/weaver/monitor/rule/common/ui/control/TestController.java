/*
 * Declares a class with no members; it handles no requests.
 */
package weaver.monitor.rule.common.ui.control;

public class TestController {
}
