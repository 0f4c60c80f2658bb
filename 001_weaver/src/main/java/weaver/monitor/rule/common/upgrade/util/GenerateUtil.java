/*
 * Returns a new IdGenerator id as a String, serializing concurrent callers.
 */
package weaver.monitor.rule.common.upgrade.util;

import com.weaver.common.distribution.genid.IdGenerator;

public class GenerateUtil {
	public static synchronized String generateId(){
		return IdGenerator.generate()+"";
	}
}
