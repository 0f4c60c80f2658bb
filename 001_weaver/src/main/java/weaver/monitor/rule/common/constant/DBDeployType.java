package weaver.monitor.rule.common.constant;

/**
 * How the E10 database is deployed: in a docker container or directly on the host.
 */
public enum DBDeployType {
    docker,
    normal
}
