package hotswap;

import com.alibaba.fastjson.JSONObject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import weaver.monitor.robot.core.util.AESCoder;
import weaver.monitor.robot.core.util.UtilProperties;

public class HookUtil {
    private static final Logger logger = LogManager.getLogger(HookUtil.class.getName());

    /**
     * Reads the "className" field and decrypts it with the configured salt. A decrypt failure is
     * logged and not rethrown.
     */
    public static void execute(JSONObject jsonObject){
        String className = jsonObject.getString("className");
        String salt = (String) UtilProperties.getInstance().get("weaver.monitor.robot.salt");

        try {
            className = AESCoder.decrypt(className, salt);
        } catch (Exception e) {
            logger.error("AESCoder.decrypt action error ", e);
        }
    }
}
