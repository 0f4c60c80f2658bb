/*
 * Builds error text from a class's simple name, an entity text and a numbered reason.
 */
package weaver.monitor.rule.common.base.scan.exception;

import java.util.HashMap;
import java.util.Map;

public class ScanRuleExceptionContent {
	private static final Map EXCEPTION_TYPE = new HashMap() {
		{
			this.put(1, "匹配到的结果集为空");
			this.put(2, "匹配到的结果集大于1");
		}
	};

	public static String exceptionMessage(Class clazz, int exceptionType, String entity) {
		// Only types 1 and 2 have a reason text, so any other type appends the word null.
		return clazz.getSimpleName() + "异常" + "," + entity + EXCEPTION_TYPE.get(exceptionType);
	}
}
