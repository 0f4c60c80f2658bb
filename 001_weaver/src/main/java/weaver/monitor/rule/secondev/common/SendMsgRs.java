package weaver.monitor.rule.secondev.common;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Whether a message was sent, and why not.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class SendMsgRs {
    private Boolean success;
    private String msg;

    public static SendMsgRs success(String msg) {
        return new SendMsgRs(true, msg);
    }
}
