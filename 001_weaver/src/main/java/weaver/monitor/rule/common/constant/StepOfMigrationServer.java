/*
 * Holds the step names of a server migration flow and ranks them in stepMap from Start=1 through
 * TargetConfig, EnvCheck and AutoMigration to Success=5.
 */
package weaver.monitor.rule.common.constant;

import java.util.HashMap;
import java.util.Map;

public class StepOfMigrationServer {

    public static String START = "Start";
    public static String TARGET_CONFIG = "TargetConfig";

    public static String ENV_CHECK = "EnvCheck";

    public static String AUTO_MIGRATION = "AutoMigration";

    public static String SUCCESS = "Success";


    /**
     * This is a mutable static HashMap that is filled once in the static block. The same strings
     * and numbers appear in StepOfMigrationMicroservice.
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
