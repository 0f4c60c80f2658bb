/*
 * Keeps the ResinProxy settings held in the proxyHook.conf properties file under the configured
 * original server home, and builds the addresses and HTTP clients used to reach the servers. Each
 * getter reads the file afresh through getProxyConfig, with no cache, so a value written by
 * setProxyConfig is seen on the next call. setProxyConfig loads the current entries, changes one
 * key and rewrites the whole file. One shared instance is handed out through a lazily loaded
 * holder class, and every instance method works on that one file.
 */
package weaver.monitor.rule.common.serverOperation;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.Properties;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;

import weaver.monitor.core.MonitorConfig;
import weaver.monitor.log.Logger;
import weaver.monitor.rule.common.db.BaseDbService;
import weaver.monitor.rule.template.ExecutableTemplate;

/**
 * proxy hook
 */
public class ResinProxyHelper extends ExecutableTemplate {
    private static final Logger logger = Logger.getLogger(ResinProxyHelper.class);

    /**
     * Read once when the singleton is built; proxyHookConf is derived from it, so this field must
     * stay declared before that one, as instance fields initialise in order.
     */
    private final String oriResinHome = (String)MonitorConfig.getProperty("oriServerHome");

    private final File proxyHookConf = new File(oriResinHome, PROXY_CONF_NAME);

    /**
     * Being a compile-time constant, this is already usable by the instance field above even
     * though it is declared later.
     */
    private static final String PROXY_CONF_NAME = "proxyHook.conf";

    //proxy hmux port
    public static final String CONST_HMUX_PORT = "proxyHmuxPort";

    //最后一次启动ResinProxy的时间戳
    public static final String CONST_LAST_START = "proxyLastStart";

    //reserved
    public static final String CONST_HMUX_TOKEN = "proxyHmuxToken";

    public static final String CONST_DISABLE = "proxyDisable";
    public static final String CONST_MODIFY_JVM_ARG = "modifyJvmArgOnNextStartUp";
    public static final String CONST_XMS = "Xms";       //Xms=2048m
    public static final String CONST_NEWSIZE = "NewSize";   //NewSize=700m
    public static final String CONST_XMX = "Xmx";       //Xmx=2048m

    private static final String CONST_DISABLE_VALUE = "1";

    //一天之内ResinProxy互相切换的次数超过此次数，ResinProxy不再执行切换动作
    public static final int MAX_SWITCH_COUNT_ONE_DAY = 5;

    /**
     * Built with a null url, so createHttpClient returns the default client.
     */
    private static final CloseableHttpClient watchdogHttpclient = createHttpClient(null);

    private static final RequestConfig timeout_5 = RequestConfig.custom()
            .setConnectTimeout(5000)
            .setConnectionRequestTimeout(5000)
            .setSocketTimeout(5000).build();

    //两次切换时间间隔不得小于MIN_SWITCH_INTERVAL秒
    public static final int MIN_SWITCH_INTERVAL = 5 * 60;

    /**
     * 新ResinServer启动完毕的action
     */
    public static final String ACTION_PROXY_NEW_RESIN_OK = "PROXY_NEW_RESIN_OK";

    /**
     * 清理新ResinServer的action
     */
    public static final String ACTION_PROXY_CLEAN_NEW_RESIN = "PROXY_CLEAN_NEW_RESIN";

    private static final String APP_ROOT_URL = (String)MonitorConfig.getProperty("ecologyUrl");
    /**
     * Built per instance from the configured app url; an https url gets the platform's validating
     * socket factory.
     */
    private final CloseableHttpClient appHttpclient = createHttpClient(APP_ROOT_URL);

    private static final BaseDbService BASE_DB_SERVICE = BaseDbService.getInstance();

    private static final ServerOperationRule OPERATION_RULE = ServerOperationRule.getInstance();

    private static final RequestConfig timeout_3 = RequestConfig.custom()
            .setConnectTimeout(3000)
            .setConnectionRequestTimeout(3000)
            .setSocketTimeout(3000).build();

    /**
     * 构造函数私有化
     */
    private ResinProxyHelper(){}

    /**
     * The JVM loads this holder only on the first getInstance call, so the single instance is
     * created once and without explicit locking.
     */
    private static class ResinProxyHelperHolder{
        private static final ResinProxyHelper resinProxyHelper = new ResinProxyHelper();
    }

    public static ResinProxyHelper getInstance(){
        return ResinProxyHelperHolder.resinProxyHelper;
    }


    /**
     * 判断当前环境是否部署了ResinProxy
     * @return
     */
    public boolean isDeploy(){
        // An empty file counts as not deployed, matching the check in getProxyConfig.
        if(proxyHookConf.isFile() && proxyHookConf.length() > 0){   //proxyHook.conf存在且大小大于0，认为ResinProxy已经部署
            return true;
        }
        return false;
    }


