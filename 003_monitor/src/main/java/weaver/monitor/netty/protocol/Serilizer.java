/*
 * Converts objects to and from bytes; DEFAULT is the shared JSON-based instance.
 */
package weaver.monitor.netty.protocol;

public interface Serilizer {
    Serilizer DEFAULT = new JSONSerilizer();

    //序列化功能
    byte[] serilize(Object object);

    //反序列化功能
    <T> T deSerilize(byte[] bytes, Class<T> clazz);
}
