/*
 * Base of all packets; each subclass names its type by returning a Command code.
 */
package weaver.monitor.netty.protocol.packet;

public abstract class Packet {
    //获取命令的类型
    public abstract Byte getCommand();
}
