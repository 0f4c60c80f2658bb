package weaver.monitor.common;

/**
 * Database the platform keeps its own data in. PG and POSTGRESQL are both kept because callers
 * test for either name.
 */
public enum PlatformDBType {
    H2,
    MYSQL,
    ORACLE,
    PG,
    POSTGRESQL
}
