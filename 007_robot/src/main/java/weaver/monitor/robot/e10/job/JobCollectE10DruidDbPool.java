/*
 * Polls each E10 microservice and ecology server for Druid datasource statistics on a simple
 * trigger with cycleTime 10000, and forwards valid replies to the monitoring server. The job
 * thread only builds the server list and hands one task per server to a 10-thread fixed pool that
 * ExecutorFactory provides under the name RetrieveDataPool. It returns without waiting, so HTTP
 * calls from one run may still be in flight when the next run starts. Each task fetches the
 * datasource endpoint, then checks the reply shape, the code and a non-empty data array before
 * sending the raw reply text.
 */
package weaver.monitor.robot.e10.job;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.stream.Collectors;

import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

import weaver.monitor.netty.api.sendmsg.SendMsgProcessor;
import weaver.monitor.robot.core.annotation.AnnotationJob;
import weaver.monitor.robot.core.base.scan.manager.ServerInfoManager;
import weaver.monitor.robot.core.constant.ConstantSchedulerType;
import weaver.monitor.robot.core.entity.ServerInfo;
import weaver.monitor.robot.core.executor.ExecutorFactory;
import weaver.monitor.robot.e10.e10connect.RetrieveData;

@AnnotationJob(
        jobId = "jobCollectE10DruidDbPool",
        jobGroupId = "monitor-robot-e10",
        triggerId = "jobCollectE10DruidDbPool",
        triggerGroupId = "monitor-robot-e10",
        type = ConstantSchedulerType.SIMPLE,
        cycleTime = 10000
)
public class JobCollectE10DruidDbPool implements Job {

    /**
     * Appended directly to getServerUrl(), so a base URL ending in a slash yields a double slash
     * in the request path.
     */
    private static final String DB_POOL_URL = "/remote/emonitor/druid/datasource";

    public JobCollectE10DruidDbPool() {
    }

    @Override
    public void execute(JobExecutionContext context) throws JobExecutionException {
        System.out.println("e10DbConnectionPool定时任务开始");
        try {
            // Keeps servers of type E10_MICRO or ecology and drops weaver-im. The type checks
            // tolerate null, but a null server name throws here and ends the whole run.
            List<ServerInfo> serverInfoList = ServerInfoManager.getInstance().getAllServerInfos().stream()
                    .filter(v -> "E10_MICRO".equals(v.getServertype()) || "ecology".equals(v.getServertype()))
                    .filter(v -> !v.getServerName().equals("weaver-im"))
                    .collect(Collectors.toList());
            //创建线程执行
            Executor executor = ExecutorFactory.getFixedThreadPool("RetrieveDataPool", 10);
            for (ServerInfo serverInfo : serverInfoList) {
                // Each task captures its own serverInfo and catches its own exceptions, so one
                // failing server does not stop the others.
                executor.execute(() -> {
                    if ("IM".equals(serverInfo.getServertype())) {
                        return;
                    }
                    String resp = null;
                    try {
                        String url = serverInfo.getServerUrl() + DB_POOL_URL;
                        resp = RetrieveData.doMonitorXOperationHttp(url);
                        // A null reply, or one not wrapped in braces, ends the task before any
                        // JSON parsing.
                        if (resp == null || !(resp.startsWith("{") && resp.endsWith("}"))) {
                            return;
                        }
                        // Concatenating with "" turns the code into text whether it arrives as a
                        // number or a string, so 200 and "200" both pass. A missing code becomes
                        // "null" and is rejected.
                        String code = JSON.parseObject(resp).get("code") + "";
                        if (!"200".equals(code)) {
                            return;
                        }

                        //1.判断是否存在数据源
                        JSONObject jsonObject = JSON.parseObject(resp);
                        // The data element is cast to JSONArray and re-parsed into a list of maps
                        // only to test for emptiness. A missing data key gives null, and calling
                        // toJSONString on it throws, which the handler below catches. An empty
                        // array ends the task without sending.
                        List<Map<String, Object>> list = JSON.parseObject(((JSONArray)jsonObject.get("data")).toJSONString(), List.class);
                        if (list.size() <= 0) {
                            return;
                        }
                        System.out.println("准备发送e10DbConnectionPool" + serverInfo.getId());
                        // The target key joins id and name with ###, and the payload is the
                        // original reply string, not the parsed list.
                        SendMsgProcessor.getInstance().sendDataToServer(
                                serverInfo.getId() + "###" + serverInfo.getServerName(),
                                "e10DbConnectionPool",
                                "E10DBConnPoolPacketHandler",
                                resp
                        );

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                });
            }

        } catch (Throwable t) {
            t.printStackTrace();
        }
    }
}
