package weaver.monitor.cloudupgrade.util;

import com.alibaba.fastjson.JSONObject;

import lombok.Data;

/**
 * A progress message pushed to the cloud upgrade page: the step ("下载", "解析", ... or a step
 * number), its text, and the message/server data of the step.
 */
@Data
public class WebSocketBody {
    private String step;
    private String content;
    private JSONObject data;
}
