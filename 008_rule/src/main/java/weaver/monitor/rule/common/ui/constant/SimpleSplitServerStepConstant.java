/*
 * Orders the twelve steps of the simple split flow, pairing each sss_ step name, often shared,
 * with a unique operation JSON name. nextStep returns the constant declared after the one whose
 * operation matches, so declaration order is the flow. The sequence matches
 * FusionServerStepConstant without its pre-check step.
 */
package weaver.monitor.rule.common.ui.constant;

public enum SimpleSplitServerStepConstant {
    /**
     * 创建taskId
     */
    CREATE_TASK_ID("sss_createTaskId", "sss_createTaskId.json"),
    /**
     * 获取所有服务
     */
    GET_ALL_SERVER("sss_getAllServer", "sss_getAllServer.json"),
    /**
     * 导出版本
     */
    EXPORT_VERSION("sss_export_version", "sss_exportVersion.json"),
    /**
     * Reports step name sss_export_version like EXPORT_VERSION and VERIFY_PACKAGE, so the three
     * share one step.
     */
    UPDATE_PACKAGE("sss_export_version", "sss_upgrade_updatePackage.json"),

    VERIFY_PACKAGE("sss_export_version", "sss_upgrade_verifyPackage.json"),

    SERVER_LIST("sss_chooseServer", "sss_upgrade_serverList.json"),
    /**
     * 加载可升级的服务列表
     */
    CHOOSE_SERVER("sss_chooseServer", "sss_upgrade_chooseServer.json"),
    /**
     * 检查数据库
     */
    CHECK_DB("sss_checkDB", "sss_upgrade_checkDB.json"),

    DB_BAK_VERIFY("sss_checkDB","sss_upgrade_dbBakVerify.json"),
    /**
     * 自动升级
     */
    AUTO_UPGRADE("sss_autoUpgrade", "sss_upgrade_autoUpgrade.json"),

    //选择拆分方案
    GET_SERVER_AND_INCLUDE("sss_splitOption","sss_getServerAndInclude.json"),

    //保存拆分方案
    SAVE_SPLIT_OPTION("sss_splitOption","sss_saveSplitOption.json");

    private final String stepName;
    private final String operation;
    SimpleSplitServerStepConstant(String stepName, String operation) {
        this.stepName = stepName;
        this.operation = operation;
    }

    public String getStepName() {
        return stepName;
    }

    public String getOperation() {
        return operation;
    }

    /**
     * Scans with case-sensitive equals on the operation; null never matches.
     */
    public static SimpleSplitServerStepConstant nextStep(String operation) {
        // Default of 1 means an unmatched operation and the last one, sss_saveSplitOption.json,
        // both yield GET_ALL_SERVER; e.g. sss_exportVersion.json matches index 2 and returns
        // UPDATE_PACKAGE at index 3.
        int nextIndex = 1;
        for (int i = 0; i < SimpleSplitServerStepConstant.values().length; i++) {
            SimpleSplitServerStepConstant splitServerStepConstant = SimpleSplitServerStepConstant.values()[i];
            if (splitServerStepConstant.getOperation().equals(operation)) {
                if (i < SimpleSplitServerStepConstant.values().length - 1) {
                    nextIndex = i + 1;
                    break;
                }
            }
        }
        return values()[nextIndex];
    }
}
