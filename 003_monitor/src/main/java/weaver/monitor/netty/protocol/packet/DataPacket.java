/*
 * Carries a data message tagged with command code 2: a body, a signature, a rule, an action, a
 * timestamp, the source ip and optional callback bytes. Whether a reply is expected is decided by
 * the callback bytes, not by the flag passed to the setter.
 */
package weaver.monitor.netty.protocol.packet;

import java.util.Arrays;

import weaver.monitor.netty.protocol.Command;

/**
 * 数据包
 */
public class DataPacket extends Packet{

    /**
     * 数据体
     */
    private Object body;

    /**
     * 签名
     * */
    private String sign;

    /**
     * 规则
     * */
    private String rule;

    /**
     * 动作
     * */
    private String action;

    /**
     * 回调字节流
     * */
    private byte[] callBackByte;

    /**
     * 时间戳
     * */
    private Long timeStamp;

    /**
     * ip
     * */
    private String ip;

    /**
     * 是否需要返回值，默认不需要
     * */
    protected boolean needReturnValue;

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public boolean isNeedReturnValue() {
        return needReturnValue;
    }

    public byte[] getCallBackByte() {
        return callBackByte;
    }

    public void setCallBackByte(byte[] callBackByte) {
        this.callBackByte = callBackByte;
    }

    // 是否需要返回值由是否存在回调字节流决定
    public void setNeedReturnValue(boolean needReturnValue) {
        // The argument is ignored, and the flag becomes true only if callBackByte is already
        // non-null, so call setCallBackByte first. For example, setting the bytes and then calling
        // setNeedReturnValue(false) still yields true.
        this.needReturnValue = this.callBackByte != null;
    }

    public Object getBody() {
        return body;
    }

    public void setBody(Object body) {
        this.body = body;
    }

    public String getAction() {
        return action;
    }

    public String getRule() {
        return rule;
    }
    public void setRule(String rule) {
        this.rule = rule;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getSign() {
        return sign;
    }

    public void setSign(String sign) {
        this.sign = sign;
    }

    public Long getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(Long timeStamp) {
        this.timeStamp = timeStamp;
    }

    @Override
    public Byte getCommand() {
        return Command.DATA_PACKET;
    }

    @Override
    public String toString() {
        // Builds a JSON-like string by hand. The body goes in unquoted through its own toString,
        // and callBackByte appears as a bracketed list. The ip field is left out. super.toString
        // gives Object's class-name-and-hash form, because Packet does not override it.
        return "{\"DataPacket\":{" +
                "\"body\":" + body +
                ",\"sign\":\"" + sign + '\"' +
                ",\"rule\":\"" + rule + '\"' +
                ",\"action\":\"" + action + '\"' +
                ",\"callBackByte\":" + Arrays.toString(callBackByte) +
                ",\"timeStamp\":" + timeStamp +
                ",\"needReturnValue\":" + needReturnValue +
                "}" +
                ",\"super-DataPacket\":" + super.toString() +
                "}";
    }
}
