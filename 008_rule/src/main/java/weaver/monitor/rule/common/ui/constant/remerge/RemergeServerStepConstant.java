/*
 * Orders the server-remerge actions, each tagged with a step number, and answers lookups by
 * action: which constant it is, which one comes next, and whether one comes after another. All of
 * these follow declaration order, with ERROR held at index 0.
 */
package weaver.monitor.rule.common.ui.constant.remerge;

public enum RemergeServerStepConstant {

    /**
     * Several constants share step 1 or 7; only the operation string identifies a constant
     * uniquely.
     */
    ERROR("error","error"),CREATE_TASK_ID("1","rs_createTaskId.json"), GET_SERVER_AND_INCLUDES("1","rs_getServersAndIncludes.json"), GET_SERVERS("1","rs_getServers.json"),SAVE_SERVER_AND_INCLUDES("1","rs_saveServerAndIncludes.json"),rs_testGenDB("1","rs_testGenDB.json"),rs_remerge("7","rs_remerge.json"),rs_testInitDbScript("7","rs_testInitDbScript.json"),
    rs_testArrageUpgradeData("7","rs_testArrageUpgradeData.json"), rs_testWriteVersionToDb("7","rs_testWriteVersionToDb.json");
    /**
     * 步骤
     */
    private final String stepName;

    private final String operation;

    /**
     * 枚举常量
     *
     * @param step
     * @param operation
     */
    private RemergeServerStepConstant(String step, String operation) {
        this.stepName = step;
        this.operation = operation;
    }

    /**
     * 获取每一步对应的td步骤，非最后一步
     *
     * @return td步骤
     */
    public String getStepName() {
        return this.stepName;
    }

    /**
     * 获取每一步对应的action
     */
    public String getOperation() {
        return this.operation;
    }


    /**
     * 通过operation获取到对应的常量
     *
     * @param operation action
     * @return
     */
    public static RemergeServerStepConstant get(String operation) {
        for (RemergeServerStepConstant remergeServerStepConstant : values()) {
            if (remergeServerStepConstant.getOperation().equals(operation)) {
                return remergeServerStepConstant;
            }
        }
        // Unknown or null operations resolve to ERROR rather than null, and get("error") also
        // returns ERROR.
        return RemergeServerStepConstant.ERROR;
    }

    /**
     * 获取指定operation的下一步是什么，找不到时返回第二步
     *
     * @param operation
     * @return
     */
    public static RemergeServerStepConstant nextStep(String operation) {
        // Falls back to index 1, CREATE_TASK_ID, when the operation is unknown or is the last one,
        // rs_testWriteVersionToDb.json; e.g. rs_getServers.json at index 3 yields
        // SAVE_SERVER_AND_INCLUDES.
        int nextIndex = 1;
        for(int i = 0; i < values().length; i++){
            RemergeServerStepConstant s = values()[i];
            if(s.getOperation().equals(operation) && i < values().length -1){
                i++ ;
                nextIndex = i;
                break;
            }
        }
        return values()[nextIndex];
    }

    /**
     * 判断operation1对应的action是不是在operation2后面
     *
     * @param operation1
     * @param operation2
     * @return
     */
    public static boolean gt(String operation1, String operation2) {
        return index(operation1) > index(operation2);
    }

    private static int index(String operation1) {
        for (int i = 0; i < values().length; i++) {
            RemergeServerStepConstant s = values()[i];
            if (s.getOperation().equals(operation1)) {
                return i;
            }
        }
        // Unknown operations rank as 99999, after every known one. So gt is true for an unknown
        // first argument against a known second, and false when both are unknown.
        return 99999;
    }
}
