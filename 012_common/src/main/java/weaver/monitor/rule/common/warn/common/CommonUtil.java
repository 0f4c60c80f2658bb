/*
 * Asks the UI rule whether a service is installed, by calling its static isServerHadInstall
 * through reflection.
 */
package weaver.monitor.rule.common.warn.common;

import java.lang.reflect.Method;

import weaver.monitor.core.RuleRecorder;

public class CommonUtil {
    private static Class<?> classInstance = null;
    private static Method method = null;

    /**
     * 判断服务是否已经安装
     * @param serverName
     * @return
     */
    public static boolean isOutInstall(String serverName) {
        boolean rs = false;
        try {
            // The class is loaded through the classloader of the latest "rule-ui" rule, and both
            // the class and the Method are kept for later calls. invoke with a null target
            // requires the method to be static. Any failure is printed and yields false.
            if (classInstance == null || method == null) {
                classInstance =  RuleRecorder.getInstance().getLatestRule("rule-ui").
                        getRuleClassloader().loadClass("weaver.monitor.rule.common.ui.services.InstallBaseService");
                method = classInstance.getMethod("isServerHadInstall", String.class);
            }
            rs = (Boolean) method.invoke(null, serverName);
        } catch(Exception e) {
            e.printStackTrace();
        }
        return rs;
    }
}
