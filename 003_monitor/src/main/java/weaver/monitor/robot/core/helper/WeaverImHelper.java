/*
 * Probes network state for monitoring: it checks local listening ports through netstat run by
 * UtilShell, and it checks remote services by opening raw sockets. checkPortByNetStat and
 * getNetStat build a command list and hand it to UtilShell.getInstance().doLinuxShell together
 * with a label string. tcps calls tcp once per port in turn. webSocket writes an HTTP upgrade
 * request by hand and returns whatever text follows the response headers. The methods share no
 * state beyond the logger.
 */
package weaver.monitor.robot.core.helper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import weaver.monitor.robot.core.util.UtilShell;

/**
 * 针对OA系统提供的一些工具类
 */
public class WeaverImHelper {

    private static Logger logger = LogManager.getLogger(WeaverImHelper.class.getName());


    /**
     * 根据端口号，通过netstat 检查机器端口是否被占用
     * @param port 端口号
     * @return true 端口正在被占用，false 端口未被占用
     *
     */
    public static boolean  checkPortByNetStat(String port){
        List<String> cmdParam = new ArrayList<>();
        // 用单引号包裹参数，避免shell注入
        String quotedPort = "'" + String.valueOf(port).replace("'", "'\\''") + "'";
        cmdParam.add("/bin/sh");
        cmdParam.add("-c");
        cmdParam.add("netstat -tuln | grep ':'"+quotedPort+"'[[:space:]]'" );
        // mark is built from the raw, unquoted port and is used here only as the last argument to
        // doLinuxShell.
        String mark = "netstat -tuln | grep "+port ;
        String scanResult = UtilShell.getInstance().doLinuxShell(cmdParam, null, "\n", 60000L, mark);
        if(StringUtils.isBlank(scanResult)){
            return false;
        }
        List<String> lines = Arrays.asList(scanResult.split("\n"));
        // Any non-blank output counts as occupied, because splitting a non-blank string always
        // yields at least one element; only blank output gives false.
        return lines.size()>0 ;
    }


    /**
     * 使用系统自带的命令，获取机器开启了哪些端口
     * @return 返回netstat的结果。结果通过\n进行分割
     */
    public static String getNetStat(){
        List<String> cmdParam = new ArrayList<>();
        if (SystemUtils.IS_OS_LINUX) {
            cmdParam.add("/bin/sh");
            cmdParam.add("-c");
            cmdParam.add("netstat -tuln");
        }else if (SystemUtils.IS_OS_WINDOWS) {
            // 命令中包含 | ，所以需要以系统命令执行
            cmdParam.add("netstat -ano | findstr LISTENING");
        }
        String mark = "netstat";
        return UtilShell.getInstance().doLinuxShell(cmdParam, null, "\n", 60000L, mark);
    }

    /**
     * Probes the ports one after another, so the total wait can reach one 60-second read timeout
     * per port. Results are keyed by port: a repeated port keeps the last reply, a failed probe
     * stores null, and a null element in ports fails on unboxing with NullPointerException.
     */
    public static Map<Integer,String> tcps(String host,List<Integer> ports,String input){
        Map<Integer,String> rs=new HashMap<>();
        for (Integer integer : ports) {
            int port= integer;
            rs.put(port,tcp(host,port,input));
        }
        return rs;
    }
    /**
     * Sends one line and reads one line back. Returns null if the connection or the read fails, or
     * if the peer closes without replying. readLine waits until a line arrives, the peer closes or,
     * as the platform's own check does, 60 seconds pass.
     */
    public static String tcp(String host,int port,String input){
        String response = null;
        Socket socket = null;
        try {
            socket = new Socket(host, port);
            socket.setSoTimeout(60 * 1000);
            // Autoflush makes println send the line at once; without it the input would stay in
            // the buffer while readLine waits for a reply.
            PrintWriter out = new PrintWriter(new OutputStreamWriter(socket.getOutputStream()), true);
            out.println(input);
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
            response = in.readLine();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                // When the Socket constructor throws, socket is still null, so this close throws
                // NullPointerException, which the empty catch absorbs.
                socket.close();
            } catch (Exception e) {
            }
        }
        // Logged on every path, including failures, where response is null.
        logger.info("请求tcp：{}，返回：{}",input,response);
        return response;
    }

    public static String webSocket(String url) {
        URI uri = null;
        try {
            uri = new URI(url);
        } catch (URISyntaxException e) {
            throw new RuntimeException(e);
        }
        String host = uri.getHost();
        int port = uri.getPort() == -1 ? 80 : uri.getPort();
        String path = StringUtils.isEmpty(uri.getPath()) ? "/" : uri.getPath();
        List<String> rs=new ArrayList<>();
        try (Socket socket = new Socket(host, port);PrintWriter out = new PrintWriter(socket.getOutputStream());BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));) {
            // The 10-second timeout is set before anything is sent. A timeout while headers are
            // still being read escapes to the outer catch and is rethrown wrapped in
            // RuntimeException.
            socket.setSoTimeout(10 * 1000);

            // 发送WebSocket握手请求
            String key = "SGVsbG8gd29ybGQh"; // 这里使用了一个固定字符串作为Sec-WebSocket-Key的值
            out.print("GET " + path + " HTTP/1.1\r\n");
            out.print("Host: " + host + "\r\n");
            out.print("Connection: Upgrade\r\n");
            out.print("Upgrade: websocket\r\n");
            out.print("Sec-WebSocket-Key: " + key + "\r\n");
            out.print("Sec-WebSocket-Version: 13\r\n");
            out.print("\r\n");
            out.flush();


            String line;
            boolean headersEnded = false;
            // Skips the status line and every header until the blank line. If the stream ends
            // first, headersEnded stays false and the method returns an empty string.
            while ((line = in.readLine()) != null) {
                if (line.isEmpty()) {
                    headersEnded = true;
                    break;
                }
            }

            if (headersEnded) {
                // Everything after the headers is read as text lines until the server closes or
                // sends nothing for 10 seconds; frames are not decoded.
                try {
                    while ((line = in.readLine()) != null) {
                        rs.add(line);
                    }
                } catch (SocketTimeoutException e) {
                    // connection kept open; stop reading
                }
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        // Joins with the two characters backslash and n rather than a newline, so the lines a and
        // b come back as the single line a\nb.
        return String.join("\\n", rs);
    }

}
