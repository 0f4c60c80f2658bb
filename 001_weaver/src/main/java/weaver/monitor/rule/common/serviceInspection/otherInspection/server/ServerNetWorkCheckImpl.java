/*
 * Checks network reach from application servers to other middleware hosts. around_server entries
 * are grouped by IP into "ip,names" strings, and one E10_MICRO server per IP gets a
 * CallablePingTask that receives the whole set of these strings. The tasks run on a 30-thread
 * pool, the method waits on their shared CountDownLatch for up to 360 seconds, then gathers every
 * non-empty list of StaticConfig rows.
 */
package weaver.monitor.rule.common.serviceInspection.otherInspection.server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import weaver.monitor.common.ActionType;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.serviceInspection.Config;
import weaver.monitor.rule.common.serviceInspection.inspection.StaticConfig;

public class ServerNetWorkCheckImpl implements Config {
    @Override
    public String groupName() {
        return "应用服务器其他中间件网络检查";
    }

    @Override
    public List<StaticConfig> config() {
        Set<String> project_ips = new HashSet<>();
        Map<String, String> aroundServer = new HashMap<>();
        Set<String> ips = new HashSet<>();
        Set<ServerInfo> microServers = new HashSet<>();
        for (ServerInfo serverInfo : ServerInfoManager.getInstance(ActionType.OTHER).getAllServerInfos()) {
            if (serverInfo.getServertype().equals("around_server")){
                String ip =  serverInfo.getMachineInfo().getIp();
                // Names on one IP are prepended with a '|' separator, so servers A then B on the
                // same IP give "A|" and then "B|A|", always with a trailing '|'.
                aroundServer.put(ip,serverInfo.getServerName() + "|" + (aroundServer.get(ip) !=null ? aroundServer.get(ip):"")) ;
            }
            // Deduplication is by machine IP, keeping the first E10_MICRO server seen for each.
            if (serverInfo.getServertype().equals("E10_MICRO") && !project_ips.contains(serverInfo.getMachineInfo().getIp())) {
                microServers.add(serverInfo) ;
                project_ips.add(serverInfo.getMachineInfo().getIp());
            }
        }

        aroundServer.forEach((k,v)->ips.add(k.toString()+","+v.toString()));

        CountDownLatch latch = new CountDownLatch(microServers.size());
        List<StaticConfig> list = new ArrayList<>();
        ExecutorService exs = Executors.newFixedThreadPool(30);
        String cmd = "";
        List<FutureTask<List<StaticConfig>>> futureList = new ArrayList<>();
        for (ServerInfo serverInfo : microServers) {
            FutureTask<List<StaticConfig>> futureTask = new FutureTask<List<StaticConfig>>(new CallablePingTask(serverInfo, cmd, ips, 60000, latch));
            exs.submit(futureTask);
            futureList.add(futureTask);
        }
        // Calling shutdown right after submitting still lets the queued tasks run but refuses new
        // ones; the pool is not used again.
        exs.shutdown();
        try {
            latch.await(360, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        List<StaticConfig> results = null;
        for (Future<List<StaticConfig>> task : futureList){
            try {
                // get() has no timeout, so the latch wait does not cap the total time; a task that
                // threw is logged and skipped.
                results=task.get();
                if(results!= null && !results.isEmpty()){
                    list.addAll(results);
                }
            } catch (InterruptedException | ExecutionException e) {
                e.printStackTrace();
            }
        }
        return list;


    }
}
