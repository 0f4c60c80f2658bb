package weaver.monitor.netty.util;

import com.alibaba.fastjson.JSON;

public class JsonUtil {

    /**
     * The object as compact JSON (fastjson), e.g. a packet with its "command".
     */
    public static String toJson(Object object) {
        return JSON.toJSONString(object);
    }
}
