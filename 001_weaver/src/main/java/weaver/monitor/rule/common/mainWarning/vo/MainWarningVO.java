/*
 * Carries one warning in the form shown to users, either built directly by the helper checks or
 * converted from a stored WarningMessage. Lombok generates the accessors, both constructors and a
 * builder. msgToMainWarning fills every field from the message and resolves the warning name
 * through a WarnOption lookup.
 */
package weaver.monitor.rule.common.mainWarning.vo;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import weaver.monitor.rule.common.entity.warn.WarnOption;
import weaver.monitor.rule.common.entity.warn.WarningMessage;
import weaver.monitor.rule.common.mapper.WarnOptionMapper;
import weaver.monitor.util.SpringContextUtil;

@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class MainWarningVO {

    /**
     * Looked up once during class initialization and shared by all conversions.
     */
    private static WarnOptionMapper warnOptionMapper = SpringContextUtil.getBean(WarnOptionMapper.class);

    /**
     * 告警id
     */
    String ID;

    /**
     * IP
     */
    String IP;

    /**
     * 告警名称
     */
    String warn_name;

    /**
     * 告警描述
     */
    String EVENT_DESC;

    /**
     * 选项id
     */
    String OPTION_ID;

    /**
     * 告警时间
     */
    Long INFO_TIME;

    /**
     * 告警消息id
     */
    String messageId;

    /**
     * 联系人
     */
    String contacts;

    /**
     * 告警消息修复方案
     */
    String solution;

    /**
     * 是否显示AI
     */
    Boolean showAI;

    /**
     * 告警消息的异常日志
     */
    String stackTrace;



    /**
     * ID and messageId both take the message id, and OPTION_ID takes its type; the name comes from
     * the WarnOption whose id equals that type, and if none matches, selectOne returns null and
     * getWarnName throws. The message time must be non-null because it is converted to epoch
     * milliseconds.
     */
    public static MainWarningVO msgToMainWarning(WarningMessage message){
        return MainWarningVO.builder()
                .ID(message.getId())
                .IP(message.getIp())
                .warn_name(warnOptionMapper.selectOne(new LambdaQueryWrapper<WarnOption>()
                        .eq(WarnOption::getId,message.getMsgType()))
                        .getWarnName())
                .EVENT_DESC(message.getTitle())
                .INFO_TIME(message.getTime().getTime())
                .messageId(message.getId())
                .OPTION_ID(message.getMsgType())
                .contacts(message.getContacts())
                .solution(message.getSolution())
                .showAI(message.getShowAI())
                .stackTrace(message.getStackTrace())
                .build();
    }
}
