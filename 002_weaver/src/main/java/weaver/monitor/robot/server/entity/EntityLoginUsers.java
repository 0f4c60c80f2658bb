package weaver.monitor.robot.server.entity;

import lombok.Data;

/**
 * Number of logged-in users, sent as UserPacketHandler data.
 */
@Data
public class EntityLoginUsers {
    private long time;
    private int loginUsers;
}
