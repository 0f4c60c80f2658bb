package weaver.monitor.common;

/**
 * Group an event is filed under; templates store its toString() text, or null when a rule gives
 * none.
 */
public enum ProblemGroup {
}
