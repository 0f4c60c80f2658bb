/*
 * Maps a row of warn_way_info: a warning way by name and display name, with the class name that
 * handles it and a description.
 */
package weaver.monitor.rule.common.entity.warn;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@TableName("warn_way_info")
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class WarnWayInfo {
    private String showName;

    @TableId(type = IdType.ASSIGN_ID)
    private String id;

    private String name;

    private String className;

    private String description;

    /**
     * The built-in WeChat way, used for test messages that go out before any way is configured.
     */
    public static WarnWayInfo weiXinInfoTemp() {
        // Sets only name and display name; id and className stay null, so this object is not a
        // stored row.
        WarnWayInfo warnWayInfo = new WarnWayInfo();
        warnWayInfo.setName("weixin");
        warnWayInfo.setShowName("微信");
        return warnWayInfo;
    }
}
