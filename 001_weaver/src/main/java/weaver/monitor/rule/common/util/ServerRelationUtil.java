/*
 * Looks up and groups the ServerRelation records held in the shared InstallConstant.SERVER_LIST
 * and SERVER_MAP. Each grouping method resolves server names through SERVER_MAP, skips names with
 * no entry, and builds one list per module name. The Comm variants also gather chosen relations
 * under the key 公共基础模块. When that key is present, they return it first in a LinkedHashMap.
 */
package weaver.monitor.rule.common.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import weaver.monitor.rule.common.constant.InstallConstant;
import weaver.monitor.rule.common.entity.ServerRelation;

public class ServerRelationUtil {

	private ServerRelationUtil() {

	}


	/**
	 * Linear scan that returns the first relation whose getDataId() contains dataId, or null when
	 * none does.
	 */
	public static ServerRelation getInfoBydataId(String dataId) {
		List<ServerRelation> serverRelations = InstallConstant.SERVER_LIST;
		int len = serverRelations.size();
		for (int i = 0; i < len; i++) {
			ServerRelation serverRelation = serverRelations.get(i);
			if (serverRelation.getDataId().contains(dataId)) {
				return serverRelation;
			}
		}
		return null;
	}

	/**
	 * 按模块信息封装
	 */
	public static Map<String, List<ServerRelation>> transferModual(List<String> serverNames) {
		// A HashMap, so module order in the result is unspecified. A name listed twice adds its
		// relation twice.
		Map<String, List<ServerRelation>> serversWithModule = new HashMap<>();

		int len =serverNames.size();
		for (int i = 0; i <len; i++) {
			String serverName = serverNames.get(i);
			ServerRelation serverRelation = InstallConstant.SERVER_MAP.get(serverName);
			if (null == serverRelation) {
				continue;
			}
			String moduleName = serverRelation.getModuleName();

			if (serversWithModule.containsKey(moduleName)) {
				serversWithModule.get(moduleName).add(serverRelation);
			}
			if (!serversWithModule.containsKey(moduleName)) {
				List<ServerRelation> serverList = new ArrayList<>();
				serverList.add(serverRelation);
				serversWithModule.put(moduleName, serverList);
			}

		}
		return serversWithModule;
	}


	public static Map<String, List<ServerRelation>> transferModualComm(List<String> serverNames) {
		Map<String, List<ServerRelation>> serversWithModule = new HashMap<>();

		int len =serverNames.size();
		for (int i = 0; i <len; i++) {
			String serverName = serverNames.get(i);
			ServerRelation serverRelation = InstallConstant.SERVER_MAP.get(serverName);
			if (null != serverRelation) {
			String moduleName = serverRelation.getModuleName();

			// isNeed 的服务归入公共基础模块
			if (serverRelation.isNeed()) {
				// Each relation is judged alone here, so one module's relations can be split
				// between its own key and the common key.
				moduleName = "公共基础模块";
			}

			if (serversWithModule.containsKey(moduleName)) {
				serversWithModule.get(moduleName).add(serverRelation);
			}
			if (!serversWithModule.containsKey(moduleName)) {
				List<ServerRelation> serverList = new ArrayList<>();
				serverList.add(serverRelation);
				serversWithModule.put(moduleName, serverList);
			}
			}
		}

		// The remove is followed at once by break, so the loop never advances after changing the
		// map. The other modules follow in HashMap order.
		Map<String, List<ServerRelation>> orderedServersWithModule = new LinkedHashMap<>();

		for (Map.Entry<String, List<ServerRelation>> entry : serversWithModule.entrySet()) {
			String modualName = entry.getKey();
			if ("公共基础模块".equals(modualName)) {
				orderedServersWithModule.put(modualName, entry.getValue());
				serversWithModule.remove(modualName);
				break;
			}
		}
		orderedServersWithModule.putAll(serversWithModule);
		return orderedServersWithModule;
	}


	public static Map<String, List<ServerRelation>> transferModualComm_bak(List<String> serverNames) {
		Map<String, List<ServerRelation>> serversWithModule = new HashMap<>();

		int len =serverNames.size();
		for (int i = 0; i <len; i++) {
			String serverName = serverNames.get(i);
			ServerRelation serverRelation = InstallConstant.SERVER_MAP.get(serverName);
			if (null != serverRelation) {
			String moduleName = serverRelation.getModuleName();

			if (serversWithModule.containsKey(moduleName)) {
				serversWithModule.get(moduleName).add(serverRelation);
			}
			if (!serversWithModule.containsKey(moduleName)) {
				List<ServerRelation> serverList = new ArrayList<>();
				serverList.add(serverRelation);
				serversWithModule.put(moduleName, serverList);
			}
			}
		}

		Map<String, List<ServerRelation>> serversWithModuleFinal = new HashMap<>();

		for (Map.Entry<String, List<ServerRelation>> entry : serversWithModule.entrySet()) {
			String modualName = entry.getKey();
			List<ServerRelation> list = entry.getValue();

			// 模块内服务全部 isNeed 时归入公共基础模块
			if (hasNeed(list) ) {
				if (serversWithModuleFinal.containsKey("公共基础模块")) {
					List<ServerRelation> commonModuleServers = serversWithModuleFinal.get("公共基础模块");
					// The first qualifying module's list becomes the common list object, and later
					// qualifying lists are appended into that same object.
					commonModuleServers.addAll(list);
					serversWithModuleFinal.put("公共基础模块", commonModuleServers);
				}
				if (!serversWithModuleFinal.containsKey("公共基础模块")) {
					serversWithModuleFinal.put("公共基础模块", list);
				}
			} else {
				serversWithModuleFinal.put(modualName, list);
			}
		}

		Map<String, List<ServerRelation>> orderedServersWithModule = new LinkedHashMap<>();

		for (Map.Entry<String, List<ServerRelation>> entry : serversWithModuleFinal.entrySet()) {
			String modualName = entry.getKey();
			if ("公共基础模块".equals(modualName)) {
				orderedServersWithModule.put(modualName, entry.getValue());
				serversWithModuleFinal.remove(modualName);
				break;
			}
		}
		orderedServersWithModule.putAll(serversWithModuleFinal);
		return orderedServersWithModule;
	}

	/**
	 * Returns true for an empty list, so an empty module would count as common. Once a false is
	 * seen, && stops calling isNeed on the remaining entries.
	 */
	private static boolean hasNeed(List<ServerRelation> list) {
		boolean success = true;
		for (ServerRelation serverRelation : list) {
			success = success && serverRelation.isNeed();
		}

		return success;
	}

}
