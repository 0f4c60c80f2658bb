/*
 * Extracts a middleware path, a Java path and two further values (dev and port) from a list of
 * text lines passed as the first argument of scanRuleMethod. Each value can be picked by a line
 * prefix key, read through the inherited parseParams with an optional regular expression. The
 * middleware and Java paths can instead be taken from a fixed line index, and the middleware path
 * also from a standalone regular expression. parentPath then trims paths that exist on the local
 * file system by a configured number of directory levels. All settings are strings fixed at
 * construction, and the result is a four-element list.
 */
package weaver.monitor.rule.common.base.scan.manager.scanRule;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import weaver.monitor.rule.common.base.scan.exception.ScanRuleException;
import weaver.monitor.rule.common.base.scan.manager.ScanAdapter;
import weaver.monitor.rule.common.base.scan.manager.ScanMode;
import weaver.monitor.rule.common.base.scan.manager.ScanRuleGui;
import weaver.monitor.rule.common.base.scan.manager.ScanRuler;

public class ServerPathScanRule extends ScanRuler implements ScanRuleGui {

    /**
     * Used only by parentPath; failures in scanRuleMethod go to printStackTrace instead.
     */
    private static Logger logger = LogManager.getLogger(ServerPathScanRule.class);

    /**
     * 规则名称
     */
    public static final String SERVER_PATH_SCAN_RULE = "serverPathScanRule";

    /**
     * One public constant per configurable string field below, each spelling that field's name.
     */
    public static final String SERVER_PATH_KEY = "serverPathKey";
    public static final String SERVER_PATH_INDEX = "serverPathIndex";
    public static final String SERVER_PATH_REGULAR = "serverPathRegular";
    public static final String JAVA_PATH_KEY = "javaPathKey";
    public static final String JAVA_PATH_INDEX = "javaPathIndex";
    public static final String JAVA_PATH_REGULAR = "javaPathRegular";
    public static final String PARENT_COUNT = "parentCount";
    public static final String JAVA_PARENT_COUNT = "javaParentCount";
    public static final String DEV_KEY = "devKey";
    public static final String PORT_KEY = "portKey";
    public static final String DEV_REGULAR = "devRegular";
    public static final String PORT_REGULAR = "portRegular";


    /**
     * 步骤名称
     */
    private String scanRuleName;
    /**
     * 中间件参数key
     */
    private String serverPathKey;
    /**
     * 中间件参数index
     */
    private String serverPathIndex;

    /**
     * 中间件参数regular
     */
    private String serverPathRegular;
    /**
     * java参数key
     */
    private String javaPathKey;
    /**
     * java参数index
     */
    private String javaPathIndex;

    /**
     * java参数regular
     */
    private String javaPathRegular;

    /**
     * 父目录层数
     */
    private String parentCount;

    /**
     * Number of parent levels to strip from the Java path, kept as a string like parentCount and
     * parsed only when parentPath runs, so a bad number surfaces during scanning, not at
     * construction.
     */
    private String javaParentCount;

    /**
     * dev and port use only key matching through parseParams; their results are never trimmed by
     * parentPath.
     */
    private String devKey;

    private String portKey;

    private String devRegular;

    private String portRegular;


