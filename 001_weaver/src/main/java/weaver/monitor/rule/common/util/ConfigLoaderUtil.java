/*
 * A class loader that reads a .class file with the same simple name from the extra directory and
 * defines it under the full name. It then prefers the class held by the latest "rule-base" rule's
 * loader.
 */
package weaver.monitor.rule.common.util;

import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import weaver.monitor.core.RuleClassLoader;
import weaver.monitor.core.RuleRecorder;
import weaver.monitor.rule.common.commondetect.constant.ConfigPath;

public class ConfigLoaderUtil extends ClassLoader {

    @Override
    public Class<?> findClass(String fullClassName) {
        String className = fullClassName.substring(fullClassName.lastIndexOf(".") + 1);
        String classPath = String.format("file:///%s/%s.class", ConfigPath.EXTRA_PATH, className);
        Class clazz = null;
        try {
            Path path = Paths.get(new URI(classPath));
            byte[] cLassBytes = Files.readAllBytes(path);
            clazz = defineClass(fullClassName, cLassBytes, 0, cLassBytes.length);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // If the rule lookup throws, the class defined from the file is returned. If both steps
        // fail, the result is null rather than a ClassNotFoundException.
        try {
            RuleClassLoader ruleClassloader = RuleRecorder.getInstance().getLatestRule("rule-base").getRuleClassloader();
            clazz = ruleClassloader.loadClass(fullClassName);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return clazz;
    }
}
