/*
 * Maps a row of warning_message: a warning's title, machine ip, type, time, server, level,
 * solution, contacts, stack trace and whitelist flag.
 */
package weaver.monitor.rule.common.entity.warn;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import java.util.Date;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@TableName("warning_message")
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class WarningMessage {
    private String title;

    private String ip;

    private String msgType;

    private Date time;

    private String serverId;

    /**
     * MyBatis-Plus generates this id on insert when it is null.
     */
    @TableId(type = IdType.ASSIGN_ID)
    private String id;

    private String solution;

    private String contacts;

    private Boolean showAI;

    private String stackTrace;

    private Integer level;

    private String inWhiteList;
}
