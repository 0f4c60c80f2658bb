package weaver.monitor.netty.protocol.packet;

import weaver.monitor.netty.protocol.Command;

/**
 * 回调包: the result of a handled data packet, sent back with the sender's call-back.
 */
public class CallBackPacket extends Packet {

    private Object result;

    private byte[] callBackByte;

    @Override
    public Byte getCommand() {
        return Command.CALLBACK_PACKET;
    }

    public Object getResult() {
        return result;
    }

    public void setResult(Object result) {
        this.result = result;
    }

    public byte[] getCallBackByte() {
        return callBackByte;
    }

    public void setCallBackByte(byte[] callBackByte) {
        this.callBackByte = callBackByte;
    }
}
