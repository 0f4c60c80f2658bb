/*
 * Routes a POST to a loaded plugin once the JSON body, caller IP and salt checks pass. The
 * encrypted pluginId is decrypted with the configured salt and used to find a class loader. That
 * loader's execute method runs on a fresh instance and receives the whole request JSON. The
 * returned map is either written back as the reply or, when it flags a download, streamed as the
 * file at its path. Requests slower than two seconds are logged with their timings.
 */
package weaver.monitor.robot.core.servlet;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import weaver.monitor.robot.core.annotation.AnnotationServlet;
import weaver.monitor.robot.core.loader.LoaderRobotClassLoader;
import weaver.monitor.robot.core.loader.LoaderRobotClassLoaderContainer;
import weaver.monitor.robot.core.util.AESCoder;
import weaver.monitor.robot.core.util.UtilProperties;

@AnnotationServlet(type = "/robot")
@WebServlet(name = "ServletRobot",urlPatterns = "/robot")
public class ServletRobot extends ServletBase {
	private static final long serialVersionUID = 1L;

	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		Long startTime = System.currentTimeMillis();

		response.setHeader("Content-type", "text/html;charset=UTF-8");
		PrintWriter pw = response.getWriter();
		JSONObject jsonObject = getRequestJsonObject(request);
		if (null == jsonObject) {
			sendMsg(pw, 0, "request is null error");
			return;
		}

		if (!checkIp(getIPAddress(request))) {
			sendMsg(pw, 0, "request ipaddr is null error");
			return;
		}

		if (!checkSalt(jsonObject)) {
			sendMsg(pw, 0, "checkSalt error");
			return;
		}
		String pluginId = jsonObject.getString("pluginId");
		// The configured salt is the AES key used to decrypt both pluginId and action.
		String salt = (String) UtilProperties.getInstance().get("weaver.monitor.robot.salt");
		try {
			pluginId = AESCoder.decrypt(pluginId, salt);
		} catch (Exception e) {
			logger.error("AESCoder.decrypt pluginId error ", e);
			sendMsg(pw, 0, "decrypt pluginId error");
			return;
		}

		LoaderRobotClassLoader loaderRobotClassLoader = LoaderRobotClassLoaderContainer.getInstance().get(pluginId);
		if (loaderRobotClassLoader == null){
			logger.info("pluginId:{},is null", pluginId);
			sendMsg(pw, 0, "pluginId error");
			return;
		}

		// action is decrypted only for logging; if decryption fails the raw value is logged. The
		// plugin still receives the original JSON, whose fields are unchanged by these
		// decryptions.
		String action = jsonObject.getString("action");
		try {
			action = AESCoder.decrypt(action, salt);
		} catch (Exception e) {
			//解密失败时沿用原始action
		}
		Long serviceStart = System.currentTimeMillis();
		try{
			Class<?> executeClass = loaderRobotClassLoader.getExecuteClass();
			Method execute = loaderRobotClassLoader.getExecuteMethod();
			// A new instance of the execute class is created for every request.
			Object object = execute.invoke(executeClass.newInstance(),jsonObject);
			Map<String, Object> result = (Map) object;
			// Only the string "true" triggers a download; any other value, including a Boolean,
			// sends the map as the reply. A null result throws here and ends in the execute error
			// reply.
			if ("true".equals(result.get("isDownload"))) {
				download(response, (String) result.get("path"));
			} else {
				sendMsg(pw, result);
			}
			Long endTime = System.currentTimeMillis();
			long runtime = endTime - startTime;
			Long serviceTime = endTime - serviceStart;
			// runtime counts from the start of the request, servicetime only from the plugin call;
			// a 2500 ms request whose plugin took 2300 ms logs both values.
			if(runtime>2000){
				logger.info("action:{},runtime:{},servicetime:{}", action, runtime, serviceTime);
			}
		}catch (Exception e){
			logger.error("/robot/error", e);
			sendMsg(pw, 0, "execute error");
			e.printStackTrace();
			Long endTime = System.currentTimeMillis();
			long runtime = endTime - startTime;
			Long serviceTime = endTime - serviceStart;
			if(runtime>2000){
				logger.error("/robot/error,action:{},runtime:{},servicetime:{}", action, runtime, serviceTime);
			}
		}

	}

	/**
	 * Static, so it is set when the class initialises, before any request uses it, even though it
	 * is declared last.
	 */
	private static Logger logger = LogManager.getLogger(ServletRobot.class.getName());
}
