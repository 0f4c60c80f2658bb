/*
 * Dispatches POST operations, chosen by the operation string, that read, instrument, compile and
 * clean up Java source files on a chosen monitored server through ArthasFileEditService. Most
 * branches read serverName and ipAndPort from the request body, pick a ServerInfo with the same
 * matching loop, and wrap one service call's result in an HttpResponse. addErrorLog builds
 * logger.error statements, optionally wrapped in an if built from the operators templates, and
 * applies them at a given line or by replacing the code content. compilerJavaFile builds a javac
 * argument list for a file under /tmp/arthasfile. A static status string, shared by all instances,
 * backs the two web switch operations.
 */
package weaver.monitor.rule.common.ui.control.arthas;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;

import weaver.monitor.common.ActionType;
import weaver.monitor.log.Logger;
import weaver.monitor.model.HttpResponse;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.ui.BaseControl;
import weaver.monitor.rule.common.ui.services.arthas.ArthasFileEditService;

public class ArthasFileEditControl extends BaseControl {
    /**
     * One service instance, obtained once per controller, handles every file operation below.
     */
    private final ArthasFileEditService arthasFileEditService = ArthasFileEditService.getInstance();
    /**
     * Static, so a value set by editArthasWebSwitchStatus is seen by every instance and request in
     * the JVM until changed again; it starts as "close".
     */
    private static String webconsoleStatus = "close";
    /**
     * Maps the operator sent by the client to a Java expression template. For equals and contains
     * the value is the receiver: operator "equals", name "userId" and value "\"a\"" give
     * "\"a\".equals(userId)". An operator that is not a key yields a null template, and the
     * replace call then throws.
     */
    private static Map<String, String> operators = new HashMap<String, String>();
    /**
     * Strips line-number prefixes such as "行号:12|" from submitted code before it is handed to the
     * service.
     */
    private static String patternStr = "行号:\\d+\\|";
    /**
     * Used only to build a readable command string for compile error replies; the compiler is
     * actually run from the separate argument list built in compilerJavaFile.
     */
    private static String commandTemplate = "javahome/bin/javac -classpath libHome/*:classesHome /tmp/arthasfile/serverName/className";
    static {

        operators.put("==", ":judgmentVariableName==:judgmentVariableValue");
        operators.put("!=", ":judgmentVariableName!=:judgmentVariableValue");
        operators.put(">", ":judgmentVariableName>:judgmentVariableValue");
        operators.put("<", ":judgmentVariableName<:judgmentVariableValue");
        operators.put(">=", ":judgmentVariableName>=:judgmentVariableValue");
        operators.put("<=", ":judgmentVariableName<=:judgmentVariableValue");
        operators.put("equals", ":judgmentVariableValue.equals(:judgmentVariableName)");
        operators.put("!equals", "!:judgmentVariableValue.equals(:judgmentVariableName)");
        operators.put("contains", ":judgmentVariableValue.contains(:judgmentVariableName)");
        operators.put("!contains", "!:judgmentVariableValue.contains(:judgmentVariableName)");

    }
    private final static Logger logger = Logger.getLogger(ArthasFileEditControl.class);

