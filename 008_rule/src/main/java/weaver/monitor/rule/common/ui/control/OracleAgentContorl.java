/*
 * Serves the Oracle agent query screens. doPost matches the operation name, passes the raw request
 * map to the matching OracleAgentServer method, and wraps the result in HttpResponse. An unknown
 * operation yields null.
 */
package weaver.monitor.rule.common.ui.control;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import weaver.monitor.model.HttpResponse;
import weaver.monitor.rule.common.ui.BaseControl;
import weaver.monitor.rule.common.ui.services.OracleAgentServer;

/**
 * Oracle数据库代理查询相关Controller
 */
public class OracleAgentContorl extends BaseControl{

    /**
     * Each control instance has one OracleAgentServer, shared by all requests that reach that
     * instance.
     */
    OracleAgentServer oa = new OracleAgentServer();

    @Override
    public Object doPost(String operation, HttpServletRequest request, HttpServletResponse response, Map<String, Object> requestBody) {
        if ("getOracle_AgentInstacne.json".equals(operation)) {//获取实例信息
            return HttpResponse.createInstance(oa.getOracle_AgentInstacne(requestBody));
        }else if ("getDbTypeInfo.json".equals(operation)) {//获取数据库类型信息
            // Database type info takes no input; every other branch passes the whole body through.
            return HttpResponse.createInstance(oa.getDbTypeInfo());
        }  else if ("getOracle_AgentDate.json".equals(operation)) {//获取代理数据
        // The operation name "getOracle_AgentDate.json" maps to getOracleAgentData, so callers
        // must send that exact spelling.
        return HttpResponse.createInstance(oa.getOracleAgentData(requestBody));
        } else if ("getOracle_AgentSQL.json".equals(operation)) {//获取代理sql
            return HttpResponse.createInstance(oa.getOracleAgentSQL(requestBody));
        } else if ("getOracle_ShowSQL.json".equals(operation)) {
            return HttpResponse.createInstance(oa.getOracleShowSQL(requestBody));
        } else if ("getOracle_ActInstanceSQL.json".equals(operation)){
            return HttpResponse.createInstance(oa.getOracle_ActInstanceSQL(requestBody));
        } else if ("getOracle_ActSQL.json".equals(operation)) {
            return HttpResponse.createInstance(oa.getOracleActSQL(requestBody));
        } else if ("getOracle_TabSQL.json".equals(operation)) {
            return HttpResponse.createInstance(oa.getOracleTabSQL(requestBody));
        } else if ("getOracle_TopOSHostName.json".equals(operation)) {//数据库主机名列表信息
            // Host names and host TOP usage are separate calls, and both receive the same body
            // map.
            return HttpResponse.createInstance(oa.getOracle_TopOSHostName(requestBody));
        }else if ("getOracle_TopOS.json".equals(operation)) {//获取主机TOP使用情况相关信息
            return HttpResponse.createInstance(oa.getOracleOSTop(requestBody));
        }
        return null;
    }
}
