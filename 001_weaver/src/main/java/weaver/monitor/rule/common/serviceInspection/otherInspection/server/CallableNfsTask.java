/*
 * Callable that runs findmnt for NFS file systems on one server. It maps the server's IP to the
 * first column of the parsed output. getNfsTarget drops the header line, recognised by the word
 * SOURCE, and takes the text before the first space on every other line. The latch is counted down
 * in finally on every path. null is returned when the command yields nothing or an exception is
 * caught.
 */
package weaver.monitor.rule.common.serviceInspection.otherInspection.server;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.serviceInspection.util.ExecShellUtil;

public class CallableNfsTask implements Callable< Map<String,String>>{

    ServerInfo serverInfo;
    String cmd;
    int timeOut;
    /**
     * Shared with the caller, which waits for every task to count down.
     */
    final CountDownLatch latch;

    public CallableNfsTask(ServerInfo serverInfo, String cmd, int timeOut, CountDownLatch latch){
        this.serverInfo=serverInfo;
        this.cmd=cmd;
        this.timeOut=timeOut;
        this.latch=latch;
    }

    @Override
    public Map<String,String> call() {
        try {
            Map<String,String> scs = new HashMap<>();
            String response=null;
            // The -t list limits findmnt to nfs, nfs3 and nfs4 mounts.
            String cmd=" findmnt -t nfs,nfs3,nfs4";
            String mark = "findmnt";
            try {
                // Exceptions are printed and leave response null, so the method ends by returning
                // null.
                response= ExecShellUtil.execShell(serverInfo, cmd, mark,timeOut);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (response!=null&&!response.isEmpty()){
                List<String> targets = getNfsTarget(response);
                for (String target : targets) {
                    //示例：192.168.20.20:/DDS/logs
                    scs.put(serverInfo.getMachineInfo().getIp(),target);
                }
                return scs;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            latch.countDown();
        }
        return null;
    }


    /**
     * 获取nfs的挂载目录
     *
     * 输出中不含表头SOURCE时不做解析
     */
    public static List<String> getNfsTarget(String str) {
        List<String> targets=new ArrayList<>();

        //不包含标识符
        if(!str.contains("SOURCE")){
            return null;
        }
        List<String> list = Arrays.asList(str.split("\n"));
        for (String s :list) {
            if(!s.contains("SOURCE")) {
                String[] ff = s.split(" ");
                targets.add(ff[0]);
            }
        }
        return targets;
    }
}
