/*
 * Reports whether a file name ends with the .module suffix, case-sensitively.
 */
package weaver.monitor.rule.common.base.scan;

public class ModuleOperation {

	/**
	 * 判断文件是否为模块文件（以.module结尾）
	 * 
	 * @param filename 文件名称
	 */
	public static boolean isValid(String filename) {
		if (filename.endsWith(".module"))
			return true;
		return false;
	}
}