    /**
     * ResinProxy是否被停用(仅使用OA原生Resin)
     * @return
     */
    public boolean isDisable(){
        // Only the exact value "1" disables; a missing file or key yields null and so false.
        return CONST_DISABLE_VALUE.equals(getProxyConfig(CONST_DISABLE));
    }


    /**
     * 最后启动ResinProxy的时间戳(无则返回0)
     * @return
     */
    public long lastStartTime(){
        String last = getProxyConfig(CONST_LAST_START);
        // isNumeric rejects null, empty and signed values, so any of these gives 0; only plain
        // digits reach Long.valueOf.
        if(StringUtils.isNumeric(last)){
            return Long.valueOf(last);
        }
        return 0L;
    }


    public String getProxyHmuxPort(){
        return getProxyConfig(CONST_HMUX_PORT);
    }

    public String getProxyHmuxToken(){
        return getProxyConfig(CONST_HMUX_TOKEN);
    }

    public String getResinProxyUrl(){
        String ip = (String)MonitorConfig.getProperty("ecologyIp");
        return StringUtils.isBlank(ip)?null:("http://" + ip + ":" + getProxyHmuxPort());
    }

    /**
     * get resin url by port
     */
    public String getResinUrl(int port) {
        String ecologyIp = (String) MonitorConfig.getProperty("ecologyIp");
        String ecologyHost = (String) MonitorConfig.getProperty("ecologyHost");
        String ecologyContext = (String) MonitorConfig.getProperty("ecologyContext");
        String ecologyUrl = (String) MonitorConfig.getProperty("ecologyUrl");
        // The protocol follows the ecologyUrl prefix and the host prefers ecologyHost over
        // ecologyIp; for example an https ecologyUrl, host oa, port 9081 and context /ecology give
        // https, oa, 9081 and /ecology joined in that order.
        String protocol = ecologyUrl.startsWith("https") ? "https" : "http";
        return protocol + "://" + (ecologyHost != null ? ecologyHost : ecologyIp) + ":" + port + ecologyContext;
    }


    /**
     * ResinProxy配置文件中获取属性值
     * @param key
     * @return
     */
    public String getProxyConfig(String key){
        FileInputStream input = null;
        Properties prop;
        try {
            // A missing or empty file returns null without opening it; read errors are logged and
            // also return null, so callers cannot tell an absent key from a failure.
            if(!this.proxyHookConf.isFile() || this.proxyHookConf.length()<=0){
                return null;
            }
            prop = new Properties();
            input = new FileInputStream(proxyHookConf);
            prop.load(input);
            return prop.getProperty(key);
        }catch (Exception e) {
            logger.error(e);
        } finally {
            IOUtils.closeQuietly(input);
        }
        return null;
    }


    /**
     * 表示是否需要在下次启动Resin时修改JVM配置参数并生效
     */
    public void setModifyJvmArgOnNextStartUp(boolean modifyJvmArgOnNextStartUp){
        logger.info("setModifyJvmArgOnNextStartUp : {}", modifyJvmArgOnNextStartUp);
        // Stored as the text "true" or "false".
        this.setProxyConfig(CONST_MODIFY_JVM_ARG, Boolean.toString(modifyJvmArgOnNextStartUp));
    }


    public void setProxyConfig(String key, String value) {
        InputStreamReader reader = null;
        OutputStreamWriter writer = null;
        Properties prop;
        try {
            prop = new Properties();
            // Existing entries are loaded first so that other keys survive the rewrite; a missing
            // file starts from an empty set and is created below.
            if (this.proxyHookConf.isFile() && this.proxyHookConf.length() > 0) {
                reader = new InputStreamReader(new FileInputStream(proxyHookConf));
                prop.load(reader);
            }
            prop.setProperty(key, value);
            // Opening the output stream truncates the file before store writes every entry back
            // with the comment header and a timestamp line.
            writer = new OutputStreamWriter(new FileOutputStream(proxyHookConf));
            prop.store(writer, "MODIFY BY MONITOR RULE");
        } catch (Throwable e) {
            logger.error("setProxyConfig error", e);
            // Unlike the reader, a failed write is not swallowed: it is logged and rethrown with
            // the key in the message.
            throw new IllegalStateException("setProxyConfig failed for key " + key, e);
        } finally {
            // Closing the writer flushes the buffered entries to disk; both closes ignore errors
            // and accept null.
            IOUtils.closeQuietly(reader);
            IOUtils.closeQuietly(writer);
        }

    }

    private static CloseableHttpClient createHttpClient(String url) {
        try {
            // Use the platform's certificate and host name validation for https urls
            if (url != null && url.startsWith("https")) {
                SSLConnectionSocketFactory sslsf = SSLConnectionSocketFactory.getSocketFactory();
                CloseableHttpClient client = HttpClients.custom().setSSLSocketFactory(sslsf).build();
                return client;
            }
        } catch (Exception e) {
            logger.error("createHttpClient error", e);
        }
        // A null or non-https url, or any failure building the https client, falls back to the
        // default client.
        return HttpClients.createDefault();
    }

}
