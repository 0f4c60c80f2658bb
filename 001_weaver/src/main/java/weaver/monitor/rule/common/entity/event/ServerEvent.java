/*
 * Maps a row of server_event: an event of a given EventType on a server, with its time, title,
 * text, info and a display name for the type.
 */
package weaver.monitor.rule.common.entity.event;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import java.util.Date;
import lombok.Data;
import lombok.NoArgsConstructor;
import weaver.monitor.rule.common.constant.event.EventType;

@TableName("server_event")
@Data
@NoArgsConstructor
public class ServerEvent {
    /**
     * MyBatis-Plus generates this id on insert when it is null.
     */
    @TableId(type = IdType.ASSIGN_ID)
    private String id;

    private Date createTime;

    private String serverId;

    private String enable;

    private Date eventTime;

    private EventType eventType;

    private String info;

    private String title;

    private String text;

    private String eventTypeCN;

    private Date updateTime;
}
