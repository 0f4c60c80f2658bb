/*
 * Dispatches monitor console operations, named by a request file name such as
 * "hookenGetLogInfo.json", to singleton services and returns whatever each service produces for
 * the caller to serialise. The one shared instance is built lazily through a holder class and
 * reached with getInstance, and its service references are fetched once at construction. post
 * compares the operation against each known name in turn and returns null for names it does not
 * know. Any exception thrown inside a branch becomes a JsonResponse with success false.
 */
package weaver.monitor.rule.common.ui;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import weaver.monitor.controller.JsonResponse;
import weaver.monitor.log.Logger;
import weaver.monitor.rule.bus.BusExecutable;
import weaver.monitor.rule.common.cluster.AppClusterConfig;
import weaver.monitor.rule.common.connect.AppHttpClient;
import weaver.monitor.rule.common.db.BaseDbService;
import weaver.monitor.rule.common.ui.conf.ConfChange;
import weaver.monitor.rule.common.ui.deploy.DeployCacheSync;
import weaver.monitor.rule.common.ui.services.AccessInfoServer;
import weaver.monitor.rule.common.ui.services.EventInfoServer;
import weaver.monitor.rule.common.ui.services.LineMonitorService;
import weaver.monitor.rule.common.ui.services.MysqlService;
import weaver.monitor.rule.common.ui.services.OperatorService;
import weaver.monitor.rule.common.ui.services.RedisService;
import weaver.monitor.rule.common.ui.services.StartLogService;
import weaver.monitor.rule.common.ui.services.SystemLogServer;
import weaver.monitor.rule.common.ui.services.WeiXinService;
import weaver.monitor.util.RuleUtil;

public class MonitorInterface {
	private static Logger logger = Logger.getLogger(MonitorInterface.class);
    AccessInfoServer accessInfoServer = AccessInfoServer.getInstance();
    private static final AppClusterConfig appClusterConfig = AppClusterConfig.getInstance();
    private static StartLogService startLogService = StartLogService.getInstance();
    private static EventInfoServer eventInfoServer = EventInfoServer.getInstance();
    LineMonitorService lineMonitorService = LineMonitorService.getInstance();
    RedisService redisService = RedisService.getInstance();
    MysqlService mysqlService = MysqlService.getInstance();
    private static SystemLogServer systemLogServer = SystemLogServer.getInstance();
    private static WeiXinService weiXinService = WeiXinService.getInstance();
    private static OperatorService operatorService = OperatorService.getInstance();

    /**
     * Holder idiom: the JVM initialises this nested class only on the first getInstance call, so
     * the singleton is built lazily and once, without explicit locking.
     */
    private static class MonitorInterfaceHolder {
        private static final MonitorInterface monitor_interface = new MonitorInterface();
    }

    /**
     * Resolved once when the singleton is built, so the customer-service branch always delegates
     * to whatever RuleUtil.getHighPriorityBusRule returned at that moment.
     */
    private BusExecutable busRule = RuleUtil.getHighPriorityBusRule();

    public static MonitorInterface getInstance() {
        return MonitorInterface.MonitorInterfaceHolder.monitor_interface;
    }

    /**
     * Each branch's value is returned directly and may be a service object, a trimmed string or a
     * JsonResponse. Unmatched operations and branches without a return statement yield the final
     * null. Only the branches that need requestParam read it.
     */
    public Object post(String operation, HttpServletRequest request, HttpServletResponse response, Map<String, Object> requestParam) {
        try {
            if ("hookenGetLogInfo.json".equals(operation)) {
                Object obj = startLogService.getEcologyStartLog();
                return obj;
            } else if ("hookenUpdateWeiXinInfo.json".equals(operation)) {
                return null;
            } else if ("hookenUpdateWeiXinStatus.json".equals(operation)) {
                return successed(null);
            } else if ("hookenSyncCode.json".equals(operation)) {
                DeployCacheSync deployCacheSync = new DeployCacheSync();
                return deployCacheSync.copyCacheSyncCode();
            } else if ("hookenChangeConf.json".equals(operation)) {
                // Concatenating with "" turns a missing key into the string "null" instead of
                // throwing, so ConfChange receives "null" for any absent value.
                String ecologyPort = requestParam.get("ecologyPort") + "";
                String ecologyMem = requestParam.get("ecologyMem") + "";
                return ConfChange.getInstance().changeConf(ecologyPort, ecologyMem);
            } else if ("hookenLicenseCode.json".equals(operation)) {
                String url = "/join/monitorXOperation.jsp?op=getLicensecode&dataType=obj";
                String resp = AppHttpClient.getInstance().httpGet(url);
                // A null reply is passed through as null, and a non-null body has its surrounding
                // whitespace trimmed.
                if (resp != null) {
                    return resp.trim();
                }
                return null;
            } else if ("hookenCustomerService.json".equals(operation)) {
                Object resp = busRule.custom(requestParam);
                return resp;
            } else if ("hookenOperatorService.json".equals(operation)) {
                Object resp = operatorService.operatorService(requestParam);
                return resp;
            } else if ("hookenCheckState.json".equals(operation)) {
                Object obj = operatorService.getCurrentState();
                return obj;
            }else if("hookenAccessInfo.json".equals(operation)){
                Object obj = accessInfoServer.getAccessInfo(requestParam);
                return obj;
            }else if("hookenAddOtherMysqlSetIng.json".equals(operation)){
                String mysqlName = requestParam.get("mysqlName") + "";
                String url = requestParam.get("url") + "";
                String mpaw = requestParam.get("mpaw") + "";
                String mname = requestParam.get("mname") + "";
                String ccip = requestParam.get("ccip") + "";
                String major = requestParam.get("major") + "";
                // dbType falls back to "mysql" only when the key is absent, while the other fields
                // become "null" strings when missing. After addDBMonitor, execution continues to
                // the final return null.
                String dbType = requestParam.get("dbType") == null ? "mysql" : requestParam.get("dbType") + "";
                mysqlService.addDBMonitor(dbType, mysqlName, url, mname, mpaw, 0, ccip, major);
            }else if("hookenGetRestartStatus.json".equals(operation)){
                return BaseDbService.isRestart;
            }
        } catch (Exception e){
            e.printStackTrace();
            JsonResponse jsonResp = new JsonResponse();
            jsonResp.setSuccess(false);
            return jsonResp;
        }
        return null;
    }

    /**
     * Builds the success envelope with success true, the given data (null allowed) and code 0; the
     * WeiXin-status branch uses it with null data.
     */
    protected JsonResponse successed(Object data){
		JsonResponse jsonResp = new JsonResponse();
		jsonResp.setSuccess(true);
		jsonResp.setData(data);
		jsonResp.setCode(0);
		return jsonResp;
	}

}
