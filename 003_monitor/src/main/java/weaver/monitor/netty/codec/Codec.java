/*
 * Turns packets into frames made of a 4-byte marker, a 1-byte command and the packet's JSON. It
 * also turns JSON text back into the packet class registered for its command. Decoding reads the
 * command from the JSON text itself, then parses the whole readable buffer as that class.
 */
package weaver.monitor.netty.codec;

import com.alibaba.fastjson.JSON;

import io.netty.buffer.ByteBuf;
import io.netty.util.CharsetUtil;

import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import weaver.monitor.netty.protocol.Command;
import weaver.monitor.netty.protocol.packet.CallBackPacket;
import weaver.monitor.netty.protocol.packet.DataPacket;
import weaver.monitor.netty.protocol.packet.FilePacket;
import weaver.monitor.netty.protocol.packet.LoginPacket;
import weaver.monitor.netty.protocol.packet.LoginResponsePacket;
import weaver.monitor.netty.protocol.packet.Packet;
import weaver.monitor.netty.util.JsonUtil;

/**
 * 编解码器
 */
public class Codec {
    private static final Logger logger = LogManager.getLogger(Codec.class);

    /**
     * Marker written as the first int of every encoded frame; CompatibleLengthFieldPrepender
     * frames only buffers that start with it.
     */
    public final static int TYPE = 305419896;
    /**
     * 指令与数据包的映射关系
     */
    public final Map<Byte, Class<? extends Packet>> packetTypeMap;

    /**
     * Shared instance; decode looks up packet classes through it rather than through this.
     */
    public static Codec INSTANCE = new Codec();

    private Codec() {
        packetTypeMap = new HashMap<>();
        packetTypeMap.put(Command.FILE_PACKET, FilePacket.class);
        packetTypeMap.put(Command.DATA_PACKET, DataPacket.class);
        packetTypeMap.put(Command.CALLBACK_PACKET, CallBackPacket.class);
        packetTypeMap.put(Command.LOGIN_PACKET_REQUEST, LoginPacket.class);
        packetTypeMap.put(Command.LOGIN_PACKET_RESPONSE, LoginResponsePacket.class);

    }

    /**
     * 编码
     */
    public void encode(ByteBuf byteBuf, Packet packet) {
        // 1. 序列化 Java 对象
        String json = JsonUtil.toJson(packet);
        // 2. 实际编码过程
        /**
         * 固定长度 为5  其中4个为魔数  1个为指令command 每一个指令用一个byte标识 byte=8bit 最多表示256项命令
         */
        byteBuf.capacity(5 + json.getBytes().length);
        // Example: a 40-byte JSON body gives a 45-byte frame of 4 marker bytes, 1 command byte,
        // then the 40 JSON bytes.
        byteBuf.writeInt(TYPE);
        byteBuf.writeByte(packet.getCommand());
        byteBuf.writeBytes(json.getBytes());
    }


    /**
     * 解码
     */
    public Packet decode(ByteBuf byteBuf) {
        // 不移动读指针，从JSON文本中取最后一个command字段后的一位数字作为指令类型
        byte[] bytes = new byte[byteBuf.readableBytes()];
        byteBuf.getBytes(byteBuf.readerIndex(), bytes);
        String indexTest = new String(bytes);
        String command = "command";
        // The command is the single character two places after the last "command" key, skipping
        // its closing quote and colon; in text ending with "command":3} that character is 3. Only
        // one-digit commands can be read this way, and a non-digit at that position throws
        // NumberFormatException.
        Byte pipe = Byte.parseByte(indexTest.substring(indexTest.lastIndexOf(command) + command.length() + 2, indexTest.lastIndexOf(command) + command.length() + 3));

        //通过命令标识找到指令
        Class clazz = INSTANCE.packetTypeMap.get(pipe);
        // An unregistered command is reported as a NullPointerException.
        if (clazz == null) {
            throw new NullPointerException("解析失败，没有该类型的数据包");
        }
        //读取所有可读字符
        int len = byteBuf.readableBytes();
        byte[] data = new byte[len];
        //将读到的内容存到data中
        byteBuf.readBytes(data);

        String jsonStr = new String(data, CharsetUtil.UTF_8);
        //转换成对象
        Packet packet = (Packet) JSON.parseObject(jsonStr, clazz);
        return packet;
    }
}
