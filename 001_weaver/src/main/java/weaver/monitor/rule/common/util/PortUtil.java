/*
 * Port and connectivity probes that run either on this host or on a remote agent. Each probe that
 * takes a machine asks MachineInfoManager whether that id is the master monitor. If it is, the
 * work is done locally with sockets or a shell netstat. Otherwise the same request is posted to
 * the agent at the machine's IP through HttpClient.doPostSecurity, and the reply's data is used
 * only when its status is 1. The two netstat checks share netstatTulnCacheRobot, a per-thread map
 * from machine id or pod name to netstat text, so repeated checks in one thread run netstat once
 * per target. getRandomFreePort stands apart and probes random UDP ports in a range.
 */
package weaver.monitor.rule.common.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.DatagramSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.regex.Pattern;

import org.apache.commons.lang3.SystemUtils;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.k8s.K8s;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.model.BaseException;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.util.UtilShell;

public class PortUtil {

    /**
     * Because it is inheritable, a thread started by one that already set the map receives the
     * same map reference and sees its entries. No method in this class clears it, so a cached
     * netstat text is reused for later checks in that thread.
     */
    public static InheritableThreadLocal<Map<String, String>> netstatTulnCacheRobot = new InheritableThreadLocal<>();

    /**
     * 获取可用的随机端口
     *
     * @param portStart port start
     * @param portEnd   port end
     * @return free port
     */
    public static int getRandomFreePort(int portStart, int portEnd) {
        int randomPort = getRandomPort(portStart, portEnd);
        // Draws a new random port each time getRandomPort reports -1 for a port that is already
        // bound.
        while (randomPort == -1){
            randomPort =  getRandomPort(portStart, portEnd);
        }
        return randomPort;
    }

    /**
     * 获取随机端口
     * @param portStart min
     * @param portEnd max
     * @return 大于0，新增端口；小于0，新增失败
     */
    private static int getRandomPort(int portStart, int portEnd){
        try {
            // portEnd itself is never drawn; for example, 20000..20010 gives 20000 to 20009. Equal
            // bounds make nextInt(0) throw IllegalArgumentException. That is not a
            // SocketException, so it propagates to the caller.
            int rand_port = new Random().nextInt(Math.abs(portEnd - portStart)) + portStart;
            // Binding a UDP socket is the free test. A bound port throws SocketException, which
            // becomes -1. The port is closed again before returning, so it is only known to be
            // free for UDP at that moment.
            DatagramSocket socket = new DatagramSocket(rand_port);
            int localPort = socket.getLocalPort();
            // 释放探测用的端口
            socket.close();
            return localPort;

        } catch (SocketException e) {
            return -1;
        }
    }

    /**
     * tcp
     *
     * @param host     host
     * @param port     port
     * @param input    input
     * @param machineId agent id
     * @return result
     */
    public static String tcp(String host, int port, String input, String machineId) {
        MachineInfo machineInfo = MachineInfoManager.getInstance().getMachineInfoById(machineId);
        // machineInfo is looked up first, but only the agent branch uses it.
        if (MachineInfoManager.getInstance().isMasterMonitor(machineId)) {
            return tcpLocal(host, port, input);
        } else {
            return tcpRobot(host, port, input, machineInfo);
        }
    }