    @Override
    public Object scanRuleMethod(Object... params) throws ScanRuleException {
        // Unchecked cast: params[0] must be a List<String> of lines. On an empty list the loop is
        // skipped and every value stays null unless an index setting succeeds.
        List<String> resultArray = (List<String>) params[0];
        List<String> paths = new ArrayList<>();
        String serverPath = null;
        String javaPath = null;
        String dev = null;
        String port = null;
        // Each line is tested against all four keys independently, so one line can feed several
        // values, and a later matching line replaces an earlier result. The current value is
        // handed to parseParams each time.
        for (int i = 0; i < resultArray.size(); i++) {
            String rs = resultArray.get(i);
            // Prefix match; an empty or null key disables that lookup.
            if (StringUtils.isNotEmpty(serverPathKey) && rs.startsWith(serverPathKey)) {
                serverPath = parseParams(resultArray, serverPath, i, rs, serverPathKey, serverPathRegular);
                serverPath = parentPath(serverPath, parentCount);
            }
            if (StringUtils.isNotEmpty(javaPathKey) && rs.startsWith(javaPathKey)) {
                javaPath = parseParams(resultArray, javaPath, i, rs, javaPathKey, javaPathRegular);
                javaPath = parentPath(javaPath, javaParentCount);
            }
            if (StringUtils.isNotEmpty(devKey) && rs.startsWith(devKey))
                dev = parseParams(resultArray, dev, i, rs, devKey, devRegular);
            if (StringUtils.isNotEmpty(portKey) && rs.startsWith(portKey))
                port = parseParams(resultArray, port, i, rs, portKey, portRegular);
        }
        // Index takes priority over the standalone regex (else-if) and overrides any key result. A
        // non-numeric or out-of-range index is only printed, leaving the key result in place.
        if (StringUtils.isNotEmpty(serverPathIndex)) {
            try {
                serverPath = resultArray.get(Integer.parseInt(serverPathIndex));
                serverPath = parentPath(serverPath, parentCount);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (StringUtils.isNotEmpty(serverPathRegular)) {
            try {
                // Stops at the first line for which matchingToString returns non-null; otherwise
                // serverPath holds whatever the last call returned.
                for (String s : resultArray) {
                    serverPath = matchingToString(s, serverPathRegular);
                    if (serverPath != null) break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            serverPath = parentPath(serverPath, parentCount);
        }
        // The Java path has no standalone regex branch; javaPathRegular is used only through
        // parseParams.
        if (StringUtils.isNotEmpty(javaPathIndex)) {
            try {
                javaPath = resultArray.get(Integer.parseInt(javaPathIndex));
                javaPath = parentPath(javaPath, javaParentCount);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Fixed order: server path, Java path, dev, port; any entry may be null.
        paths.add(serverPath);
        paths.add(javaPath);
        paths.add(dev);
        paths.add(port);
        return paths;
    }

    /**
     * Climbs count directory levels only if path exists locally and count is non-empty. Example:
     * an existing "/opt/app/bin/start.sh" with count "2" gives "/opt/app". A null path, a
     * non-numeric count, or climbing past the root is caught and logged, and whatever path holds
     * at that moment is returned (null once past the root). A count of zero or less leaves the
     * path unchanged.
     */
    private String parentPath(String path, String count) {
        // 如果得到的路径不存在，不再截取
        try {
            File file = new File(path);
            if (!file.exists()) {
                return path;
            }
            if (count == null || "".equals(count)) {
                return path;
            }
            int cnt = Integer.parseInt(count);
            for (int j = 0; j < cnt; j++) {
                path = new File(path).getParent();
            }
        } catch (Exception e) {
            logger.error("serverPathScan error,file:{},error:{}", path, e.getMessage());
        }
        return path;
    }

    /**
     * scanMode and scanAdapter are stored in fields inherited from ScanRuler; the other settings
     * stay on this instance.
     */
    public ServerPathScanRule(String scanRuleName, ScanMode scanMode, ScanAdapter scanAdapter, String serverPathKey, String serverPathIndex, String serverPathRegular, String javaPathKey, String javaPathIndex, String javaPathRegular, String parentCount, String javaParentCount, String devKey, String portKey, String devRegular, String portRegular) {
        this.scanRuleName = scanRuleName;
        this.scanMode = scanMode;
        this.scanAdapter = scanAdapter;
        this.serverPathKey = serverPathKey;
        this.serverPathIndex = serverPathIndex;
        this.serverPathRegular = serverPathRegular;
        this.javaPathKey = javaPathKey;
        this.javaPathIndex = javaPathIndex;
        this.javaPathRegular = javaPathRegular;
        this.parentCount = parentCount;
        this.javaParentCount = javaParentCount;
        this.devKey = devKey;
        this.portKey = portKey;
        this.devRegular = devRegular;
        this.portRegular = portRegular;
    }

    /**
     * Static factory that just forwards every argument to the constructor in the same order.
     */
    public static ServerPathScanRule getServerPathScanRule(String scanRuleName, ScanMode scanMode, ScanAdapter scanAdapter, String serverPathKey, String serverPathIndex, String serverPathRegular, String javaPathKey, String javaPathIndex, String javaPathRegular, String parentCount, String javaParentCount, String devKey, String portKey, String devRegular, String portRegular) {
        return new ServerPathScanRule(scanRuleName, scanMode, scanAdapter, serverPathKey, serverPathIndex, serverPathRegular, javaPathKey, javaPathIndex, javaPathRegular, parentCount, javaParentCount, devKey, portKey, devRegular, portRegular);
    }


    /**
     * These three overrides return the values given at construction.
     */
    @Override
    public ScanMode getScanMode() {
        return scanMode;
    }

    @Override
    public ScanAdapter getScanAdapter() {
        return scanAdapter;
    }

    @Override
    public String getScanRuleName() {
        return scanRuleName;
    }

    /**
     * Plain accessors for the configured strings, returned as stored without parsing.
     */
    public String getServerPathKey() {
        return serverPathKey;
    }

    public String getServerPathIndex() {
        return serverPathIndex;
    }

    public String getServerPathRegular() {
        return serverPathRegular;
    }

    public String getJavaPathKey() {
        return javaPathKey;
    }

    public String getJavaPathRegular() {
        return javaPathRegular;
    }

    public String getParentCount() {
        return parentCount;
    }

    public String getDevKey() {
        return devKey;
    }

    public String getDevRegular() {
        return devRegular;
    }

    public String getJavaPathIndex() {
        return javaPathIndex;
    }

    public String getJavaParentCount() {
        return javaParentCount;
    }

    public String getPortKey() {
        return portKey;
    }

    public String getPortRegular() {
        return portRegular;
    }
}
