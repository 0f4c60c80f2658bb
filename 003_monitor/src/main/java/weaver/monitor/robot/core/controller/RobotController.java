/*
 * Serves the robot agent's HTTP endpoints: a registration call keyed by an AES-encrypted plugin
 * id, a package upload, a version endpoint and an HTTP health check. Plugins are looked up by id
 * in the process-wide LoaderRobotClassLoaderContainer singleton, and the health check calls a
 * plugin's execute method reflectively. The upload, version and health handlers write a JSON body
 * straight to the servlet writer through sendMsg and then return null. sendMsg closes that writer,
 * so it has to be the last write in a request.
 */
package weaver.monitor.robot.core.controller;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.multipart.MultipartFile;

import weaver.monitor.robot.core.loader.LoaderRobotClassLoader;
import weaver.monitor.robot.core.loader.LoaderRobotClassLoaderContainer;
import weaver.monitor.robot.core.service.RobotService;
import weaver.monitor.robot.core.util.AESCoder;
import weaver.monitor.robot.core.util.UtilJson;
import weaver.monitor.robot.core.util.UtilProperties;

@Controller
public class RobotController extends BaseController {

    /**
     * Service that performs the package update and supplies the version string returned by the
     * version and health endpoints.
     */
    @Autowired
    private RobotService robotService;

    /**
     * Emonitor Master向Emonitor代理发送配置逻辑信息.
     *
     * @param request  HttpServletRequest
     * @param response HttpServletResponse
     * @return Object
     * @throws Throwable Throwable
     */
    @PostMapping("robot")
    public Object register(HttpServletRequest request, HttpServletResponse response) throws Throwable {
        response.setHeader("Content-type", "text/html;charset=UTF-8");
        // getRequestJsonObject is inherited, and a null result ends the call with a failure before
        // any decryption is tried.
        JSONObject jsonObject = getRequestJsonObject(request);
        if (null == jsonObject) {
            return failed("request is null error");
        }
        String pluginId = jsonObject.getString("pluginId");
        // The salt is read from the properties under "weaver.monitor.robot.salt" and used as the
        // key for decrypting the id the client sends.
        String salt = (String) UtilProperties.getInstance().get("weaver.monitor.robot.salt");

        try {
            // Any decryption exception is logged and answered with a failure response instead of
            // being propagated.
            pluginId = AESCoder.decrypt(pluginId, salt);
        } catch (Exception e) {
            logger.error("AESCoder.decrypt pluginId error ", e);
            return failed("AESCoder.decrypt pluginId error");
        }
        // The decrypted id is the key into the shared loader container, and an unknown id produces
        // the "no plugin" failure.
        LoaderRobotClassLoader loaderRobotClassLoader = LoaderRobotClassLoaderContainer.getInstance().get(pluginId);
        if (loaderRobotClassLoader == null) {
            return failed("no plugin");
        }
        return failed("no request");
    }

