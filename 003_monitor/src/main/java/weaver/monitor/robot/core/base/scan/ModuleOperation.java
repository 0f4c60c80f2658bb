/*
 * Accepts a file name only when it ends with ".module", case-sensitively; a null name throws
 * NullPointerException.
 */
package weaver.monitor.robot.core.base.scan;

/**
 * 模块操作类
 *
 */
public class ModuleOperation {
    public static boolean isValid(String filename) {
        if (filename.endsWith(".module")) {
            return true;
        }
        return false;
    }
}
