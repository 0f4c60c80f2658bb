/*
 * Orders the steps of the fusion flow; each constant pairs a step name, shared by several
 * constants, with an operation JSON name that is unique among the thirteen. nextStep finds the
 * constant whose operation matches and returns the one declared after it, so declaration order
 * defines the sequence and reordering constants changes it.
 */
package weaver.monitor.rule.common.ui.constant;

public enum FusionServerStepConstant {
    /**
     * 创建taskId
     */
    CREATE_TASK_ID("ms_createTaskId", "ms_createTaskId.json"),
    /**
     * 获取所有服务
     */
    GET_ALL_SERVER("ms_getAllServer", "ms_getAllServer.json"),
    /**
     * 前置检查
     */
    PER_CHECK("ms_perCheck", "ms_perCheck.json"),
    /**
     * 导出版本
     */
    EXPORT_VERSION("ms_export_version", "ms_exportVersion.json"),
    /**
     * Reports the step name ms_export_version, the same as EXPORT_VERSION and VERIFY_PACKAGE, so
     * all three map to one step.
     */
    UPDATE_PACKAGE("ms_export_version", "ms_upgrade_updatePackage.json"),

    VERIFY_PACKAGE("ms_export_version", "ms_upgrade_verifyPackage.json"),

    SERVER_LIST("ms_chooseServer", "ms_upgrade_serverList.json"),
    /**
     * 加载可升级的服务列表
     */
    CHOOSE_SERVER("ms_chooseServer", "ms_upgrade_chooseServer.json"),
    /**
     * 检查数据库
     */
    CHECK_DB("ms_checkDB", "ms_upgrade_checkDB.json"),

    DB_BAK_VERIFY("ms_checkDB","ms_upgrade_dbBakVerify.json"),
    /**
     * 自动升级
     */
    AUTO_UPGRADE("ms_autoUpgrade", "ms_upgrade_autoUpgrade.json"),

    //选择拆分方案
    GET_SERVER_AND_INCLUDE("ms_splitOption","ms_getServerAndInclude.json"),

    //保存拆分方案
    SAVE_SPLIT_OPTION("ms_splitOption","ms_saveSplitOption.json");

    private final String stepName;
    private final String operation;
    FusionServerStepConstant(String stepName, String operation) {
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
     * Compares operations with case-sensitive equals, and a null argument matches nothing because
     * the receiver is the constant's own non-null operation.
     */
    public static FusionServerStepConstant nextStep(String operation) {
        // Default of 1 means an unknown operation yields GET_ALL_SERVER, and so does the last one,
        // ms_saveSplitOption.json, since its index fails the bounds check; e.g. ms_perCheck.json
        // matches index 2 and returns EXPORT_VERSION at index 3.
        int nextIndex = 1;
        for (int i = 0; i < FusionServerStepConstant.values().length; i++) {
            FusionServerStepConstant splitServerStepConstant = FusionServerStepConstant.values()[i];
            if (splitServerStepConstant.getOperation().equals(operation)) {
                if (i < FusionServerStepConstant.values().length - 1) {
                    nextIndex = i + 1;
                    break;
                }
            }
        }
        return values()[nextIndex];
    }
}
