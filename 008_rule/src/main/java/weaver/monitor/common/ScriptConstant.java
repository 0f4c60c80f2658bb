package weaver.monitor.common;

/**
 * Separators shared with the robot's migration scripts.
 */
public class ScriptConstant {
    private ScriptConstant() {
    }

    /**
     * Joins a machine id and its install path in a migration conf entry; the robot splits on the
     * same text.
     */
    public static final String MIGRATION_CONF_SEPARATOR = "#######";
}
