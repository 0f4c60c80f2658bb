/*
 * Holds the channel attribute key under which a Session is stored.
 */
package weaver.monitor.netty.protocol;

import io.netty.util.AttributeKey;

public interface Attributes {
    AttributeKey<Session> SESSION = AttributeKey.newInstance("session");
}