    /**
     * tcp， 本地
     *
     * @param host  host
     * @param port  port
     * @param input input
     * @return result
     */
    private static String tcpLocal(String host, int port, String input) {
        String response = null;
        Socket socket = null;
        try {
            socket = new Socket(host, port);
            // The 60 * 1000 = 60,000 ms timeout bounds the readLine below. A timeout, a refused
            // connection or an unknown host is printed and leaves response null.
            socket.setSoTimeout(60 * 1000);
            // autoFlush is true, so println sends the line before readLine starts waiting. Only
            // the first reply line is returned.
            PrintWriter out = new PrintWriter(new OutputStreamWriter(socket.getOutputStream()), true);
            out.println(input);

            BufferedReader in = new BufferedReader(
                    new InputStreamReader(socket.getInputStream()));
            // 接收服务器响应
            response = in.readLine();

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                // Has its own try because socket stays null when the constructor throws; the
                // resulting exception is swallowed.
                socket.close();
            } catch (Exception e) {
            }
        }
        return response;
    }

    /**
     * tcp batch
     *
     * @param host    host
     * @param ports   ports
     * @param input   input
     * @param machineId agent id
     * @return 端口与响应
     */
    public static Map<Integer, String> tcps(String host, List<Integer> ports, String input, String machineId) {
        MachineInfo machineInfo = MachineInfoManager.getInstance().getMachineInfoById(machineId);
        Map<Integer, String> rs = new HashMap<>();
        if (MachineInfoManager.getInstance().isMasterMonitor(machineId)) {
            // Locally, ports are probed one after another, each with a new connection and its own
            // read wait. The agent branch sends all ports in one request.
            for (Integer port : ports) {
                rs.put(port, tcpLocal(host, port, input));
            }
        } else {
            // When the agent reply is empty or its status is not 1, tcps returns null instead of a
            // map.
            rs = tcpsRobot(host, ports, input, machineInfo);
        }
        return rs;
    }

    /**
     * robot tcps
     *
     * @param host        host
     * @param ports       ports
     * @param input       input
     * @param machineInfo agent
     * @return 连接响应
     */
    private static Map<Integer, String> tcpsRobot(String host, List<Integer> ports, String input, MachineInfo machineInfo) {
        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("host", host);
        // Ports are sent as a JSON array string, for example [80,443].
        paramMap.put("ports", JSON.toJSONString(ports));
        paramMap.put("input", input);
        String response = HttpClient.doPostSecurity("tcps", "e-monitor-robot-server", machineInfo.getIp(), paramMap, 1800 * 1000, 1800 * 1000);
        if (org.apache.commons.lang.StringUtils.isNotEmpty(response)) {
            JSONObject result = JSON.parseObject(response);
            Integer status = (Integer) result.get("status");
            if (status == 1) {
                // JSON object keys arrive as strings, so each is parsed back into an Integer port.
                // For example, {"80":"OK"} becomes 80 mapped to "OK".
                Map<Object, Object> rp = JSONObject.parseObject(result.getJSONObject("data").toJSONString(), Map.class);
                Map<Integer, String> rs = new HashMap<>();
                for (Object key : rp.keySet()) {
                    rs.put(Integer.parseInt(key.toString()), rp.get(key).toString());
                }
                return rs;
            }
        }
        // An empty reply or a status other than 1 gives null.
        return null;
    }

    /**
     * tcp robot
     *
     * @param host        host
     * @param port        port
     * @param input       input
     * @param machineInfo machineInfo
     * @return res
     */
    private static String tcpRobot(String host, Integer port, String input, MachineInfo machineInfo) {
        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("host", host);
        paramMap.put("port", port);
        paramMap.put("input", input);
        String response = HttpClient.doPostSecurity("tcp", "e-monitor-robot-server", machineInfo.getIp(), paramMap, 1800 * 1000, 1800 * 1000);
        if (org.apache.commons.lang.StringUtils.isNotEmpty(response)) {
            JSONObject result = JSON.parseObject(response);
            Integer status = (Integer) result.get("status");
            if (status == 1) {
                // On status 1, the data field is the agent's reply text for that single port.
                return (String) result.get("data");
            }
        }
        return null;
    }


    /**
     * check port, netstat
     *
     * @param port        port
     * @param machineInfo agent
     * @return 存在结果
     */
    public static boolean checkPortByNetStat(String port, MachineInfo machineInfo) {
        // The port is looked for as a whole number after a colon in the netstat text, e.g. "80" is
        // not found in a line showing 8080 or 10.0.0.80.
        if (netstatTulnCacheRobot.get() != null){
            Map<String, String> netstatRs = netstatTulnCacheRobot.get();
            // Cache hit: the stored text for this machine id is reused even when it is blank. A
            // blank text simply fails the port match.
            if (netstatRs.containsKey(machineInfo.getId())){
                return containsPort(netstatRs.get(machineInfo.getId()), port);
            }
        }
        // On a miss, doProcess runs netstat locally or through the agent. Its BaseException for an
        // agent fault propagates before anything is cached.
        String scanResult = doProcess(machineInfo);
        Map<String, String> netstatRs = new HashMap<>();
        if (netstatTulnCacheRobot.get() != null){
            // An existing map is extended, so entries for other targets stay. set only changes
            // anything when the thread had no map yet.
            netstatRs = netstatTulnCacheRobot.get();
        }
        netstatRs.put(machineInfo.getId(), scanResult);
        netstatTulnCacheRobot.set(netstatRs);
        // A blank result is cached first and then reported as not found.
        if (org.apache.commons.lang3.StringUtils.isBlank(scanResult)) {
            return false;
        }
        return containsPort(scanResult, port);
    }

    private static boolean containsPort(String netstat, String port) {
        // Only the colon directly before the port is required, so IPv6 forms such as [::]:443 also
        // match.
        return netstat != null && Pattern.compile(":" + Pattern.quote(port) + "(?![0-9])").matcher(netstat).find();
    }


    /**
     * check port, netstat on pod
     *
     * @param port        port
     * @param podName   podName
     * @return 存在结果
     */
    public static boolean checkPortByNetStatOnPod(String port, String podName) {
        if (netstatTulnCacheRobot.get() != null){
            Map<String, String> netstatRs = netstatTulnCacheRobot.get();
            // Pod names and machine ids are keys in the same map, so a pod name equal to a machine
            // id would return that machine's cached text.
            if (netstatRs.containsKey(podName)){
                return containsPort(netstatRs.get(podName), port);
            }
        }
        // Lines are joined with a literal backslash-n, not a newline; the port test does not
        // depend on it. Timeout is 10 * 1000 = 10,000 ms.
        String scanResult = String.join("\\n", K8s.K8S_COMMON_TOOLS.doCommandInPod("netstat -tuln", podName,10 * 1000L));
        Map<String, String> netstatRs = new HashMap<>();
        if (netstatTulnCacheRobot.get() != null){
            netstatRs = netstatTulnCacheRobot.get();
        }
        netstatRs.put(podName, scanResult);
        netstatTulnCacheRobot.set(netstatRs);
        if (org.apache.commons.lang3.StringUtils.isBlank(scanResult)) {
            return false;
        }
        return containsPort(scanResult, port);
    }

    private static String doProcess(MachineInfo machineInfo) {
        if (MachineInfoManager.getInstance().isMasterMonitor(machineInfo.getId())) {
            List<String> cmdParam = new ArrayList<>();
            // On Linux, /bin/sh -c runs the netstat line in a shell. On Windows, the whole
            // pipeline is a single list element. On any other system the command list stays empty.
            if (SystemUtils.IS_OS_LINUX) {
                cmdParam.add("/bin/sh");
                cmdParam.add("-c");
                cmdParam.add("netstat -tuln");
            } else if (SystemUtils.IS_OS_WINDOWS) {
                cmdParam.add("netstat -ano | findstr LISTENING");
            }
            String mark = "netstat";
            // The output text comes from UtilShell.doLinuxShell, called with "\n", 60 * 1000 =
            // 60,000 and the mark "netstat".
            return UtilShell.getInstance().doLinuxShell(cmdParam, null, "\n", 60 * 1000L, mark);
        } else {
            Map<String, Object> paramMap = new HashMap<>();
            // The agent request carries no parameters. Unlike the tcp helpers, an agent error or
            // an empty reply raises BaseException with code "500" instead of returning null.
            String response = HttpClient.doPostSecurity("netstat", "e-monitor-robot-server", machineInfo.getIp(), paramMap, 1800 * 1000, 1800 * 1000);
            if (org.apache.commons.lang.StringUtils.isNotEmpty(response)) {
                JSONObject result = JSON.parseObject(response);
                Integer status = (Integer) result.get("status");
                if (status == 1) {
                    return (String) result.get("data");
                } else {
                    throw new BaseException("500", machineInfo.getIp() + "代理异常");
                }
            } else {
                throw new BaseException("500", machineInfo.getIp() + "代理失联");
            }
        }
    }


    /**
     * On the master monitor, does a WebSocket opening handshake by hand over a plain socket.
     * Returns the text lines that follow the response headers, joined with a literal backslash-n.
     * Other machines hand the url to their agent.
     */
    public static String webSocket(String url, MachineInfo machineInfo) {
        if (MachineInfoManager.getInstance().isMasterMonitor(machineInfo.getId())) {
            URI uri = null;
            try {
                uri = new URI(url);
            } catch (URISyntaxException e) {
                throw new RuntimeException(e);
            }
            String host = uri.getHost();
            int port = uri.getPort() == -1 ? 80 : uri.getPort();
            String path = uri.getPath();
            if (path == null || path.isEmpty()) {
                path = "/";
            }
            List<String> rs = new ArrayList<>();
            try (Socket socket = new Socket(host, port);
                 PrintWriter out = new PrintWriter(socket.getOutputStream());
                 BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()))) {
                // Each readLine waits at most 10,000 ms. A timeout while reading headers reaches
                // the outer catch and is rethrown. A timeout after the headers just ends the
                // collection.
                socket.setSoTimeout(10 * 1000);

                // The same key is sent on every call. Each request line ends in CRLF, and the
                // request ends with an empty line, as HTTP/1.1 requires.
                String key = "SGVsbG8gd29ybGQh";
                out.print("GET " + path + " HTTP/1.1\r\n");
                out.print("Host: " + host + "\r\n");
                out.print("Connection: Upgrade\r\n");
                out.print("Upgrade: websocket\r\n");
                out.print("Sec-WebSocket-Key: " + key + "\r\n");
                out.print("Sec-WebSocket-Version: 13\r\n");
                out.print("\r\n");
                out.flush();

                // Read response headers
                String line;
                boolean headersEnded = false;
                // The status line and all headers are read and discarded up to the first blank
                // line.
                while ((line = in.readLine()) != null) {
                    if (line.isEmpty()) {
                        headersEnded = true;
                        break;
                    }
                }

                // If the server closes before sending a blank line, nothing is collected and an
                // empty string is returned.
                if (headersEnded) {
                    // Read the remaining lines
                    try {
                        while ((line = in.readLine()) != null) {
                            // After the upgrade, the lines hold raw frame bytes decoded as
                            // characters, not parsed WebSocket messages.
                            rs.add(line);
                        }
                    } catch (SocketTimeoutException e) {
                        // connection kept open; stop reading
                    }
                }
            } catch (Exception e) {
                // Any failure, including an unreachable host or a bad URL, is rethrown unchecked,
                // unlike tcpLocal, which returns null.
                throw new RuntimeException(e);
            }
            return String.join("\\n", rs);
        }
        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("url", url);
        // Only the url is sent. An empty reply or a status other than 1 returns null.
        String response = HttpClient.doPostSecurity("webSocket", "e-monitor-robot-server", machineInfo.getIp(), paramMap, 1800 * 1000, 1800 * 1000);
        if (org.apache.commons.lang.StringUtils.isNotEmpty(response)) {
            JSONObject result = JSON.parseObject(response);
            Integer status = (Integer) result.get("status");
            if (status == 1) {
                return (String) result.get("data");
            }
        }
        return null;
    }
}
