/*
 * Finds the process ID of the application server's watchdog process through a lazily created
 * singleton. When the class is initialized it copies a bundled jps.bat resource to the JPS_BAT
 * location. captureWatchdogPid returns a fixed 99999 on Resin 2. Otherwise it stores the result of
 * getPidByJps(2) in the inherited watchdogPid field, so a failed lookup returns the last known
 * value. getPidByPidUrl reads a PID from a monitoring page over HTTP.
 */
package weaver.monitor.rule.common.serverOperation;

import java.io.File;

import org.apache.http.client.config.RequestConfig;

import weaver.monitor.common.Const;
import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.core.MonitorConfig;
import weaver.monitor.log.Logger;
import weaver.monitor.rule.common.connect.AppHttpClient;
import weaver.monitor.rule.common.util.AppFileUtils;

/**
 * get pid by jps
 */
public class PidHelper extends PidBaseHelper implements IPidBaseHelper {
    private static final Logger logger = Logger.getLogger(PidHelper.class);

    private static final AppHttpClient APP_HTTP_CLIENT = AppHttpClient.getInstance();

    private static final String PID_URL = "/join/monitorXOperation.jsp?op=getPid&dataType=obj";

    private static int pidUrlErrorCount = 0;

    private static long lastPidUrlErrorTime = 0L;

    /**
     * Three-second limits for connecting, leasing a pooled connection and waiting on socket reads.
     */
    private static final RequestConfig REQUEST_CONFIG = RequestConfig.custom()
            .setConnectTimeout(3000)
            .setConnectionRequestTimeout(3000)
            .setSocketTimeout(3000).build();

    static {
        // Runs once, when the class is first initialized, before any instance is created.
        AppFileUtils.copyTo(PidHelper.class.getResourceAsStream("jps.bat"), JPS_BAT);
    }

    /**
     * 构造函数私有化
     */
    private PidHelper(){}

    /**
     * The JVM creates the holder's instance on the first getInstance call, and class
     * initialization makes that creation thread-safe.
     */
    private static class PidHelperHolder{
        private static final PidHelper pidHelper = new PidHelper();
    }

    public static PidHelper getInstance(){
        return PidHelperHolder.pidHelper;
    }

    @Override
    public String getAppResinRoot() {
        return new File(((String)MonitorConfig.getProperty("oriServerHome"))).getAbsolutePath();
    }

    public int captureWatchdogPid() {
        if(RuntimeUtil.isResin2()){
            return 99999;
        }
        try {
            //get watchdog pid by jps command
            watchdogPid = getPidByJps(2);
        } catch (Throwable t) {
            logger.warn("get watchdog pid by jps error, msg: {}", t.getMessage());
        }
        return watchdogPid;
    }

    private int getPidByPidUrl() throws Throwable{
        String resp = APP_HTTP_CLIENT.httpGet(PID_URL, Const.UTF8_CHARSET, REQUEST_CONFIG);
        if(resp!=null){
            resp = resp.trim();
            // The trimmed body must be a plain integer; anything else throws NumberFormatException
            // to the caller.
            return Integer.parseInt(resp);   //pid
        }
        // A null response gives the same 99999 that the Resin 2 case uses.
        return 99999;
    }

}
