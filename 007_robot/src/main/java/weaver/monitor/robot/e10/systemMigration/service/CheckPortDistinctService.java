/*
 * Reads bin/catalina.sh and conf/server.xml under an install directory as flat strings and
 * extracts three ports, using regex matches followed by fixed-offset substrings. The ports are
 * returned under the keys rpc, shutdown and tomcatport. If either file is missing, all three keys
 * are set to "0". If both exist, a key is set only when its pattern matches, and when a pattern
 * matches several times the last match wins. readFileToString supplies the text for every scan.
 */
package weaver.monitor.robot.e10.systemMigration.service;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import weaver.monitor.robot.e10.util.SystemMigrationLogger;

// 校验端口:读取文件返回端口值
public class CheckPortDistinctService {
    public static Map<String, String> checkPortDistinct(String installPath) {
        Map<String, String> resultMap = new HashMap<>();
        // 编译正则表达式,匹配 -Ddubbo.protocol.port 开头的字符串 以-Dweaver结尾的字符串
        Pattern pattern = Pattern.compile("(Ddubbo.protocol.port=).*?(rpcport).*?(Dweaver)");
        //读取catalina.sh,读取server.xml 获取三个端口
        if (new File(installPath + File.separator + "bin" + File.separator + "catalina.sh").exists() && new File(installPath + File.separator + "conf" + File.separator + "server.xml").exists()) {
            // readFileToString joins lines without separators, so a match can span lines. The
            // unescaped "." in the pattern matches any character.
            String catalinaStr = readFileToString(installPath + File.separator + "bin" + File.separator + "catalina.sh");
            // 匹配字符串
            Matcher m = pattern.matcher(catalinaStr);
            while (m.find()) {
                // Example: the match Ddubbo.protocol.port=20880 -Dweaver.a=b -Drpcport=20880
                // -Dweaver gives dubboPort "20880 " (first = to first -Dwea) and rpcPort "20880 "
                // (last = to last -Dwea). Trailing spaces are kept, and because the two are equal,
                // "20880 " is stored under rpc.
                String sourceStr = m.group();
                if (null != sourceStr) {
                    // 获取=和-Dwea之间的字符串
                    String dubboPort = sourceStr.substring(sourceStr.indexOf("=") + 1, sourceStr.indexOf("-Dwea"));
                    // 获取最后一个=和最后一个-Dwea之间的字符串
                    String rpcPort = sourceStr.substring(sourceStr.lastIndexOf("=") + 1, sourceStr.lastIndexOf("-Dwea"));
                    if (null == dubboPort || rpcPort == null || dubboPort.length() < 1 || rpcPort.length() < 1) {
                        SystemMigrationLogger.info("异常,读取该服务的rpc端口异常:" + catalinaStr);
                    } else {
                        // 判断dubboPort和rpcPort是否一致
                        if (!(dubboPort.equals(rpcPort))) {
                            // On a mismatch, 0 is stored instead of either value.
                            SystemMigrationLogger.info("catalina.sh中的rpc端口和dubbo端口不一致，需要排查" + installPath);
                            // 返回map,rpc端口为0
                            resultMap.put("rpc", "0");
                        } else {
                            resultMap.put("rpc", rpcPort);
                        }
                    }
                }
            }
            // 读取server.xml中的端口 截取shutdown 取等号后的端口
            Pattern pattern2 = Pattern.compile("(Server port=).*?(shutdown=\"SHUTDOWN)");
            // server.xml is read once here and reused for the tomcat port scan below.
            String serverxmlStr = readFileToString(installPath + File.separator + "conf" + File.separator + "server.xml");
            Matcher serverMatcher = pattern2.matcher(serverxmlStr);
            while (serverMatcher.find()) {
                // Example: the match Server port="8005" shutdown="SHUTDOWN yields 8005. The +2
                // skips =" and the -2 drops the closing quote and the single space before
                // shutdown, so different spacing changes the slice.
                String sourceStr = serverMatcher.group();
                if (null != sourceStr) {
                    // The port lies between the first "=" and "shutd". The start skips one
                    // character past "=" and the end stops two characters before "shutd".
                    String shutdownPort = sourceStr.substring(sourceStr.indexOf("=") + 2, sourceStr.indexOf("shutd") - 2);
                    if (null == shutdownPort || shutdownPort.length() < 1) {
                        SystemMigrationLogger.info("异常，读取该服务的shutdown端口异常:" + serverxmlStr);
                        resultMap.put("shutdown", "0");
                    } else {
                        resultMap.put("shutdown", shutdownPort);
                    }
                }
            }
            // 读取server.xml中的端口port 截取port 取port=后引号内的字符串
            Pattern pattern3 = Pattern.compile("gt.*?(port=).*?(URIEncoding)");
            // Matching starts at the leftmost "gt" that is followed by a port= and then
            // URIEncoding. Only the first port= inside that match is read.
            Matcher serverMatcher2 = pattern3.matcher(serverxmlStr);
            while (serverMatcher2.find()) {
                String sourceStr = serverMatcher2.group();
                if (null != sourceStr) {
                    // The +6 skips port=", so for port="8080" the slice runs to the next quote and
                    // gives 8080.
                    int portStart = sourceStr.indexOf("port=") + 6;
                    String tomcatPort = sourceStr.substring(portStart, sourceStr.indexOf("\"", portStart));
                    if (null == tomcatPort || tomcatPort.length() < 1) {
                        SystemMigrationLogger.info("异常，读取该服务的tomcat端口异常:" + serverxmlStr);
                        resultMap.put("tomcatport", "0");
                    } else {
                        resultMap.put("tomcatport", tomcatPort);
                    }
                }
            }
            // A key whose pattern never matched is absent from the map rather than set to "0".
            return resultMap;
        } else {
            // All three ports fall back to "0" together when either file is missing.
            SystemMigrationLogger.info("传入的installpath获取不到catalina.sh和server.xml文件");
            resultMap.put("rpc", "0");
            resultMap.put("shutdown", "0");
            resultMap.put("tomcatport", "0");
            return resultMap;
        }
    }
    //读取文件到字符串中
    public static String readFileToString(String fileName) {
        // 创建StringBuilder对象
        StringBuilder sb = new StringBuilder();
        // A missing file prints a stack trace and yields an empty string, so the scans in
        // checkPortDistinct then find nothing.
        try {
            // 创建文件对象
            File file = new File(fileName);
            Scanner scanner = new Scanner(file);
            // hasNext tests for another token, so reading stops once only whitespace is left.
            while (scanner.hasNext()) {
                // 读取文件中的下一行
                String line = scanner.nextLine();
                // 将行添加到StringBuilder对象中
                sb.append(line);
            }
            // 关闭扫描器
            scanner.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        return sb.toString();
    }
}
