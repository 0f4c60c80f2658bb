/*
 * Reads install flags from properties files and reports each as true only when its stored value is
 * the string "1", so a missing key gives false.
 */
package weaver.monitor.rule.common.env;

import weaver.monitor.rule.common.constant.InstallConfigConstant;
import weaver.monitor.rule.common.constant.InstallConstant;
import weaver.monitor.util.PropUtil;

public class EnvHelper {

    
    /**
     * The Boolean returned here is never null.
     */
    public static Boolean isAroundContainer() {

        String aroundContainer = PropUtil.getProperties(InstallConfigConstant.INSTALL_CONFIG_PATH, "aroundContainer");

        return "1".equals(aroundContainer);
    }

    /**
     * 是否已开通所有容器的安装权限
     */
    public static Boolean isAllContainer() {

        String openContainerInstall = PropUtil.getProperties(InstallConstant.INSTALL_CONFIG_PATH, "openContainerInstall");

        return "1".equalsIgnoreCase(openContainerInstall);
    }
}
