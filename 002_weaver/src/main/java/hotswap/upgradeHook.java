package hotswap;

import com.alibaba.fastjson.JSONObject;

/**
 * @see hotswap literally means to replace or update something while the system is still running, without any interruption
 */
public interface upgradeHook {
    /**
     * Implementations receive both the request JSON and a hookBase64 string.
     */
    void triggerHook(JSONObject jsonObject,String hookBase64);
}
