package weaver.monitor.rule.base.frontend.util;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import weaver.monitor.upgrade.domain.UpTask;

/**
 * Names of the front (e10-front) modules.
 */
public class FrontUtil {

    /** Old package name to module folder, as the upgrade center maps them. */
    public static final Map<String, String> projectToFolderMap = UpTask.projectToFolderMap;

    /**
     * The folder of a module key: the key without "weapp-"; "" for an empty key or global.
     */
    public static String getModuleDirByKey(String moduleKey) {
        return StringUtils.isEmpty(moduleKey) || "global".equals(moduleKey) ? "" : moduleKey.replace("weapp-", "");
    }
}
