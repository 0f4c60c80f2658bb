/*
 * Fetches the body of one or more HTTP URLs as seen from a given machine. For the master monitor
 * the GET is made directly with a 5000 ms timeout. For any other machine the request is posted to
 * the agent at that machine's IP through HttpClient.doPostSecurity, and the agent's JSON reply is
 * unwrapped. Agent failures are not thrown: a BaseException is created only to print its stack
 * trace, and the method returns null.
 */
package weaver.monitor.rule.common.util;

import cn.hutool.http.HttpUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.model.BaseException;
import weaver.monitor.rule.common.connect.HttpClient;

public final class RemoteHttpUtils {


	public static String remoteGetHttp(String url,MachineInfo machineInfo){
		//本地可以通过URL接口直接访问的
		if(MachineInfoManager.getInstance().isMasterMonitor(machineInfo.getId())) {
			return HttpUtil.get(url, 5000);
		}
		Map<String, Object> paramMap = new HashMap<>();
		paramMap.put("url", url);
		// Asks the remote agent to perform the GET; both numeric arguments are 60000. The reply is
		// read as JSON with a numeric status, where 1 means data holds the body.
		String response = HttpClient.doPostSecurity("getHttp", "e-monitor-robot-server", machineInfo.getIp(), paramMap, 60*1000,60*1000);
		if (StringUtils.isNotEmpty(response)) {
			JSONObject result=JSON.parseObject(response);
			Integer status=(Integer) result.get("status");
			if(status==1) {
				return (String) result.get("data");
			}
			// A status other than 1 prints an agent error and yields null, as does an empty reply
			// below, so callers must handle null.
			new BaseException("500", machineInfo.getIp()+"代理异常").printStackTrace();
			return null;
		} else {
			new BaseException("500", machineInfo.getIp()+"代理失联").printStackTrace();
			return null;
		}
	}
	public static Map<String,String> remoteBatchGetHttp(List<String> urls,MachineInfo machineInfo){
		Map<String,String> rs=new HashMap<>();
		//本地可以通过URL接口直接访问的
		if(MachineInfoManager.getInstance().isMasterMonitor(machineInfo.getId())) {
			// Requests run one after another; a repeated URL is fetched again and its later result
			// replaces the earlier entry.
			for(String url:urls){
				rs.put(url,HttpUtil.get(url, 5000));
			}
			return rs;
		}
		Map<String, Object> paramMap = new HashMap<>();
		paramMap.put("urls", urls);
		String response = HttpClient.doPostSecurity("batchGetHttp", "e-monitor-robot-server", machineInfo.getIp(), paramMap, 60 * 1000,60*1000);
		if (StringUtils.isNotEmpty(response)) {
			JSONObject result=JSON.parseObject(response);
			Integer status=(Integer) result.get("status");
			if(status==1) {
				// The agent's data object is returned as the map, cast without checking that its
				// values are strings.
				return (Map<String,String>) result.get("data");
			}
			new BaseException("500", machineInfo.getIp()+"代理异常").printStackTrace();
			return null;
		} else {
			new BaseException("500", machineInfo.getIp()+"代理失联").printStackTrace();
			return null;
		}
	}

	/**
	 * Throws even when invoked by reflection, so no instance can be created.
	 */
	private RemoteHttpUtils() {
		// 私有构造函数
		throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
	}
}
