/*
 * Builds a message from the class's simple name, the entity text and the text for type 1 (empty
 * match) or type 2 (more than one match); any other code appends "null".
 */
package weaver.monitor.robot.core.base.scan.exception;

import java.util.HashMap;
import java.util.Map;

public class ScanRuleExceptionContent {
    private final static Map EXCEPTION_TYPE = new HashMap() {
        {
            put(1, "匹配到的结果集为空");
            put(2, "匹配到的结果集大于1");
        }
    };

    public static String exceptionMessage(Class clazz, int exceptionType, String entity) {
        return clazz.getSimpleName() + "异常," + entity + EXCEPTION_TYPE.get(exceptionType);
    }
}
