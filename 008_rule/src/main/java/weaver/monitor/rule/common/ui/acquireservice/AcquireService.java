/*
 * Declares an empty public class with no fields or methods.
 */
package weaver.monitor.rule.common.ui.acquireservice;

public class AcquireService
{
}
