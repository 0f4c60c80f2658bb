package hotswap;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import weaver.monitor.robot.core.util.AESCoder;
import weaver.monitor.robot.core.util.UtilProperties;

public class HookUtil {
    private static final Logger logger = LogManager.getLogger(HookUtil.class.getName());

    /**
     * Runs the hook named by the "className" field (decrypted with the configured salt): that
     * class, implementing hotswap.upgradeHook, is instantiated and its triggerHook called with the
     * request and its "hookBase64" field. A decrypt failure is logged and the name taken as sent;
     * a class that can't be found, made or isn't a hook is logged.
     */
    public static void execute(JSONObject jsonObject){
        String className = jsonObject.getString("className");
        String salt = (String) UtilProperties.getInstance().get("weaver.monitor.robot.salt");

        try {
            className = AESCoder.decrypt(className, salt);
        } catch (Exception e) {
            logger.error("AESCoder.decrypt action error ", e);
        }
        try {
            Class<?> hookClass = Class.forName(className, true, HookUtil.class.getClassLoader());
            ((upgradeHook) hookClass.getDeclaredConstructor().newInstance()).triggerHook(jsonObject, jsonObject.getString("hookBase64"));
        } catch (ReflectiveOperationException | ClassCastException e) {
            logger.error("upgrade hook {} not run", className, e);
        }
    }

    /**
     * Runs the upgrade hooks shipped in an upgrade package's upgradeHook folder: every class
     * (a .class under hookPath, or inside a jar there) implementing hotswap.UpgradeHook is
     * instantiated and its triggerHook() called. A missing folder means the package has no hook.
     * A hook's failure is rethrown with the hook's own message.
     *
     * @param operationType when the hook runs (logged only)
     * @param hookPath      the upgradeHook folder
     */
    public static void execute(String operationType, String hookPath) throws Exception {
        File hookDir = new File(hookPath);
        if (!hookDir.isDirectory()) {
            logger.info("no upgrade hook at {}", hookPath);
            return;
        }
        List<URL> urls = new ArrayList<>();
        urls.add(hookDir.toURI().toURL());
        List<String> classNames = new ArrayList<>();
        try (Stream<Path> paths = Files.walk(hookDir.toPath())) {
            for (Path path : paths.filter(Files::isRegularFile).collect(Collectors.toList())) {
                String name = path.toString();
                if (name.endsWith(".class") && !name.contains("$")) {
                    String relative = hookDir.toPath().relativize(path).toString();
                    classNames.add(relative.substring(0, relative.length() - 6).replace(File.separatorChar, '.'));
                } else if (name.endsWith(".jar")) {
                    urls.add(path.toUri().toURL());
                    try (java.util.jar.JarFile jar = new java.util.jar.JarFile(path.toFile())) {
                        jar.stream().map(java.util.jar.JarEntry::getName)
                                .filter(entry -> entry.endsWith(".class") && !entry.contains("$"))
                                .forEach(entry -> classNames.add(entry.substring(0, entry.length() - 6).replace('/', '.')));
                    }
                }
            }
        }
        try (URLClassLoader loader = new URLClassLoader(urls.toArray(new URL[0]), HookUtil.class.getClassLoader())) {
            for (String className : classNames) {
                Class<?> hookClass = loader.loadClass(className);
                if (hookClass.isInterface() || !isUpgradeHook(hookClass)) {
                    continue;
                }
                logger.info("run upgrade hook {} ({})", className, operationType);
                try {
                    hookClass.getMethod("triggerHook").invoke(hookClass.getDeclaredConstructor().newInstance());
                } catch (InvocationTargetException e) {
                    Throwable cause = e.getCause();
                    throw cause instanceof Exception ? (Exception) cause : new Exception(cause);
                }
            }
        }
    }

    private static boolean isUpgradeHook(Class<?> type) {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            for (Class<?> i : c.getInterfaces()) {
                if ("hotswap.UpgradeHook".equals(i.getName())) {
                    return true;
                }
            }
        }
        return false;
    }
}
