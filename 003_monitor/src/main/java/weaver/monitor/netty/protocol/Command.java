/*
 * Byte codes that name each packet type; Packet.getCommand returns one of them, so each value must
 * stay unique.
 */
package weaver.monitor.netty.protocol;

public interface Command {

    /**
     * 文件传送包
     */
    Byte FILE_PACKET = 1;
    /**
     * 数据包
     */
    Byte DATA_PACKET = 2;

    /**
     * 回调包
     */
    Byte CALLBACK_PACKET = 3;

    Byte LOGIN_PACKET_REQUEST = 4;
    Byte LOGIN_PACKET_RESPONSE = 5;
}
