package weaver.monitor.rule.common.util;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.commons.lang3.StringUtils;

import weaver.monitor.util.PropUtil;

/**
 * The version code of an installed JDK: the "code" of the install settings, kept as code.txt in
 * the JDK's home so that a later install knows the JDK there is the required one.
 */
public class CodeUtil {

    /**
     * Writes the code of the settings file configPath into jdkPath/code.txt; false when there is
     * no code or it can't be written.
     */
    public static boolean generatorCode(String configPath, String jdkPath) {
        String code = PropUtil.getProperties(configPath, "code");
        if (StringUtils.isBlank(code)) {
            return false;
        }
        try {
            Files.write(new File(jdkPath, "code.txt").toPath(), code.trim().getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * False when code is empty or jdkPath has no code.txt. Otherwise both sides are trimmed and
     * compared ignoring case.
     */
    public static boolean isEqual(String code, String jdkPath) {
        if (StringUtils.isEmpty(code)) {
            return false;
        }
        File codeFile = new File(jdkPath, "code.txt");
        if (!codeFile.exists()) {
            return false;
        }
        try {
            String context = new String(Files.readAllBytes(codeFile.toPath()), StandardCharsets.UTF_8);
            return code.trim().equalsIgnoreCase(context.trim());
        } catch (IOException e) {
            return false;
        }
    }
}