    /**
     * 更新包
     *
     * @param request  HttpServletRequest
     * @param response HttpServletResponse
     * @param file     MultipartFile
     * @return Object
     */
    @PostMapping("/cu/uploadFile/updateMasterAndAgentPackage.json")
    public Object customUpload(HttpServletRequest request,
                               HttpServletResponse response,
                               @RequestParam(value = "file", required = true) MultipartFile file) {
        try {

            Cookie[] cookies = request.getCookies();
            if (cookies != null) {
                for (Cookie cookie : cookies) {
                    // Each incoming cookie is sent back as a Set-Cookie header with the same name
                    // and value, with Path=/ and HttpOnly added.
                    response.addHeader("Set-Cookie",
                            cookie.getName() + "=" + cookie.getValue() + ";Path=/;HttpOnly");
                }
            }
            // These headers are added before anything is written, because headers set after the
            // response is committed are not sent.
            response.addHeader("X-XSS-Protection", "1;mode=block");
            response.addHeader("X-Content-Type-Options", "nosniff");
            response.addHeader("X-Frame-Options", "SAMEORIGIN");
            // updatePackage receives only the request, so the upload is handed over as the "file"
            // request attribute and must be set before the call.
            request.setAttribute("file", file);
            String message = robotService.updatePackage(request);
            PrintWriter pw = null;
            try {
                pw = response.getWriter();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // When updatePackage returns, the reply is code 200 with its message text. An
            // exception from it propagates out of the handler instead.
            response.setStatus(HttpServletResponse.SC_OK);
            Map<String, Object> health = new HashMap<>();
            health.put("code", HttpServletResponse.SC_OK);
            health.put("message", message);
            sendMsg(pw, health);
        } catch (Throwable e) {
            throw e;
        }
        // The body has already been written through the writer, so null is returned instead of a
        // view or a value.
        return null;
    }

    /**
     * 获取当前robot版本号; also the health probe (/robot/health) by which the platform tells a live robot
     *
     * @param request  HttpServletRequest
     * @param response HttpServletResponse
     * @return String
     */
    @GetMapping({"/version.json", "/robot/health"})
    public String getRobotVersion(HttpServletRequest request, HttpServletResponse response) {
        // Both mapped paths share this handler, so the version endpoint and the health probe
        // return the same {"code":200,"message":version} body.
        String message = robotService.getVersion();

        response.setHeader("Content-type", "text/html;charset=UTF-8");
        PrintWriter pw = null;
        try {
            pw = response.getWriter();
        } catch (IOException e) {
            e.printStackTrace();
        }
        response.setStatus(HttpServletResponse.SC_OK);
        Map<String, Object> health = new HashMap<>();
        health.put("code", HttpServletResponse.SC_OK);
        health.put("message", message);
        sendMsg(pw, health);
        return null;
    }

    /**
     * robot http健康检查url
     * @param request  HttpServletRequest
     * @param response HttpServletResponse
     * @return String
     */
    @GetMapping("/robotHttpHealth.json")
    public String getRobotHealth(HttpServletRequest request, HttpServletResponse response) {
        // The version map prepared here is the reply only when the plugin "e-monitor-robot-e10" is
        // not loaded. Otherwise the plugin's own result replaces it.
        String message = robotService.getVersion();

        response.setHeader("Content-type", "text/html;charset=UTF-8");
        PrintWriter pw = null;
        try {
            pw = response.getWriter();
        } catch (IOException e) {
            e.printStackTrace();
        }
        response.setStatus(HttpServletResponse.SC_OK);
        Map<String, Object> health = new HashMap<>();
        health.put("code", HttpServletResponse.SC_OK);
        health.put("message", message);
        LoaderRobotClassLoader loaderRobotClassLoader =
                LoaderRobotClassLoaderContainer.getInstance().get("e-monitor-robot-e10");
        if (loaderRobotClassLoader == null) {
            logger.info("pluginId:{},is null", "e-monitor-robot-e10");
            sendMsg(pw, health);
            return null;
        }
        Long start = System.currentTimeMillis();
        Object object;
        try {
            // The loader supplies both the class and the method. A new instance is created on
            // every check, and the method is called with one JSON argument whose action is
            // "robotHttpHealthTest".
            Class<?> executeClass = loaderRobotClassLoader.getExecuteClass();
            Method execute = loaderRobotClassLoader.getExecuteMethod();
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("action", "robotHttpHealthTest");
            object = execute.invoke(executeClass.newInstance(), jsonObject);
            // The plugin's return value becomes the body and has to be a Map, because any other
            // type makes this cast throw.
            Map<String, Object> result = (Map<String, Object>) object;

            sendMsg(pw, result);
        } catch (Exception e) {
            // Failures from reflection, instantiation or the cast are only logged, so no JSON body
            // is written on this path.
            logger.error("robotHttpHealthTest error", e);
        }
        return null;
    }

    /**
     * sendMsg 向pw メッセージを送信
     *
     * @param pw     pw
     * @param result result
     */
    protected void sendMsg(PrintWriter pw, Map<String, Object> result) {
        // Serializes the map with UtilJson and flushes it. A serialization or write error is
        // logged rather than thrown, and the finally block closes the writer in either case.
        try {
            pw.write(UtilJson.toJson(result));
            pw.flush();
        } catch (Exception e) {
            logger.error("sendMsg error", e);
        } finally {
            pw.close();
        }
    }
}
