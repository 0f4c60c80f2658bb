/*
 * Checks a supplied code against the trimmed contents of code.txt in the given directory, ignoring
 * case; a blank code or a missing file yields false.
 */
package weaver.monitor.robot.core.util;

import java.io.File;

public class CodeUtil {


    public static boolean isEqual(String code, String jdkPath) {
        if (StringUtil.isEmpty(code)) {
            return false;
        }
        String codePath = jdkPath + File.separatorChar + "code.txt";
        File codFile = new File(codePath);
        if (!codFile.exists()) {
            return false;
        }
        String context = FileUtil.read(codePath);
        return code.trim().equalsIgnoreCase(context.trim());
    }
}
