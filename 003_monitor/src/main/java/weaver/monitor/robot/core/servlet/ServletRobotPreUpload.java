/*
 * Issues a one-off key that a later upload must present. After the IP check and a check of the md5
 * and time fields, a random key is stored in the shared MIYAO map with its issue time. The key is
 * then returned to the caller with status 1.
 */
package weaver.monitor.robot.core.servlet;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.UUID;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import weaver.monitor.robot.core.annotation.AnnotationServlet;

/**
 * Servlet implementation class servletRobotPreUpload
 */
@AnnotationServlet(type = "/robot/preUpload")
@WebServlet(name = "ServletRobotPreUpload",urlPatterns = "/robot/preUpload")
public class ServletRobotPreUpload extends ServletBase  {
    private static final long serialVersionUID = 1L;
    private static Logger logger = LogManager.getLogger(ServletRobotPreUpload.class.getName());
    /**
     * 功能描述:上传前要先向robot要一个密钥，防止文件非法上传
     */
    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        response.setHeader("Content-type", "text/html;charset=UTF-8");
        PrintWriter pw = response.getWriter();

        if (!checkIp(getIPAddress(request))) {
            sendMsg(pw, 0, "error");
            return;
        }
        JSONObject jsonObject = getRequestJsonObject(request);
        // This overload of checkSalt takes the md5 and time fields directly; a missing body fails
        // before it is called.
        if(jsonObject == null || !checkSalt(jsonObject.getString("md5"), jsonObject.getString("time"))){
            sendMsg(pw, 0, "error");
            return;
        }

        // A random UUID with its hyphens removed, so its 36 characters become 32 hex digits.
        String uuid = UUID.randomUUID().toString().replaceAll("-","");

        try {
            //存入机器人
            SecurityMiYao securityMiYao = new SecurityMiYao();
            securityMiYao.setKey(uuid);
            securityMiYao.setTime(System.currentTimeMillis());
            // The key is stored before it is sent, so it already exists when the caller receives
            // it; the entry keeps its creation time in milliseconds.
            MIYAO.put(uuid, securityMiYao);
            sendMsg(pw, 1, uuid);
        } catch (Exception e) {
            logger.error("ServletRobotPreUpload AESCoder.encrypt uuid error ", e);
            sendMsg(pw, 0, "error");
        }
    }
}
