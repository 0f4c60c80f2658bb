package weaver.monitor.upgrade.domain;

/**
 * One upgrade status entry of a server, kept by ServerUpStatusManager per server.
 */
public class ServerUpStatus {
}
