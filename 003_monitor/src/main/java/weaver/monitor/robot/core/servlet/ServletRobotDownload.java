/*
 * Sends a file named by the caller. Once the IP and salt checks pass, the encrypted file field is
 * decrypted with the configured salt and handed to the base class download. Every failure returns
 * the same error message.
 */
package weaver.monitor.robot.core.servlet;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import weaver.monitor.robot.core.annotation.AnnotationServlet;
import weaver.monitor.robot.core.util.AESCoder;
import weaver.monitor.robot.core.util.UtilProperties;

/**
 * Servlet implementation class ServletRobotDownload
 */
@AnnotationServlet(type = "/robot/download")
@WebServlet(name = "ServletRobotDownload",urlPatterns = "/robot/download")
public class ServletRobotDownload extends ServletBase {
    private static final long serialVersionUID = 1L;
    private static Logger logger = LogManager.getLogger(ServletRobotDownload.class.getName());

    /**
     * 功能描述: Download接口，下载请求中加密指定的文件
     */
    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        response.setHeader("Content-type", "text/html;charset=UTF-8");
        PrintWriter pw = response.getWriter();

        // The IP check runs before the body is parsed, the reverse of the order in ServletRobot.
        if (!checkIp(getIPAddress(request))) {
            sendMsg(pw, 0, "error");
            return;
        }
        JSONObject jsonObject = getRequestJsonObject(request);
        if (!checkSalt(jsonObject)){
            sendMsg(pw, 0, "error");
            return;
        }
        // A decryption failure or an exception from download lands in the catch, which logs it and
        // replies with error.
        String file = jsonObject.getString("file");
        try {
            file = AESCoder.decrypt(file, (String)UtilProperties.getInstance().get("weaver.monitor.robot.salt"));
            download(response,file);
        } catch (Exception e) {
            logger.error("AESCoder.decrypt ServletRobotDownload params error ", e);
            sendMsg(pw, 0, "error");
        }
    }

}
