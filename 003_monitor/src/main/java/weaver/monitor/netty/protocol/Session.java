package weaver.monitor.netty.protocol;

/**
 * The session bound to a channel under Attributes.SESSION.
 */
public class Session {
}
