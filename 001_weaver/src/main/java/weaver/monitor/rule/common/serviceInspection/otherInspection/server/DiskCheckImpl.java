/*
 * Runs a dd write benchmark on one server for each distinct machine IP, in parallel. Servers are
 * deduplicated by IP, and a CallableDiskTask for each is wrapped in a FutureTask and submitted to
 * a fixed pool of 30 threads. The method waits on a CountDownLatch sized to the server count for
 * at most 360 seconds, then collects every future's result and drops nulls.
 */
package weaver.monitor.rule.common.serviceInspection.otherInspection.server;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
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

public class DiskCheckImpl implements Config {
    @Override
    public String groupName() {
        return "服务器磁盘性能检查";
    }

    @Override
    public List<StaticConfig> config() {
        Set<String> project_ips = new HashSet<>();
        Set<String> gd_ips = new HashSet<>();

        //检查需要检查的ip集合
        Set<ServerInfo> microServers = new HashSet<>();
        List<ServerInfo> allServerInfos = ServerInfoManager.getInstance(ActionType.OTHER).getAllServerInfos();
        for (ServerInfo serverInfo : allServerInfos) {
            // The first server registered for an IP is kept, so its serverDir decides where dd
            // writes on that machine.
            if(project_ips.contains(serverInfo.getMachineInfo().getIp())){
                continue;
            }
            microServers.add(serverInfo);
            project_ips.add(serverInfo.getMachineInfo().getIp());
        }

        // Sized to the number of tasks so that each task's countdown is needed before await
        // returns early.
        CountDownLatch latch = new CountDownLatch(microServers.size());
        //存储结果
        List<StaticConfig> list=new ArrayList<>();
        ExecutorService exs = Executors.newFixedThreadPool(30);
        List<FutureTask<StaticConfig>> futureList=new ArrayList<>();

        String cmd;
        String mark;
        for (ServerInfo serverInfo : microServers) {

            // 64000 blocks of 16 KiB write 1,048,576,000 bytes with oflag=dsync, so every block is
            // synced and the rate reflects synchronous writes. timeout stops dd after 300 seconds,
            // and test.dd is removed afterwards.
            cmd = " cd " + serverInfo.getServerDir()
                    + "; timeout -s SIGINT 300  dd bs=16k count=64000 if=/dev/zero of=test.dd oflag=dsync;rm -rf test.dd";

            mark = "dd";
            FutureTask<StaticConfig> futureTask =new FutureTask<>(new CallableDiskTask(serverInfo,cmd,mark,serverInfo.getServerDir(),300000,latch));
            exs.submit(futureTask);
            futureList.add(futureTask);
        }
        // shutdown stops new submissions while already submitted tasks keep running.
        exs.shutdown();
        try {
            // await gives up after 360 seconds, but the get calls below have no timeout and still
            // block until each task finishes.
            latch.await(360, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        StaticConfig i=null;
        for (Future<StaticConfig> task:futureList) {
            try {
                // A task that caught an exception returns null, and that server is left out of the
                // result.
                i = task.get();
                if(i!=null) {
                    list.add(i);
                }
            } catch (InterruptedException | ExecutionException e) {
                e.printStackTrace();
            }
        }
        return list;
    }
}
