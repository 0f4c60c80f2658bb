/*
 * Saves the monitor's auto-restart and jstack settings, pushes the jstack flag to every non-master
 * server, and reads the three values back. updateSetting writes the recognized request keys to the
 * settings file through PropUtil. Then, only when the request carries jstackOpen, it posts that
 * value to each known server IP on a thread pool. querySetting returns the values from
 * SystemSetting under its own result keys, and one shared instance is reached through getInstance.
 */
package weaver.monitor.rule.common.ui.services;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;

import org.apache.commons.lang3.StringUtils;
import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.common.ActionType;
import weaver.monitor.common.SystemSetting;
import weaver.monitor.executor.ExecutorFactory;
import weaver.monitor.log.Logger;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.util.PropUtil;
import weaver.monitor.util.SpringContextUtil;

public class SettingService {

    private final static Logger logger = Logger.getLogger(SettingService.class);

    private JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);

    /**
     * Only these keys are copied from the request into the settings file; any other request
     * entries are ignored.
     */
    private static final String[] SETTING_KEYS = {"curAuto", "curAutoRestartOnError", "jstackOpen"};

    /**
     * Holder idiom: the instance is built on the first getInstance call, and JVM class
     * initialization makes that creation thread-safe.
     */
    private static class SettingServiceHolder {
        private final static SettingService settingService = new SettingService();
    }

    public static SettingService getInstance() {
        return SettingServiceHolder.settingService;
    }


    public void updateSetting(Map<String, Object> requestBody) {
        // Concatenating with "" turns a missing key into the text "null", which is not blank, so
        // the save below also runs when curAuto is absent.
        String curAuto = requestBody.get("curAuto") + "";
        String curAutoRestartOnError = requestBody.get("curAutoRestartOnError") + "";
        String jstackOpen = requestBody.get("jstackOpen") + "";

        if (StringUtils.isNotBlank(curAuto)) {
            Map<String, Object> settings = new HashMap<>();
            // Keys missing from the request are left out of the map rather than written as null.
            for (String key : SETTING_KEYS) {
                if (requestBody.containsKey(key)) {
                    settings.put(key, requestBody.get(key));
                }
            }
            PropUtil.writeProperties(SystemSetting.SETTING_FILE, settings);
        }

        // Without jstackOpen in the request, nothing is sent to the other servers.
        if (!requestBody.containsKey("jstackOpen")) {
            return;
        }
        Set<String> curips = ServerInfoManager.getInstance(ActionType.OTHER).getIpKeyMap().keySet();
        // The pool is sized to the server count plus five; for example, 3 known IPs give 6
        // threads.
        Executor executor = ExecutorFactory.getFixedThreadPool("robot-server-passage", curips.size() + 5);
        for (String ip : curips) {
            // Each push runs asynchronously, so updateSetting returns before the servers answer,
            // and failures only reach the log.
            executor.execute(() -> {
                String resp=null;
                try {
                    //跳过主节点
                    boolean masterNode = ServerInfoManager.getInstance(ActionType.OTHER).getIpKeyMap().get(ip).get(0).isMasterNode();
                    if (masterNode) {
                        return;
                    }
                    Map<String, Object> data = new HashMap<>();
                    data.put("jstackOpen", jstackOpen);
                    resp = HttpClient.doPostSecurity("changeJstackOpen", "e-monitor-robot-server", ip, data);
                    logger.info("更新jstack状态,{},结果{}", ip, resp);
                } catch (Throwable t) {
                    logger.info("更新jstack状态错误,{},异常{}", ip, t);
                }
            });
        }


    }


    /**
     * Result keys differ from the stored keys: curAuto comes back as oriAuto and
     * curAutoRestartOnError as autoRestartOnError.
     */
    public Map<String, String> querySetting() {
        Map<String, String> result = new HashMap<>();
        result.put("oriAuto", SystemSetting.getProperty("curAuto"));
        result.put("autoRestartOnError", SystemSetting.getProperty("curAutoRestartOnError"));
        result.put("jstackOpen", SystemSetting.getProperty("jstackOpen"));
        return result;
    }
}
