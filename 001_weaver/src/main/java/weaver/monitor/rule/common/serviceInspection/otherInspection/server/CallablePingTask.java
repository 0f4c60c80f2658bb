/*
 * Pings a set of targets from one server through ExecShellUtil and returns one StaticConfig per
 * target, holding either the average round-trip time or "overtime". Each entry in ips has the form
 * "ip,service". The target's IP and service are combined into the row's path, as
 * "ping-ip-service". Like the disk task, call() counts the shared latch down in finally exactly
 * once. If anything throws mid-loop, it returns null instead of the partial list.
 */
package weaver.monitor.rule.common.serviceInspection.otherInspection.server;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.serviceInspection.inspection.StaticConfig;
import weaver.monitor.rule.common.serviceInspection.util.ExecShellUtil;

public class CallablePingTask implements Callable< List<StaticConfig>>{

    ServerInfo serverInfo;
    String cmd;
    int timeOut;
    /**
     * Entries look like "host-a,redis"; anything that does not split into exactly two
     * comma-separated parts is skipped.
     */
    Set<String> ips;
    final CountDownLatch latch;

    public CallablePingTask(ServerInfo serverInfo, String cmd,Set<String> ips, int timeOut,CountDownLatch latch){
        this.serverInfo=serverInfo;
        this.cmd=cmd;
        this.timeOut=timeOut;
        this.ips=ips;
        this.latch=latch;
    }

    @Override
    public List<StaticConfig> call() {
        try {
            List<StaticConfig> scs = new ArrayList<>();
            String response=null;
            for(String ipStr:ips){
                String[] ipDetail = ipStr.split(",");
                if(ipDetail.length!=2){
                    continue;//当前环境无此三方服务
                }
                String ip=ipDetail[0];
                //要检查ip对应的服务
                String server=ipDetail[1];
                // The ping is limited to 60 seconds twice, by timeout sending SIGINT and by ping's
                // own -w deadline. SIGINT still lets ping print its summary line.
                String cmd=" timeout -s SIGINT 60  ping "+ip+" -w 60";
                String mark = "ping";
                // Resetting per target keeps a failed execution from reusing the previous target's
                // output.
                response=null;
                try {
                    // A thrown exception is only printed, so the target still gets an "overtime"
                    // row.
                    response= ExecShellUtil.execShell(serverInfo, cmd, mark,timeOut);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                StaticConfig sc;
                if(response!=null&&!response.isEmpty()){
                    // getRtt itself can return "overtime" when the output has no rtt line.
                    String dd=getRtt(response);
                    sc = new StaticConfig(
                            serverInfo.getMachineInfo().getIp(),
                            serverInfo.getMachineInfo().getIp(),
                            "ping-"+ip+"-"+server,
                            "ping",
                            dd);
                }else {
                    sc = new StaticConfig(
                            serverInfo.getMachineInfo().getIp(),
                            serverInfo.getMachineInfo().getIp(),
                            "ping-"+ip+"-"+server,
                            "ping",
                            "overtime");
                }
                scs.add(sc);
            }

            return scs;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            latch.countDown();
        }
        // Reached only after an exception; rows already built for earlier targets are discarded.
        return null;
    }


    /**
     * 从ping运行结果获取rtt
     *
     * 只解析含rtt的行
     */
    public static String getRtt(String str) {

        // Parses the first line containing "rtt". For "rtt min/avg/max/mdev =
        // 0.040/0.052/0.070/0.010 ms", the part after '=' is trimmed. Splitting it on spaces gives
        // the unit "ms", and splitting it on '/' gives the second field "0.052", so the result is
        // "0.052ms".
        List<String> list = Arrays.asList(str.split("\n"));
        for (String s :list) {
            if(s.contains("rtt")) {
                String[] fk = s.replace("rtt", "").split("=");
                String[] kv = fk[1].trim().split(" ");
                String[] v = fk[1].trim().split("/");
                return v[1]+kv[1];

            }
        }
        // No rtt line, e.g. when every packet was lost, is reported the same as a timeout.
        return "overtime";
    }
}
