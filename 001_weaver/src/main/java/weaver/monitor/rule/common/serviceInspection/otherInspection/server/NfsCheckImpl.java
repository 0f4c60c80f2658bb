/*
 * Runs a two-phase shared-disk check across E10_MICRO servers, keeping one server per machine IP.
 * Phase one merges the maps returned by one CallableNfsTask per server into a single map looked up
 * by machine IP, whose values are used as directories. Phase two runs a timed dd write test in
 * that directory through CallableDiskTask for each server that got an entry, and collects each
 * non-null StaticConfig. Both phases use the same 30-thread pool and hand a CountDownLatch to
 * their tasks; the pool is shut down only after both phases.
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

public class NfsCheckImpl implements Config {
    @Override
    public String groupName() {
        return "共享磁盘挂载检查";
    }

    @Override
    public List<StaticConfig> config() {
        Set<String> project_ips = new HashSet<>();
        Set<String> ips = new HashSet<>();
        Set<ServerInfo> microServers = new HashSet<>();
        for (ServerInfo serverInfo : ServerInfoManager.getInstance(ActionType.OTHER).getAllServerInfos()) {
            // A server is kept only if no earlier E10_MICRO server had the same machine IP, so the
            // first one met per IP wins and each machine is probed once.
            if (serverInfo.getServertype().equals("E10_MICRO") && !project_ips.contains(serverInfo.getMachineInfo().getIp())) {
                microServers.add(serverInfo) ;
                project_ips.add(serverInfo.getMachineInfo().getIp());
            }
        }
        //step1. config
        CountDownLatch latch = new CountDownLatch(microServers.size());
        Map<String, String> targetMap =new HashMap<>();
        ExecutorService exs = Executors.newFixedThreadPool(30);
        List<FutureTask<Map<String,String>>> futureList = new ArrayList<>();
        for (ServerInfo serverInfo : microServers) {

            String cmd = "";
            FutureTask<Map<String,String>> futureTask = new FutureTask<Map<String,String>>(new CallableNfsTask(serverInfo,cmd,10000,latch));
            exs.submit(futureTask);
            futureList.add(futureTask);
        }
        try {
            // The wait is capped at 40 seconds, but task.get() below blocks with no timeout, so an
            // unfinished task still holds up the collection loop.
            latch.await(40, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        Map<String,String> paths = null;
        for (Future<Map<String,String>> task : futureList){
            try {
                // Maps from all tasks are merged with putAll, so if two maps share a key the later
                // task in list order wins; null or empty results add nothing.
                paths=task.get();
                if(paths!= null && !paths.isEmpty()){
                    targetMap.putAll(paths);
                }
            } catch (InterruptedException | ExecutionException e) {
                e.printStackTrace();
            }
        }
        // The first latch has already been awaited, so the write-test phase gets a fresh one.
        latch = new CountDownLatch(microServers.size());
        List<StaticConfig> list = new ArrayList<>();
        List<FutureTask<StaticConfig>> writeTestFutureList = new ArrayList<>();
        for(ServerInfo serverInfo : microServers){
            // Servers whose IP got no directory in phase one are skipped and produce no row.
            if(targetMap.containsKey(serverInfo.getMachineInfo().getIp())){
                String path=targetMap.get(serverInfo.getMachineInfo().getIp());
                // Writes 1024 blocks of 16k (16 MiB) with oflag=dsync so each block is flushed to
                // disk, stops dd with SIGINT after 30 seconds, then deletes test.dd.
                String cmd = " cd "+path+"; timeout -s SIGINT 30  dd bs=16k count=1024 if=/dev/zero of=test.dd oflag=dsync;rm -rf test.dd";
                String mark="dd";
                FutureTask<StaticConfig> futureTask = new FutureTask<StaticConfig>(new CallableDiskTask(serverInfo, cmd, mark, path, 15000, latch));
                exs.submit(futureTask);
                writeTestFutureList.add(futureTask);
            }
        }
        try {
            latch.await(60,TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        StaticConfig sc= null;
        for (Future<StaticConfig> task : writeTestFutureList){
            try {
                sc=task.get();
                if(sc != null ){
                    list.add(sc);
                }
            } catch (InterruptedException | ExecutionException e) {
                e.printStackTrace();
            }
        }
        // Shutdown waits until here because both phases submit to this pool.
        exs.shutdown();
        return list;
    }

}
