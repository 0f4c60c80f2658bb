package weaver.monitor.rule.common.entity.event;

import com.baomidou.mybatisplus.annotation.TableName;
import java.util.Date;
import lombok.Data;
import lombok.NoArgsConstructor;

@TableName("server_event")
@Data
@NoArgsConstructor
public class ServerEvent {
    private String createTime;

    private String serverId;

    private String enable;

    private Date eventTime;

    private Integer eventType;

    private String info;

    private String title;

    private String text;

    private String eventTypeCN;

    private Date updateTime;
}
