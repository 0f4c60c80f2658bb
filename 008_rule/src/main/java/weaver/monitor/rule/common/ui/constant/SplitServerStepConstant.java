/*
 * Lists the service-split wizard steps in the order they run, pairing each with a shared step name
 * and the action file that triggers it; nextStep walks that declaration order to find what follows
 * an action, so reordering the constants changes the flow.
 */
package weaver.monitor.rule.common.ui.constant;

/**
 * 功能说明: 服务拆分 步骤常量枚举
 */
public enum SplitServerStepConstant {

    /*
     * 资源准备
     */
    CREATE_TASK_ID("ss_createTaskId","ss_createTaskId.json"),
    GET_ALL_SERVER("ss_getAllServer","ss_getAllServer.json"),
    EXPORT_VERSION("ss_export_version","ss_exportVersion.json"),
    /**
     * Several constants reuse one step name, so a step name can map to more than one action; only
     * the operation string is unique here.
     */
    UPDATE_PACKAGE("ss_export_version","ss_upgrade_updatePackage.json"),
    VERIFY_PACKAGE("ss_export_version","ss_upgrade_verifyPackage.json"),
    SERVER_LIST("ss_chooseServer","ss_upgrade_serverList.json"),
    CHOOSE_SERVER("ss_chooseServer","ss_upgrade_chooseServer.json"),
    CHECK_DB("ss_checkDB","ss_upgrade_checkDB.json"),
    DB_BAK_VERIFY("ss_checkDB","ss_upgrade_dbBakVerify.json"),
    
    AUTO_UPGRADE("ss_autoUpgrade","ss_upgrade_autoUpgrade.json"),
    // 拆模块选项
    GET_SERVER_AND_INCLUDE("ss_splitOption","ss_getServerAndInclude.json"),
    SAVE_SPLIT_OPTION("ss_splitOption","ss_saveSplitOption.json"),;


    private final String stepName;
    private final String operation;

    SplitServerStepConstant(String step, String operation) {
        this.stepName = step;
        this.operation = operation;
    }

    /**
     * 获取每一步对应的td步骤，非最后一步
     */
    public String getStepName() {
        return this.stepName;
    }

    /**
     * 获取每一步对应的action步骤
     */
    public String getOperation() {
        return this.operation;
    }

    /**
     * 获取指定operation的下一步是什么，找不到时返回第二步
     *
     * @param operation
     * @return
     */
    public static SplitServerStepConstant nextStep(String operation) {
        // Index 1, GET_ALL_SERVER, is returned when the operation is unknown or null, or when it
        // belongs to the last constant, because the i < length - 1 guard skips a match on
        // SAVE_SPLIT_OPTION; e.g. ss_exportVersion.json at index 2 yields UPDATE_PACKAGE at index
        // 3.
        int nextIndex = 1;
        for(int i = 0; i < values().length; i++){
            SplitServerStepConstant s = values()[i];
            if(s.getOperation().equals(operation) && i < values().length -1){
                i++ ;
                nextIndex = i;
                break;
            }
        }
        return values()[nextIndex];
    }
}
