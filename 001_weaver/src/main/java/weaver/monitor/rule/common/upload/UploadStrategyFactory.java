/*
 * Maps the upload type a page sends to one handler, filled once at class load; getStrategy looks
 * the type up and throws for any unregistered type.
 */
package weaver.monitor.rule.common.upload;

import java.util.HashMap;
import java.util.Map;

import weaver.monitor.model.BaseException;

/**
 * The handler of an uploaded file by the upload type the page sends.
 */
public final class UploadStrategyFactory {

    /**
     * Each call for the same type gets the same shared handler instance.
     */
    private static final Map<String, UploadInterface> STRATEGIES = new HashMap<>();

    static {
        STRATEGIES.put("dockerPackage", new UpdateDockerPackage());
        STRATEGIES.put("masterAndAgentPackage", new UpdateMasterAndAgentPackage());
        STRATEGIES.put("upgradePackage4Part", new UploadUpgradePackage4Part());
    }

    private UploadStrategyFactory() {
    }

    public static UploadInterface getStrategy(String uploadType) {
        UploadInterface strategy = uploadType == null ? null : STRATEGIES.get(uploadType);
        if (strategy == null) {
            // Null and unknown types both end here, with code 500.
            throw new BaseException(500, "不支持的上传类型:" + uploadType);
        }
        return strategy;
    }
}
