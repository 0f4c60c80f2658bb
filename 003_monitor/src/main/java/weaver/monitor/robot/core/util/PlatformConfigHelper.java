/*
 * Copies the middleware type and the deployment flag from MonitroConfig once, when this class
 * loads, and answers every type check against that copy, so later changes to MonitroConfig's
 * statics are not seen.
 */
package weaver.monitor.robot.core.util;

import weaver.monitor.robot.core.constant.AppType;

/**
 * 平台配置环境
 */
public class PlatformConfigHelper {
	static Enum midType ;
	static Boolean newDeployType ;

	static {
		MonitroConfig.init();
		midType = MonitroConfig.appType;
		MonitroConfig.init();
		newDeployType = MonitroConfig.newDeployType;

			
	}
	public static boolean isNewDeployType() {
		return newDeployType;
	}
	public static boolean isTongWeb() {
		return midType == AppType.TONGWEB;
	}
	public static boolean isAasV9() {
        return midType == AppType.AASV9;
    }

    public static boolean isAasV10() {
    	return midType == AppType.APUSIC;
    }

	public static boolean isBes() {
		return midType == AppType.BES;
	}

    public static boolean isTomcat() {
		return midType == AppType.TOMCAT;
	}
    /**
     * True for every type other than Tomcat, including an unset type.
     */
    public static boolean isXC() {
		return midType != AppType.TOMCAT;
	}
}
