/*
 * Pages through operation log records for the monitoring UI, with an optional keyword filter and
 * newest records first. The mapper comes from the Spring context when the single instance is
 * built, on the first call to getInstance. After the query, each record's introduce text that
 * holds a JSON object is rewritten as readable server descriptions, found through
 * ServerInfoManager. Any introduce text containing "pas" is blanked.
 */
package weaver.monitor.rule.common.ui.services.monitorOp;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import weaver.monitor.common.ActionType;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.mapper.OperationLogMapper;
import weaver.monitor.rule.common.operationLog.entity.OperationLog;
import weaver.monitor.util.SpringContextUtil;

/**
 * 运维监控操作日志相关
 */
public class MonitorOperationLogService {
    /**
     * Fetched once when the instance is built, so the Spring context must be ready by the first
     * getInstance call.
     */
    private OperationLogMapper operationLogMapper = SpringContextUtil.getBean(OperationLogMapper.class);

    private MonitorOperationLogService() {
    }

    /**
     * Holder idiom: the JVM builds HOLDER only when getInstance first touches this class, and does
     * so once and thread-safely.
     */
    private static class MonitorOperationLogServiceHolder {
        private static final MonitorOperationLogService HOLDER = new MonitorOperationLogService();
    }

    public static MonitorOperationLogService getInstance() {
        return MonitorOperationLogServiceHolder.HOLDER;
    }

    /**
     * 获取所有操作信息
     * 支持查询
     */
    public IPage<OperationLog> getMonitorOperationLogs(Map<String, Object> requestParam) {
        // currentPage and pageSize must arrive as Integer and searchInput as String, or the casts
        // throw ClassCastException.
        Integer currentPage = (Integer) requestParam.get("currentPage");
        Integer pageSize = (Integer) requestParam.get("pageSize");
        String searchInput = (String) requestParam.get("searchInput");
        Page<OperationLog> operationLogIPage = new Page<>(currentPage, pageSize);

        LambdaQueryWrapper<OperationLog> lambdaQueryWrapper = new LambdaQueryWrapper<>();
        // Null or empty input adds no filter; otherwise a row matches if any of the four columns
        // contains the text.
        if (StringUtils.isNotEmpty(searchInput)) {
            lambdaQueryWrapper
                    .like(OperationLog::getOperationName, searchInput)
                    .or(wrapper -> wrapper.like(OperationLog::getIp, searchInput))
                    .or(wrapper -> wrapper.like(OperationLog::getIntroduce, searchInput))
                    .or(wrapper -> wrapper.like(OperationLog::getOperationDetail, searchInput));
        }
        lambdaQueryWrapper.orderByDesc(OperationLog::getOperationTime);
        IPage<OperationLog> temp = operationLogMapper.selectPage(operationLogIPage, lambdaQueryWrapper);
        //处理introduce存入json的情况
        temp.getRecords().forEach(operationLog -> {
            String introduce = operationLog.getIntroduce();
            try {
                // Only text starting with "{" after trimming is treated as JSON; plain text is
                // left unchanged.
                if (introduce != null && introduce.trim().startsWith("{")) {
                    JSONObject jsonObject = JSON.parseObject(introduce);
                    String id = jsonObject.getString("id");
                    String ids = jsonObject.getString("ids");
                    String serverId = jsonObject.getString("serverId");
                    String serverIds = jsonObject.getString("serverIds");
                    String appId = jsonObject.getString("appId");
                    String appIds = jsonObject.getString("appIds");
                    // Only the first non-null key in this order is used; e.g.
                    // {"serverIds":"3,5","appId":"7"} resolves "3,5" and ignores appId.
                    if (id != null) {
                        putIntroduce(operationLog, id);
                    } else if (ids != null) {
                        putIntroduce(operationLog, ids);
                    } else if (serverId != null) {
                        putIntroduce(operationLog, serverId);
                    } else if (serverIds != null) {
                        putIntroduce(operationLog, serverIds);
                    } else if (appId != null) {
                        putIntroduce(operationLog, appId);
                    } else if (appIds != null) {
                        putIntroduce(operationLog, appIds);
                    }
                    //最后处理，如果里面有密码，则不展示
                    if (introduce.contains("pas")) {
                        operationLog.setIntroduce("");
                    }
                }
            } catch (Exception e) {
                //处理失败时，如果里面有密码，同样不展示
                if (introduce != null && introduce.contains("pas")) {
                    operationLog.setIntroduce("");
                }
            }
        });
        return temp;
    }

    /**
     * 添加对应的服务器信息
     */
    private void putIntroduce(OperationLog opLog, String ids) {
        // Takes a comma-separated id list; ids with no server are skipped, and if none resolve the
        // original JSON text stays. E.g. "3,5" with only 5 known gives "name (ip:port)" for server
        // 5.
        boolean isFirst = true;
        for (String id : ids.split(",")) {
            List<ServerInfo> serverInfos = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByID(id);
            if (serverInfos == null || serverInfos.size() == 0) {
                continue;
            }
            // Repeats the lookup and uses the first server returned for this id.
            ServerInfo serverInfo = ServerInfoManager.getInstance(ActionType.OTHER)
                    .getServerInfosByID(id).get(0);
            // The first resolved id replaces the JSON text; later ones are appended after a comma.
            if (isFirst) {
                opLog.setIntroduce("");
                opLog.setIntroduce(String.format("%s (%s:%s)", serverInfo.getServerName(), serverInfo.getMachineInfo().getIp(), serverInfo.getServerport()));
            } else {
                opLog.setIntroduce(opLog.getIntroduce() + "," + String.format("%s (%s:%s)", serverInfo.getServerName(), serverInfo.getMachineInfo().getIp(), serverInfo.getServerport()));
            }
            isFirst = false;
        }
    }


}
