/*
 * Runs the built-in containerized MySQL check through DBUtil and turns a non-blank "message" from
 * its response into one warning record, tagged with this node's intranet IP. A null result, a
 * blank message or any exception all yield null, which means there is nothing to warn about this
 * cycle.
 */
package weaver.monitor.rule.common.dfault.warn;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import weaver.monitor.model.HttpResponse;
import weaver.monitor.rule.common.cluster.AppClusterConfig;
import weaver.monitor.rule.common.entity.MonitorDataSource;
import weaver.monitor.rule.common.ui.util.DBUtil;
import weaver.monitor.rule.common.ui.util.LogUtil;
import weaver.monitor.rule.common.warn.entity.WarnRawData;
import weaver.monitor.rule.common.warn.entity.WarnRawDataList;

public class CheckInnerContainerMysql implements  WarnData{


    @Override
    public WarnRawDataList getData(MonitorDataSource monitorDataSource, Map<String, Object> conditions) {
        LogUtil.writeLog("checkInnerMysql","","",1000);
        LogUtil.writeLog("checkInnerMysql","","开始检测内置容器化数据库",1000);
        Object result;
        try {
            // The assignment inside the condition keeps the check result for the cast below and
            // returns early when the check produced nothing.
            if((result = DBUtil.checkInnerMysql()) == null){
                return null;
            }
            // The result must be an HttpResponse whose data is a JSONObject; any other type throws
            // ClassCastException, which the catch below absorbs.
            HttpResponse resObj = (HttpResponse) result;
            JSONObject data = (JSONObject) resObj.getData();
            String message = (String)data.get("message");
            if(StringUtils.isBlank(message)){
                return null;
            }
            LogUtil.writeLog("checkInnerMysql","","检测内置容器化数据库结果触发告警，告警信息："+message,100);
            // The message serves as both key and data, so the same message text yields the same
            // key on every run.
            return WarnRawDataList.newWarnRawDataList(
                    WarnRawData.builder()
                            .ip(AppClusterConfig.getInstance().getLOCAL_INTRANET_IP_USE())
                            .key(message)
                            .data(message)
                            .build()
            );
        }catch (Exception e){
            // Any failure during the check or while reading the response ends here: its cause is
            // logged and no warning is raised (a failing connection is reported by the check's
            // message above).
            LogUtil.writeLog("checkInnerMysql","","检测内置容器化数据库发生异常，原因：" + e,1000);
            return null;
        }

    }
}
