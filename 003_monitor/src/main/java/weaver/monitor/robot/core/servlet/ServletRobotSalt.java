/*
 * Manages the robot's salt registration through one encrypted action field. After the body and
 * salt checks, register records the calling IP and marks the salt as registered. It does so only
 * within thirty minutes of the properties file's last change, and only once. unregister clears
 * that record, and stopAgent ends this process with kill -9; both require the IP check and an
 * existing registration. State lives in the shared UtilProperties instance, and each change is
 * persisted with store.
 */
package weaver.monitor.robot.core.servlet;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import weaver.monitor.robot.core.annotation.AnnotationServlet;
import weaver.monitor.robot.core.util.AESCoder;
import weaver.monitor.robot.core.util.MonitroConfig;
import weaver.monitor.robot.core.util.UtilProperties;

/**
 * Servlet implementation class ServletRobotSalt
 */
@AnnotationServlet(type = "/robot/salt")
@WebServlet(name = "ServletRobotSalt",urlPatterns = "/robot/salt")
public class ServletRobotSalt extends ServletBase {
    private static final long serialVersionUID = 1L;
    private static Logger logger = LogManager.getLogger(ServletRobotSalt.class.getName());
    private static UtilProperties utilProperties = UtilProperties.getInstance();

    /**
     * 功能描述:/robot/salt
     *
     */
    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        response.setHeader("Content-type", "text/html;charset=UTF-8");
        PrintWriter pw = response.getWriter();

        JSONObject jsonObject = getRequestJsonObject(request);
        if(null == jsonObject){
            sendMsg(pw,0,"params error");
            return;
        }

        if(!checkSalt(jsonObject)){
            sendMsg(pw, 0,"salt error");
            return;
        }
        // The IP is read before the action is known because register stores it and the other
        // actions check it.
        String ip = getIPAddress(request);

        String mySalt = (String)utilProperties.get("weaver.monitor.robot.salt");
        String action = null;
        try {
            // An action that fails to decrypt ends the request here; unlike ServletRobot, there is
            // no fallback to the raw value.
            action = AESCoder.decrypt(jsonObject.getString("action"),mySalt);
        } catch (Exception e) {
            sendMsg(pw,0,"AESCoder decrypt action error");
            return;
        }

        if("register".equalsIgnoreCase(action)){
            long robotFileTime = utilProperties.getPropertiesFileTime();
            // 30 minutes is 1,800,000 ms; if the properties file was last changed 40 minutes ago,
            // timeout is 2,400,000 and registration is refused.
            long timeout = System.currentTimeMillis() - robotFileTime;
            if(timeout > 1000 * 60 * 30){
                logger.warn("over half an hour ..."+timeout);
                sendMsg(pw,0,"time out error");
                return;
            }
            // A missing property parses as false, so a fresh configuration counts as unregistered.
            boolean register = Boolean.parseBoolean((String) utilProperties.get("weaver.monitor.robot.salt.register"));
            if(register) {
                sendMsg(pw, 0, "robot salt has been registered.");
                return;
            }
            try {
                // The flag is stored before the IP; register never calls checkIp, and this is
                // where the caller's IP is recorded.
                utilProperties.store("weaver.monitor.robot.salt.register", "true");
                utilProperties.store("weaver.monitor.robot.salt.ip", ip);
                sendMsg(pw,1,"register robot salt success");
            } catch (Exception e) {
                logger.error("register robot salt failed , store exception ", e);
                sendMsg(pw,0,"register robot salt failed , store exception");
            }
            return;
        } else if("unregister".equalsIgnoreCase(action)){
            if(!checkIp(ip)){
                sendMsg(pw, 0, "error");
                return;
            }

            boolean register = Boolean.parseBoolean((String) utilProperties.get("weaver.monitor.robot.salt.register"));
            if(!register) {
                sendMsg(pw, 0, "robot salt has not registered.");
                return;
            }
            try {
                utilProperties.store("weaver.monitor.robot.salt.register", "false");
                // The IP property is set to an empty string rather than removed, so the key stays
                // present.
                utilProperties.store("weaver.monitor.robot.salt.ip", "");
                sendMsg(pw,1,"unregister robot salt success");
                return;
            } catch (Exception e) {
                logger.error("unregister robot salt failed , store exception ", e);
                sendMsg(pw,0,"unregister robot salt failed , store exception");
                return;
            }
        } else if("stopAgent".equalsIgnoreCase(action)) {
            if(!checkIp(ip)){
                sendMsg(pw, 0, "error");
                return;
            }
            boolean register = Boolean.parseBoolean((String) utilProperties.get("weaver.monitor.robot.salt.register"));
            if(!register) {
                sendMsg(pw, 0, "robot salt has not registered.");
                return;
            }
            // The runtime bean name usually has the form pid@host, so the text before @ is this
            // process's id.
            String name = ManagementFactory.getRuntimeMXBean().getName();
            String pid = name.split("@")[0];
            logger.info("stopAgent：当前运维平台代理pid:{}", pid);
            List<String> commands = new ArrayList<>();
            commands.add("kill");
            commands.add("-9");
            commands.add(pid);
            ProcessBuilder httpdBuilder = new ProcessBuilder();
            // kill -9 ends the process without any shutdown handling; the command runs with the
            // configured resin home as its working directory.
            httpdBuilder.directory(new File(MonitroConfig.init().resinHome + File.separator));
            httpdBuilder.command(commands);
            httpdBuilder.start();
        }else {
            sendMsg(pw,0,"unregister robot salt failed , salt is not correct");
            return;
        }
        // Only stopAgent reaches this line, since every other branch returns; the reply is written
        // only if the process is still running after start.
        sendMsg(pw,0,"param error");
    }
}