    /**
     * Returns null when the operation matches none of the branches.
     */
    @Override
    public Object doPost(String operation, HttpServletRequest request, HttpServletResponse response, Map<String, Object> requestBody) throws Exception {
        if ("getArthasCreateJavaFileContent.json".equals(operation)) {
            // Missing classReference throws here; "com.a.Foo" becomes "Foo.java" from its last
            // dot-separated segment.
            String classReference = requestBody.get("classReference").toString();
            String[] javaTmp = classReference.split("\\.");
            String javaName = javaTmp[javaTmp.length-1] + ".java";
            String serverName = (String) requestBody.get("serverName");
            // This one server name returns "success" at once, without any lookup or service call.
            if ("weaver-im".equals(serverName)) {
                return HttpResponse.createInstance("success");
            }
            String ipAndPort = (String) requestBody.get("ipAndPort");
            // A blank ipAndPort returns a message asking the user to fill in IP and port.
            if (StringUtils.isBlank(ipAndPort)) {
                return HttpResponse.createInstance("请填写ip和端口");
            }
            List<ServerInfo> serverInfoList = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName(serverName);
            ServerInfo serverInfo = null;
            for (ServerInfo tmpserverInfo : serverInfoList) {
                String tmp = tmpserverInfo.getIpPortServerName();
                if (tmp.indexOf(ipAndPort) > -1 && (serverInfo == null || tmp.startsWith(ipAndPort + "-"))) {
                    serverInfo = tmpserverInfo;
                }
            }

            return HttpResponse.createInstance(arthasFileEditService.getArthasCreateJavaFileContent(serverInfo, javaName));
        } else if ("deleteArthasCreateFile.json".equals(operation)) {
            String classReference = requestBody.get("classReference").toString();
            String serverName = (String) requestBody.get("serverName");
            if ("weaver-im".equals(serverName)) {
                return HttpResponse.createInstance("success");
            }
            String ipAndPort = (String) requestBody.get("ipAndPort");
            if (StringUtils.isBlank(ipAndPort)) {
                return HttpResponse.createInstance("请填写ip和端口");
            }
            List<ServerInfo> serverInfoList = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName(serverName);
            ServerInfo serverInfo = null;
            for (ServerInfo tmpserverInfo : serverInfoList) {
                String tmp = tmpserverInfo.getIpPortServerName();
                if (tmp.indexOf(ipAndPort) > -1 && (serverInfo == null || tmp.startsWith(ipAndPort + "-"))) {
                    serverInfo = tmpserverInfo;
                }
            }

            return HttpResponse.createInstance(arthasFileEditService.deleteArthasCreateFile(serverInfo, classReference));
        }

        else if ("addErrorLog.json".equals(operation)) {
            String classReference = (String) requestBody.get("classReference");
            String serverName = (String) requestBody.get("serverName");
            String codeContentStr = (String) requestBody.get("codeContent");
            // Applied before the server check, so every code path past this point sees the
            // stripped content.
            codeContentStr = codeContentStr.replaceAll(patternStr, "");

            // A fixed client identifier is passed to every service call in this branch.
            String client_ip = "temp";
            if ("weaver-im".equals(serverName)) {
                return HttpResponse.createInstance("success");
            }
            String ipAndPort = (String) requestBody.get("ipAndPort");
            if (StringUtils.isBlank(ipAndPort)) {
                return HttpResponse.createInstance("请填写ip和端口");
            }
            List<ServerInfo> serverInfoList = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName(serverName);
            ServerInfo serverInfo = null;
            for (ServerInfo tmpserverInfo : serverInfoList) {
                String tmp = tmpserverInfo.getIpPortServerName();
                if (tmp.indexOf(ipAndPort) > -1 && (serverInfo == null || tmp.startsWith(ipAndPort + "-"))) {
                    serverInfo = tmpserverInfo;
                }
            }
            // lineNum must be present and numeric, or this line throws; zero means no insertion
            // point, so only the full code content is written.
            int lineNum = Integer.valueOf(requestBody.get("lineNum").toString());
            if (lineNum != 0) {
                // 的确是存在对应的行号
                // judgmentVariableName judgmentVariableValue operator 这三个入参（json数组）进行动态拼接
                StringBuffer logContent = new StringBuffer();
                StringBuffer conditionContent = new StringBuffer();
                // An empty condition list becomes "" and skips the if block; a missing condition
                // key throws on toString, and a non-empty value is later cast to a list of maps.
                String conditionTemp = requestBody.get("condition") instanceof List && ((List<?>) requestBody.get("condition")).isEmpty() ? "" : requestBody.get("condition").toString();
                if (StringUtils.isNotBlank(conditionTemp)) {
                    logContent.append("if(");
                    for (Map<String, Object> condition : (List<Map<String, Object>>) requestBody.get("condition")) {
                        String judgmentVariableName = condition.get("judgmentVariableName").toString();
                        String judgmentVariableValue = condition.get("judgmentVariableValue").toString();
                        String operator = condition.get("operator").toString();
                        String conditionTemplate = operators.get(operator);
                        // Each condition fills its template, so name "a", value "1" and operator
                        // "==" give "a==1".
                        conditionContent.append(conditionTemplate.replace(":judgmentVariableName", judgmentVariableName).replace(":judgmentVariableValue", judgmentVariableValue));
                        // Conditions are always joined with AND; the trailing "&&" is cut off
                        // below.
                        conditionContent.append("&&");
                    }
                    // Two conditions give "if(a==1&&b!=2){" followed by a newline.
                    logContent.append(conditionContent.substring(0, conditionContent.length() - 2)).append("){\n");
                }
                // Names are comma-separated; an empty value still yields one empty name and so one
                // log statement.
                List<String> targetVariableNames = Arrays.asList(requestBody.get("targetVariableNames").toString().split(","));

                // Both "xxx" markers are replaced, so the name "order" gives
                // logger.error("arthas-log-order:["+order+"]");.
                String valueTemplate = "logger.error(\"arthas-log-xxx:[\"+xxx+\"]\");";
                for (String targetVariableName : targetVariableNames) {
                    logContent.append(valueTemplate.replace("xxx", targetVariableName)).append("\n");
                }
                String logContentStr = "";
                // The closing brace is added only when an if block was opened above.
                if (StringUtils.isNotBlank(conditionTemp)) {
                    logContentStr = logContent.append("}").toString();
                } else {
                    logContentStr = logContent.toString();
                }
                // The full code content is written first and its result is discarded; the line
                // insertion then runs and its result is returned.
                arthasFileEditService.addErrorLog(serverInfo, classReference, codeContentStr, client_ip);
                return HttpResponse.createInstance(arthasFileEditService.addErrorLogBylineNum(serverInfo, classReference, lineNum, logContentStr, client_ip));
            } else {
                return HttpResponse.createInstance(arthasFileEditService.addErrorLog(serverInfo, classReference, codeContentStr, client_ip));
            }
        }

        else if ("getEditRecordsByClassReference.json".equals(operation)) {
            String serverName = (String) requestBody.get("serverName");
            Object object = requestBody.get("classReference");
            // classReference defaults to "" when absent; this branch and the ones after it have no
            // fixed-server shortcut.
            String classReference = "";
            if (object != null) {
                classReference = (String)object;
            }
            String ipAndPort = (String) requestBody.get("ipAndPort");
            if (StringUtils.isBlank(ipAndPort)) {
                return HttpResponse.createInstance("请填写ip和端口");
            }
            List<ServerInfo> serverInfoList = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName(serverName);
            ServerInfo serverInfo = null;
            for (ServerInfo tmpserverInfo : serverInfoList) {
                String tmp = tmpserverInfo.getIpPortServerName();
                if (tmp.indexOf(ipAndPort) > -1 && (serverInfo == null || tmp.startsWith(ipAndPort + "-"))) {
                    serverInfo = tmpserverInfo;
                }
            }

            return HttpResponse.createInstance(arthasFileEditService.getEditRecordsByClassReference(serverInfo, classReference));
        }
        else if ("deleteEditRecordsByClassReference.json".equals(operation)) {
            String serverName = (String) requestBody.get("serverName");
            String classReference = (String)requestBody.get("classReference");
            String ipAndPort = (String) requestBody.get("ipAndPort");
            if (StringUtils.isBlank(ipAndPort)) {
                return HttpResponse.createInstance("请填写ip和端口");
            }
            List<ServerInfo> serverInfoList = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName(serverName);
            ServerInfo serverInfo = null;
            for (ServerInfo tmpserverInfo : serverInfoList) {
                String tmp = tmpserverInfo.getIpPortServerName();
                if (tmp.indexOf(ipAndPort) > -1 && (serverInfo == null || tmp.startsWith(ipAndPort + "-"))) {
                    serverInfo = tmpserverInfo;
                }
            }

            return HttpResponse.createInstance(arthasFileEditService.deleteEditRecordsByClassReference(serverInfo, classReference));
        }
        else if ("compilerJavaFile.json".equals(operation)) {
            String serverName = (String) requestBody.get("serverName");
            // 获取项目安装路径（lib 或 classes 的上级目录）
            String codeSource = (String) requestBody.get("codeSource");
            // The install root is the text before "/lib", or else before "/classes", so
            // "/opt/app/lib/x.jar" gives "/opt/app". "/lib" is tested first, so a path that
            // contains both splits at "/lib".
            if (codeSource.contains("/lib")) {
                codeSource = codeSource.substring(0, codeSource.indexOf("/lib")).trim();
            } else if (codeSource.contains("/classes")) {
                codeSource = codeSource.substring(0, codeSource.indexOf("/classes")).trim();
            } else {
                return HttpResponse.createInstance("获取项目安装路径异常，请联系管理员");
            }
            String classReference = (String)requestBody.get("classReference");
            String ipAndPort = (String) requestBody.get("ipAndPort");
            // Takes the text after the last dot plus ".java"; with no dot, lastIndexOf gives -1
            // and the whole reference is used.
            String className = classReference.substring(classReference.lastIndexOf(".") + 1)+".java";
            String libHome = codeSource+"/lib";
            String classesHome = codeSource+"/classes/";
            if (StringUtils.isBlank(ipAndPort)) {
                return HttpResponse.createInstance("请填写ip和端口");
            }
            List<ServerInfo> serverInfoList = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName(serverName);
            ServerInfo serverInfo = null;
            for (ServerInfo tmpserverInfo : serverInfoList) {
                String tmp = tmpserverInfo.getIpPortServerName();
                if (tmp.indexOf(ipAndPort) > -1 && (serverInfo == null || tmp.startsWith(ipAndPort + "-"))) {
                    serverInfo = tmpserverInfo;
                }
            }

            // After normalising, the file's grandparent must be exactly /tmp/arthasfile, so
            // serverName and className must each stay one path segment. A serverName of "a/b"
            // gives grandparent /tmp/arthasfile/a and is rejected with code 500.
            Path arthasFileBase = Paths.get("/tmp/arthasfile").normalize();
            Path javaFilePath = arthasFileBase.resolve(serverName).resolve(className).normalize();
            if (javaFilePath.getParent() == null || javaFilePath.getParent().getParent() == null
                    || !arthasFileBase.equals(javaFilePath.getParent().getParent())) {
                return HttpResponse.createInstance("类名或服务名不合法", "500");
            }
            // On layouts where java.home ends in "/jre", removing that suffix gives the JDK root
            // that holds bin/javac; otherwise the value is used unchanged.
            String jdkPath = StringUtils.removeEnd(System.getProperty("java.home"), "/jre");
            String command = commandTemplate.replace("javahome", jdkPath).replace("libHome", libHome).replace("classesHome", classesHome).replace("serverName", serverName).replace("className", className);
            // Separate arguments, so paths containing spaces reach javac intact without any shell
            // splitting.
            List<String> cmds = Arrays.asList(jdkPath + "/bin/javac", "-classpath", libHome + "/*:" + classesHome, javaFilePath.toString());
            String responseData = arthasFileEditService.compilerJavaFile(serverInfo, cmds, classReference);
            // Non-blank service output means compilation failed; it is returned with code 500 and
            // the readable command after "||". Blank output leads to a class-name listing for the
            // compiled file.
            if (StringUtils.isNotBlank(responseData)) {
                return HttpResponse.createInstance(responseData + "||" + command, "500");
            } else {
                responseData = arthasFileEditService.getAllClassName(serverInfo, serverName, className);
                return HttpResponse.createInstance(responseData, "200");
            }

        }
        else if ("getArthasWebSwitchStatus.json".equals(operation)) {
            // The temp key must be present, since toString is called on it; the reply is the
            // shared status whatever temp holds.
            String temp = requestBody.get("temp").toString();
            String result = webconsoleStatus;

            return HttpResponse.createInstance(result, "200");
        }
        else if ("editArthasWebSwitchStatus.json".equals(operation)) {
            String status = requestBody.get("webconsoleStatus").toString();
            // Any string sent is stored as the new shared status, with no check against "close" or
            // other values.
            webconsoleStatus = status;
            String result = "修改成功";

            return HttpResponse.createInstance(result, "200");
        }
        return null;
    }
}
