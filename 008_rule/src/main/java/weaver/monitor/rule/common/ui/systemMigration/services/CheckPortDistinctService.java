/*
 * Looks for port clashes among E10_MICRO services, skipping any whose name contains "gateway" or
 * "weaver-im". It takes the server list from ServerInfoManager and covers the rpc, Tomcat
 * connector and shutdown ports. Services on one fixed machine id are read locally from catalina.sh
 * and server.xml through readFileToString, while every other service's ports come from an HTTP
 * call to the agent at its ip. Three maps remember the first service seen on each port, and any
 * later service with the same port goes into a matching list. Problems are sent as they occur
 * through the MigrationWsUtil given to the constructor, and a summary of the three lists follows
 * once all services are done.
 */
package weaver.monitor.rule.common.ui.systemMigration.services;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import weaver.monitor.common.ActionType;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.ui.systemMigration.util.MigrationWsUtil;
import weaver.monitor.rule.common.ui.systemMigration.util.SystemMigrationLogger;

/**
 * 端口重复检查类 - 检查E10微服务之间的rpc、tomcat、shutdown端口是否存在重叠
 */
public class CheckPortDistinctService {
    /**
     * Static, so every instance shares one sender and each new constructor call replaces it for
     * all of them; checkPortDistinct uses whichever was set last.
     */
    private static MigrationWsUtil wsUtil = null;
    public CheckPortDistinctService(MigrationWsUtil ws){
        wsUtil = ws;
    }
    /**
     *
     * @description  检查端口不重复，防止与其它服务端口重叠。
     */
    public void checkPortDistinct(){
        ServerInfoManager serverInfoManager = ServerInfoManager.getInstance(ActionType.OTHER);
        // A null or empty result skips the whole check, and only the failure message at the end of
        // the method is sent.
        List<ServerInfo> infoList = serverInfoManager.getAllServerInfos();
        //需要有ServerInfo信息，才做端口冲突校验。
        if (null != infoList &&
           infoList.size() >= 1){
            //rpcMap 端口占用服务信息
            //rpcList rpc端口有冲突的服务
            Map<String, ServerInfo> rpcMap = new HashMap<>();
            // Keys are port strings exactly as read, not numbers, so "20880" and "20880 " count as
            // different ports. Each map keeps the first service seen on a port, and the lists get
            // only the later ones, so the first holder of a clashing port is never named in the
            // summary.
            List<ServerInfo> rpcList = new ArrayList<>();
            //shutdownMap 端口占用服务信息
            //shutdownList shutdown端口有冲突的服务
            Map<String, ServerInfo> shutdownMap = new HashMap<>();
            List<ServerInfo> shutdownList = new ArrayList<>();
            //tomcatPortMap 端口占用服务信息
            //tomcatPortList tomcatPort端口有冲突的服务
            Map<String, ServerInfo> tomcatPortMap = new HashMap<>();
            List<ServerInfo> tomcatPortList = new ArrayList<>();
            for (ServerInfo info: infoList) {
                //仅校验E10_MICRO类型服务的端口（排除gateway和weaver-im）
                String server_type = info.getServertype();
                // A null server type just skips the service; the name tests are substring matches,
                // so any name containing those words is left out.
                if (null != server_type &&
                    server_type.contains("E10_MICRO") &&
                    !info.getServerName().contains("gateway") &&
                    !info.getServerName().contains("weaver-im")){
                    String ip = info.getMachineInfo().getIp();
                    // Serves as the base for bin/catalina.sh and conf/server.xml on the local
                    // path, and is sent to the agent on the remote path.
                    String installPath = info.getInstallPath();
                    // An exception in one service's checks ends that service's checks at the outer
                    // catch, and the loop moves on to the next service; ports stored before the
                    // exception stay in the maps.
                    try {
                        //1、服务端口冲突检查
                        if(info.getMachineInfo().getId().equals("4a2d64d6-458d-4b37-98fd-045fd4ad22a5")){
                            //本机服务直接读取配置文件，分为三块 1.rpc端口
                            Pattern pattern = Pattern.compile("(Ddubbo.protocol.port=).*?(rpcport).*?(Dweaver)");
                            // readFileToString joins lines with no separator, so a match can span
                            // what were separate lines; a missing file yields an empty string, no
                            // matches and no message for that service.
                            String catalinaStr = readFileToString(installPath + File.separator+ "bin" + File.separator + "catalina.sh");
                            Matcher m = pattern.matcher(catalinaStr);
                            // Every match in the file is checked. A port that appears twice in one
                            // service's file is not reported as a duplicate of that same service.
                            while (m.find()) {
                                String str = m.group();
                                //rpc端口和dubbo端口应该是一致的
                                if (null != str){
                                    // Example: for the match `Ddubbo.protocol.port=20880
                                    // -Dweaver.rpcport=20880 -Dweaver`, dubboPort runs from after
                                    // the first '=' to the first "-Dwea", and rpcPort from after
                                    // the last '=' to the last "-Dwea". Both give "20880 " with
                                    // the space kept. If "-Dwea" is absent or falls before the
                                    // '=', substring throws and the outer catch ends this
                                    // service's checks.
                                    String dubboPort = str.substring(str.indexOf("=")+1,str.indexOf("-Dwea"));
                                    String rpcPort = str.substring(str.lastIndexOf("=")+1,str.lastIndexOf("-Dwea"));
                                    if (null == dubboPort || null == rpcPort ||
                                    dubboPort.length() < 1 ||
                                            rpcPort.length() < 1){
                                        // An empty value comes from an '=' directly followed by
                                        // "-Dwea".
                                        wsUtil.sendWsMessage("异常,读取该服务的rpc端口异常:" + info.getServerName(), 0);
                                    }else if (!dubboPort.equals(rpcPort)){
                                        //rpc端口和dubbo端口不一致
                                        wsUtil.sendWsMessage("异常" + info.getServerName() + "中catalina.sh中的rpc端口和dubbo端口不一致，需要排查", 0);
                                    }else{
                                        // The empty-map branch and the not-found branch both store
                                        // the port, so the first service seen on a port becomes
                                        // its owner; a later match is reported only when the
                                        // stored ServerInfo is a different object, compared by
                                        // reference.
                                        if (null != rpcMap &&
                                            rpcMap.size() > 0){
                                            //如果包含了此key
                                            if (rpcMap.containsKey(rpcPort) && rpcMap.get(rpcPort) != info){
                                                //如果存在rpc端口重复的情况
                                                wsUtil.sendWsMessage("有rpc端口重复的情况" + info.getServerName(), 0);
                                                // A service is added once per clashing match, so the
                                                // summary can list it more than once.
                                                rpcList.add(info);
                                            }else{
                                                //如果不包含此key，那么就put进去
                                                rpcMap.put(rpcPort,info);
                                            }
                                        }else{
                                            //尚无记录
                                            rpcMap.put(rpcPort,info);
                                        }
                                    }
                                }
                            }
                            //2.shutdown端口
                            Pattern pattern2 = Pattern.compile("(Server port=).*?(shutdown=\"SHUTDOWN)");
                            // server.xml is read once here and searched again for the Tomcat port
                            // below.
                            String serverxmlStr = readFileToString(installPath + File.separator + "conf" + File.separator + "server.xml");
                            Matcher serverMatcher = pattern2.matcher(serverxmlStr);
                            while (serverMatcher.find()) {
                                String str = serverMatcher.group();
                                if (null != str){
                                    // Example: for `Server port="8005" shutdown="SHUTDOWN` this
                                    // starts two chars after '=' and stops two chars before
                                    // "shutd". The result is `8005`.
                                    String shutdownPort = str.substring(str.indexOf("=")+2,str.indexOf("shutd")-2);
                                    if (null == shutdownPort ||
                                            shutdownPort.length() < 1){
                                        wsUtil.sendWsMessage("异常，读取该服务的shutdown端口异常:" + info.getServerName(), 0);
                                    }else{
                                        if (null != shutdownMap &&
                                                shutdownMap.size() > 0){
                                            // Unlike the rpc check, there is no same-service test,
                                            // so a shutdown port found twice in one file reports
                                            // this service as a clash with itself.
                                            if (shutdownMap.containsKey(shutdownPort)){
                                                //端口存在，有相同shutdown端口的服务
                                                wsUtil.sendWsMessage("有shutdown端口重复的情况" + info.getServerName(), 0);
                                                shutdownList.add(info);
                                            }else{
                                                shutdownMap.put(shutdownPort,info);
                                            }
                                        }else{
                                            shutdownMap.put(shutdownPort,info);
                                        }
                                    }
                                }
                            }
                            //3.tomcatPort端口
                            Pattern pattern3 = Pattern.compile("gt.*?(port=).*?(URIEncoding)");
                            // Each span running from "gt" to the first "port=" after it and on to
                            // "URIEncoding" in the joined server.xml text gives one Tomcat port.
                            Matcher serverMatcher2 = pattern3.matcher(serverxmlStr);
                            while (serverMatcher2.find()) {
                                String str = serverMatcher2.group();
                                if (null != str){
                                    // Example: for `port="8080" URIEncoding` this gives `8080`,
                                    // the text between the quotes after port=.
                                    int portStart = str.indexOf("port=")+6;
                                    // The +6 above skips `port="`; if no closing quote follows,
                                    // indexOf returns -1, substring throws and the outer catch
                                    // ends this service's checks.
                                    String tomcatPort = str.substring(portStart,str.indexOf("\"",portStart));
                                    if (null == tomcatPort ||
                                            tomcatPort.length() < 1){
                                        wsUtil.sendWsMessage("异常，读取该服务的tomcatPort端口异常:" + info.getServerName(), 0);
                                    }else{
                                        if (null != tomcatPortMap &&
                                                tomcatPortMap.size() > 0){
                                            //如果存在相同tomcatPort的服务
                                            if (tomcatPortMap.containsKey(tomcatPort)){
                                                // As with shutdown ports, a repeat within the same
                                                // service's file is reported as a clash.
                                                wsUtil.sendWsMessage("有tomcat端口重复的情况" + info.getServerName(), 0);
                                                tomcatPortList.add(info);
                                            }else{
                                                tomcatPortMap.put(tomcatPort,info);
                                            }
                                        }else{
                                            tomcatPortMap.put(tomcatPort,info);
                                        }
                                    }
                                }
                            }
                        }else{
                            //其它节点通过代理接口获取端口
                            Map<String,Object> map = new HashMap<>();
                            map.put("ip",ip);
                            map.put("installPath",installPath);
                            // Asks the agent at the service's ip for its ports, passing ip and
                            // installPath in the map; the reply is parsed in the try below.
                            String respon = HttpClient.doPostSecurity("migrationPortCheck","e-monitor-robot-e10",ip,map, 21600000,15000);
                            try {
                                // The reply's "data" field is parsed again as a JSON object
                                // holding the keys rpc, tomcatport and shutdown. A missing reply,
                                // "data" field or key ends in a NullPointerException, which the
                                // inner catch turns into a per-service failure message.
                                JSONObject obj = JSONObject.parseObject(JSON.parseObject(respon).get("data").toString());
                                String rpcPort = obj.getString("rpc");
                                String tomcatPort = obj.getString("tomcatport");
                                String shutdown = obj.getString("shutdown");
                                // "0" marks a port the agent could not read, and a "0" for one
                                // port does not stop the other two. Remote ports skip the
                                // dubbo/rpc consistency test and the same-service test used for
                                // local rpc ports.
                                if(rpcPort.equals("0")){
                                    wsUtil.sendWsMessage("rpc端口获取失败:" + info.getServerName(), 0);
                                }else{
                                    if (null != rpcMap &&
                                            rpcMap.size() > 0){
                                        //如果包含了此key
                                        if (rpcMap.containsKey(rpcPort)){
                                            //如果存在rpc端口重复的情况
                                            wsUtil.sendWsMessage("有rpc端口重复的情况" + info.getServerName(), 0);
                                            rpcList.add(info);
                                        }else{
                                            //如果不包含此key，那么就put进去
                                            rpcMap.put(rpcPort,info);
                                        }
                                    }else{
                                        //尚无记录
                                        rpcMap.put(rpcPort,info);
                                    }
                                }

                                if(tomcatPort.equals("0")){
                                    wsUtil.sendWsMessage("tomcatPort端口获取失败:" + info.getServerName(), 0);
                                }else{
                                    if (null != tomcatPortMap &&
                                            tomcatPortMap.size() > 0){
                                        //如果存在相同tomcatPort的服务
                                        if (tomcatPortMap.containsKey(tomcatPort)){
                                            wsUtil.sendWsMessage("有tomcat端口重复的情况" + info.getServerName(), 0);
                                            tomcatPortList.add(info);
                                        }else{
                                            tomcatPortMap.put(tomcatPort,info);
                                        }
                                    }else{
                                        tomcatPortMap.put(tomcatPort,info);
                                    }
                                }

                                if(shutdown.equals("0")){
                                    wsUtil.sendWsMessage("shutdown端口获取失败:" + info.getServerName(), 0);
                                }else{
                                    if (null != shutdownMap &&
                                        shutdownMap.size() > 0){
                                        if (shutdownMap.containsKey(shutdown)){
                                            //端口存在，有相同shutdown端口的服务
                                            wsUtil.sendWsMessage("有shutdown端口重复的情况" + info.getServerName(), 0);
                                            shutdownList.add(info);
                                        }else{
                                            shutdownMap.put(shutdown,info);
                                        }
                                    }else{
                                        shutdownMap.put(shutdown,info);
                                    }
                                }
                            }catch (Exception e1){
                                // Ports stored before the exception stay in the maps; for example,
                                // the rpc port is already recorded when tomcatport is missing.
                                e1.printStackTrace();
                                SystemMigrationLogger.info("调用d代理节点信息获取端口异常");
                                wsUtil.sendWsMessage("异常，调用代理节点获取端口失败:" + info.getServerName(), 0);
                            }
                        }
                    }catch (Exception e){
                        // This catch only logs, so a failure while parsing local files sends no
                        // message to the socket.
                        e.printStackTrace();
                        SystemMigrationLogger.info("检查端口冲突抛出异常：" + e.toString());
                    }
                }
            }
            // Summaries come only after every service has been checked, in the order rpc, Tomcat,
            // shutdown, and only for non-empty lists.
            if (rpcList.size() > 0){
                wsUtil.sendWsMessage("rpc端口可能有服务冲突,请检查修改以下服务的rpc端口", 0);
                for (ServerInfo rpcInfo : rpcList) {
                    wsUtil.sendWsMessage(rpcInfo.getServerName() + "的rpc端口可能存在冲突", 0);
                }
            }
            if (tomcatPortList.size() > 0){
                wsUtil.sendWsMessage("tomcat端口可能有服务冲突,请检查修改以下服务的tomcat端口", 0);
                for (ServerInfo tomcatInfo : tomcatPortList) {
                    wsUtil.sendWsMessage(tomcatInfo.getServerName() + "的tomcat端口可能存在冲突", 0);
                }
            }
            if (shutdownList.size() > 0){
                wsUtil.sendWsMessage("shutdown端口可能有服务冲突,请检查修改以下服务的shutdownt端口", 0);
                for (ServerInfo shutdownInfo : shutdownList) {
                    wsUtil.sendWsMessage(shutdownInfo.getServerName() + "的shutdown端口可能存在冲突", 0);
                }
            }
        }else{
            // Reached when ServerInfoManager returns null or an empty list.
            wsUtil.sendWsMessage("无法获取ServerInfo信息，不做端口冲突校验，迁移异常", 0);
        }
    }

    /**
     * 读取文件内容为字符串（各行直接拼接，不保留换行）
     */
    public static String readFileToString(String fileName){
        // A missing file is printed and an empty string is returned, so callers simply find no
        // pattern matches instead of an error.
        StringBuilder sb = new StringBuilder();
        Scanner scanner = null;
        try {
            scanner = new Scanner(new File(fileName));
            // hasNext looks for a token, so reading stops once only whitespace remains; the lines
            // skipped that way would have added only whitespace.
            while (scanner.hasNext()){
                sb.append(scanner.nextLine());
            }
            // Reached only when the file opened; on FileNotFoundException no Scanner was created,
            // so there is nothing to close.
            scanner.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        String str = sb.toString();
        return str;
    }
}
