/*
 * Functional interface for a per-element action, usable as a lambda taking one T.
 */
package weaver.monitor.rule.common.function;

@FunctionalInterface
public interface SpecificInterface<T> {
    void execute(T t);
}
