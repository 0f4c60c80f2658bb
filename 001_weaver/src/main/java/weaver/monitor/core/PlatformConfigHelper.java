package weaver.monitor.core;

import java.io.File;
import java.util.Properties;

import weaver.monitor.common.MidType;
import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.util.PropUtil;

/**
 * Deployment of this platform server, read once from e-monitor/app.properties:
 * midType (middleware the platform runs in: tomcat, tw, tw8, bes, bes955, apusic, aas, inforv10,
 * fwcn, pas, tas or a *cloud variant), servicesMidType (middleware of the managed services,
 * default midType), robotMidType (of the agents, default servicesMidType), newDeployType,
 * withAnsible, withJar (services run as jars in a Xinchuang middleware; default: when the services'
 * middleware is not Tomcat), OnetoMany, disableShell, migrationTarget, usejdk and jdkPath.
 * A non-Tomcat middleware lives in a sibling folder of e-monitor (tongWeb, besCluster, apusic...),
 * which is monitorMidPath; under Tomcat it is the e-monitor root itself.
 */
public class PlatformConfigHelper {

    public static final String APP_PROPERTIES = RuntimeUtil.E_MONITOR_ROOT_PATH + File.separator + "app.properties";

    public static MidType midTypeEnum;
    public static MidType ServicesMidTypeEnum;
    public static MidType robotmidTypeEnum;

    /** Home of the middleware the platform runs in, ending with a separator. */
    public static String monitorMidPath;

    public static boolean newDeployType;
    public static boolean withAnsible;
    public static boolean withJar;
    public static boolean OnetoMany;
    public static boolean disableShell;
    /** Target middleware of a running migration ("tomcat" or empty). */
    public static String migrationTarget;
    /** JDK the services use: "jdk8" or "jdk17". */
    public static String usejdk;
    /** JDK folder on the service machines. */
    public static String jdkPath;

    static {
        Properties app = PropUtil.getProperties(new File(APP_PROPERTIES));
        midTypeEnum = MidType.of(app.getProperty("midType", "tomcat"));
        if (midTypeEnum == null) {
            midTypeEnum = MidType.TOMCAT;
        }
        ServicesMidTypeEnum = MidType.of(app.getProperty("servicesMidType"));
        if (ServicesMidTypeEnum == null) {
            ServicesMidTypeEnum = midTypeEnum;
        }
        robotmidTypeEnum = MidType.of(app.getProperty("robotMidType"));
        if (robotmidTypeEnum == null) {
            robotmidTypeEnum = ServicesMidTypeEnum;
        }
        newDeployType = "true".equalsIgnoreCase(app.getProperty("newDeployType"));
        withAnsible = isOn(app.getProperty("withAnsible", "1"));
        withJar = isOn(app.getProperty("withJar", ServicesMidTypeEnum == MidType.TOMCAT ? "0" : "1"));
        OnetoMany = isOn(app.getProperty("OnetoMany", "0"));
        disableShell = isOn(app.getProperty("disableShell", "0"));
        migrationTarget = app.getProperty("migrationTarget", "");
        usejdk = app.getProperty("usejdk", "jdk17");
        jdkPath = app.getProperty("jdkPath", RuntimeUtil.E_MONITOR_ROOT_PATH + File.separator + "jdk");
        monitorMidPath = findMonitorMidPath();
    }

    private PlatformConfigHelper() {
    }

    private static boolean isOn(String value) {
        return "1".equals(value) || "true".equalsIgnoreCase(value);
    }

    private static String findMonitorMidPath() {
        File root = new File(RuntimeUtil.E_MONITOR_ROOT_PATH);
        if (midTypeEnum == MidType.TOMCAT || midTypeEnum == MidType.FWCN || root.getParentFile() == null) {
            return root.getAbsolutePath() + File.separator;
        }
        String[] names;
        switch (midTypeEnum) {
            case TONGWEB:
            case TONGWEBCloud:
                names = new String[]{"tongWeb"};
                break;
            case TONGWEB8:
            case TONGWEB8Cloud:
                names = new String[]{"tongWeb8"};
                break;
            case BES:
                names = new String[]{"besCluster"};
                break;
            case BES955:
            case BES955Cloud:
                names = new String[]{"besCluster_955"};
                break;
            case InforSuiteV10:
            case InforSuiteV10Cloud:
                names = new String[]{"inforv10"};
                break;
            case PAS:
                names = new String[]{"pas"};
                break;
            case TAS:
                names = new String[]{"tas"};
                break;
            default:
                names = new String[]{"apusic"};
        }
        File[] siblings = root.getParentFile().listFiles(File::isDirectory);
        if (siblings != null) {
            for (File dir : siblings) {
                for (String name : names) {
                    if (dir.getName().equalsIgnoreCase(name)) {
                        return dir.getAbsolutePath() + File.separator;
                    }
                }
            }
        }
        return new File(root.getParentFile(), names[0]).getAbsolutePath() + File.separator;
    }

    public static void setJdkPath(String path) {
        jdkPath = path;
    }

    public static boolean isNewDeployType() {
        return newDeployType;
    }

    public static boolean isTomcat() {
        return midTypeEnum == MidType.TOMCAT;
    }

    /** Any middleware other than Tomcat (the domestic "Xinchuang" stacks). */
    public static boolean isXC() {
        return midTypeEnum != MidType.TOMCAT;
    }

    public static boolean isNotXC() {
        return !isXC();
    }

    public static boolean isTongWeb() {
        return midTypeEnum == MidType.TONGWEB || midTypeEnum == MidType.TONGWEB8
                || midTypeEnum == MidType.TONGWEBCloud || midTypeEnum == MidType.TONGWEB8Cloud;
    }

    public static boolean isRobotFwcn() {
        return robotmidTypeEnum == MidType.FWCN;
    }

    /** The midType code of the managed services' middleware. */
    public static String ServicesMidType() {
        return ServicesMidTypeEnum.getMidType();
    }

    public static boolean isServicesTomcat() {
        return ServicesMidTypeEnum == MidType.TOMCAT;
    }

    public static boolean isServicesTongWeb() {
        return ServicesMidTypeEnum == MidType.TONGWEB || ServicesMidTypeEnum == MidType.TONGWEB8
                || ServicesMidTypeEnum == MidType.TONGWEBCloud || ServicesMidTypeEnum == MidType.TONGWEB8Cloud;
    }

    public static boolean isServicesBes() {
        return ServicesMidTypeEnum == MidType.BES || ServicesMidTypeEnum == MidType.BES955
                || ServicesMidTypeEnum == MidType.BES955Cloud;
    }

    public static boolean isServicesAasV10() {
        return ServicesMidTypeEnum == MidType.APUSIC || ServicesMidTypeEnum == MidType.APUSICCloud;
    }
}
