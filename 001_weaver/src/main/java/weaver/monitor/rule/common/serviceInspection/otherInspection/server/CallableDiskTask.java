/*
 * Runs one shell command, a dd run according to the comments, on a server through ExecShellUtil
 * and turns its output into a single disk-speed StaticConfig. Several tasks are meant to share one
 * CountDownLatch. call() counts it down once in its finally block whether it succeeds or fails, so
 * a caller awaiting the latch is released. A failed command or an empty output gives an "overtime"
 * row, and an exception while building the row gives null.
 */
package weaver.monitor.rule.common.serviceInspection.otherInspection.server;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.serviceInspection.inspection.StaticConfig;
import weaver.monitor.rule.common.serviceInspection.util.ExecShellUtil;

public class CallableDiskTask implements Callable<StaticConfig>{

    ServerInfo serverInfo;
    String cmd;
    String mark;
    String path;
    int timeOut;
    /**
     * Shared with the other tasks; each call() decrements it exactly once.
     */
    final CountDownLatch latch;

    public CallableDiskTask(ServerInfo serverInfo, String cmd, String mark,String path,int timeOut,CountDownLatch latch){
        this.serverInfo=serverInfo;
        this.cmd=cmd;
        this.mark=mark;
        this.path=path;
        this.timeOut=timeOut;
        this.latch=latch;
    }

    @Override
    public StaticConfig call() {
        try {
            String response=null;
            try {
                // Exceptions are only printed, so a failed execution leaves response null and
                // falls through to the "overtime" row.
                response=ExecShellUtil.execShell(serverInfo, cmd, mark,timeOut);
            } catch (Exception e) {
                e.printStackTrace();
            }
            StaticConfig sc;
            if(response!=null&&!response.isEmpty()){

            //从dd运行结果获取读写速率

                String dd=getDidkSpeed(response);
                String itemName = "diskSpeed";
                // An empty server name marks the database disk, whose item is named dbDiskSpeed;
                // the overtime branch always uses "diskSpeed".
                if(serverInfo.getServerName().equals("")){
                    itemName = "dbDiskSpeed";
                }
                sc = new StaticConfig(
                        serverInfo.getMachineInfo().getIp(),
                        serverInfo.getMachineInfo().getIp(),
                        path,
                        itemName,
                        dd);

            }else{
                sc = new StaticConfig(
                        serverInfo.getMachineInfo().getIp(),
                        serverInfo.getMachineInfo().getIp(),
                        path,
                        "diskSpeed",
                        "overtime");
            }
            return sc;
        } catch (Exception e) {
            e.printStackTrace();
        }finally {
            // Counting down in finally guarantees the latch moves even when building the row
            // throws.
            latch.countDown();
        }
        // Reached only after an exception was caught above.
        return null;
    }

    /**
     * 从dd运行结果获取读写速率
     */
    public static String  getDidkSpeed(String str) {

        // Takes the first line containing "/s" and returns its third comma-separated field. For
        // example, "1073741824 bytes (1.1 GB) copied, 2.5 s, 429 MB/s" gives "429 MB/s".
        List<String> list = Arrays.asList(str.split("\n"));
        for (String s :list) {
            if(s.contains("/s")) {
                String[] fk = s.split(",");
                return fk[2].trim();

            }
        }
        // The text "NULL" is returned when no line carries a rate.
        return "NULL";
    }
}
