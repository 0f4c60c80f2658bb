package weaver.monitor.upgrade.domain;

import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import lombok.Data;

/**
 * The conflicting jars found on one server, with the columns to show them in and the buttons that
 * act on them.
 */
@Data
public class UpServerJarsInfoVO {
    private String ip;
    private String serverId;
    private String serverName;
    private String port;
    /** 1 when the check used the SDK tool, else the local jar check. */
    private int useSdkCheck;
    private List<JSONObject> duplicateJars;
    private JSONArray duplicateJarsColumn;
    private List<DeleteJarsBtn> operation;

    /**
     * A button of the page: its title, the confirmation message, the operation it calls, and
     * whether it downloads.
     */
    @Data
    public static class DeleteJarsBtn {
        private String title;
        private String message;
        private String url;
        private boolean downFlag;
    }
}
