/*
 * Holds the step names of a microservice migration flow as static strings, plus a map that orders
 * some of those steps by number.
 */
package weaver.monitor.rule.common.constant;

import java.util.HashMap;
import java.util.Map;

public class StepOfMigrationMicroservice {

    public static String CREATE_TASK = "createTask";

    public static String GET_ALLSERVICES = "getAllServices";

    public static String SAVE_MIGRAGTION_NODE = "saveMigrationNode";

    public static String QUERY_BINDLIST = "queryBindList";

    public static String AUTO_DISTRIBUTE = "autoDistribute";

    public static String SAVE_AUTO_DISTRIBUTEMSG = "saveAutoDistributeMsg";
    public static String SAVE_TARGET_INSTALLPATH = "saveTargetInstallPath";

    public static String ENV_CHECK = "EnvCheck";

    public static String AUTO_MIGRATION = "AutoMigration";

    public static String START = "Start";
    public static String TARGET_CONFIG = "TargetConfig";

    public static String SUCCESS = "Success";


    /**
     * Only five steps are ranked here, Start=1 to Success=5. Names such as createTask or
     * autoDistribute have no entry, so stepMap.get returns null for them.
     */
    public static Map<String,Integer> stepMap = new HashMap<>();

    static {
        stepMap.put(START,1);
        stepMap.put(TARGET_CONFIG,2);
        stepMap.put(ENV_CHECK,3);
        stepMap.put(AUTO_MIGRATION,4);
        stepMap.put(SUCCESS,5);
    }

}
