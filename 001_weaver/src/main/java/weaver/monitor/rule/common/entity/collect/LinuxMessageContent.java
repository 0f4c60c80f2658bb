/*
 * Maps a row of linux_message_content: a machine ip, the time it was read and the content text.
 */
package weaver.monitor.rule.common.entity.collect;

import com.baomidou.mybatisplus.annotation.TableName;
import java.util.Date;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@TableName("linux_message_content")
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class LinuxMessageContent {
    private String ip;

    /**
     * Named with an underscore, so Lombok's accessors are getInfo_time and setInfo_time.
     */
    private Date info_time;

    private String content;
}
