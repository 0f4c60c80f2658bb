package weaver.monitor.netty.protocol.packet;

import weaver.monitor.netty.protocol.Command;

/**
 * 登录响应包: the master's answer to the login; id is the salt it gives the robot.
 */
public class LoginResponsePacket extends Packet {

    private String id;

    @Override
    public Byte getCommand() {
        return Command.LOGIN_PACKET_RESPONSE;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
