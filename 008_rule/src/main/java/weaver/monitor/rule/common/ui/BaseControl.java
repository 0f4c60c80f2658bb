/*
 * Base class for screen controllers. When the class initialises, it shares singleton services,
 * loads permissions and fetches a thread pool once. It also offers helpers that wrap results in
 * HttpResponse or JsonResponse, with code 0 for success and -2 for failure. Subclasses override
 * one doPost form: the four-argument form delegates to the three-argument one, which answers null.
 */
package weaver.monitor.rule.common.ui;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

import weaver.monitor.config.ThreadPoolTaskConfig;
import weaver.monitor.controller.JsonResponse;
import weaver.monitor.log.Logger;
import weaver.monitor.model.HttpResponse;
import weaver.monitor.permission.PermissionService;
import weaver.monitor.rule.common.db.BaseDbService;
import weaver.monitor.rule.common.serverOperation.ServerOperationRule;
import weaver.monitor.util.ResponseUtil;

public class BaseControl {
	protected final static BaseDbService baseDbService = BaseDbService.getInstance();
	protected  final Logger logger = Logger.getLogger(this.getClass());
	protected static final ServerOperationRule serverOperation = ServerOperationRule.getInstance();

	protected static ThreadPoolTaskExecutor checkServerStatusThreadPool;

    static {
        // Any failure here is printed and swallowed, so class loading still succeeds but
        // checkServerStatusThreadPool can stay null.
        try {
            initPermissionUrl();
            AnnotationConfigApplicationContext context = new  AnnotationConfigApplicationContext(ThreadPoolTaskConfig.class);
            // The bean is looked up by name and cast, so a bean of another type raises
            // ClassCastException, which the catch absorbs.
            checkServerStatusThreadPool = (ThreadPoolTaskExecutor) context.getBean("checkServerStatus");
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }


    private static void initPermissionUrl() {
		PermissionService.loadPermissions();
    }

	/**
	 * Serves one screen operation; a control answers null for an operation it does not serve.
	 */
	public Object doPost(String operation, HttpServletRequest request, HttpServletResponse response, Map<String, Object> requestBody) throws Exception {
		return doPost(operation, request, requestBody);
	}

	public Object doPost(String operation, HttpServletRequest request, Map<String, Object> requestBody) throws Exception {
		return null;
	}

	protected HttpResponse successed(Object data){
		return HttpResponse.createInstance(data);
	}

	/**
	 * Sets code 0 with success true, or code -2 with success false; data is set either way.
	 */
	protected JsonResponse finished(boolean status, Object data) {
		JsonResponse jsonResp = new JsonResponse();
		if(status){
			jsonResp.setCode(0);
		}else{
			jsonResp.setCode(-2);
		}
		jsonResp.setData(data);
		jsonResp.setSuccess(status);
		return jsonResp;
	}

	protected HttpResponse finished(boolean status) {
		if(status){
			return HttpResponse.createInstance(null);
		}else{
			return ResponseUtil.fail("-2" , null);
		}
	}

	public String getRemoteIP(HttpServletRequest request) {
		String ip = request.getRemoteAddr();
		// The header value is appended after the socket address, giving "<remote address>,<header
		// value>". A header equal to "unknown" in any letter case is ignored.
		if(request.getHeader("x-forwarded-for") != null && !"unknown".equalsIgnoreCase(request.getHeader("x-forwarded-for"))){ // 如果有代理
			ip = ip + "," + request.getHeader("x-forwarded-for");
		}
		return ip ;
	}

	protected HttpResponse failed(Object data){
		return ResponseUtil.fail("-2" , data);
	}



}
