/*
 * Stand-in for outside code that no registry serves: the MongoDB script runner of the platform's maker.
 * Its script format and runner can't be had, so this stand-in runs nothing and answers every call with
 * a failed result (status "0") naming the script folder, which the callers report as a failure.
 */
package com.weaver.mongodb.tools;

import java.util.HashMap;
import java.util.Map;

public final class MongodbInit {

    private MongodbInit() {
    }

    /**
     * @return status "0", msg with the reason, scriptFilePath the folder that was asked for
     */
    public static Map<String, Object> runMongodbScript(String scriptDir, Map<String, Object> params) {
        Map<String, Object> result = new HashMap<>();
        result.put("status", "0");
        result.put("msg", "MongoDB脚本执行组件不可用，未执行脚本");
        result.put("scriptFilePath", scriptDir);
        result.put("mongoScript", "");
        return result;
    }
}
