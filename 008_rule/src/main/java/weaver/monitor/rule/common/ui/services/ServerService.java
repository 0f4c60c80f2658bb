/*
 * Handles two server actions from a request body map, each read by its "serverId" key. Rename goes
 * through MachineInfoManager, while remove only sets enable to 0 on the SERVER_INFO row, leaving
 * the row in place.
 */
package weaver.monitor.rule.common.ui.services;

import java.util.Map;

import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.log.Logger;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.util.SpringContextUtil;

/**
 * 服务器相关
 *
 */
public class ServerService {

	private static final Logger logger =Logger.getLogger(ServerService.class);
	private JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);

	public Object rename(Map<String,Object> requestBody){
		// A non-String value, such as a number, makes this cast throw.
		String serverId = (String) requestBody.get("serverId");
		String serverName = (String) requestBody.get("serverName");
		MachineInfo machineInfo = MachineInfoManager.getInstance().getMachineInfoById(serverId);
		machineInfo.setMachineName(serverName);
		boolean success = MachineInfoManager.getInstance().updateMachine(machineInfo);
		return success;
	}

	public Object remove(Map<String,Object> requestBody){
		String serverId = (String) requestBody.get("serverId");
		// This succeeds only when at least one row changed, so an unknown id yields false.
		boolean success = jdbcTemplate.update("update SERVER_INFO set enable =0 where id=?",new Object[]{serverId})>0;
		return success;
	}

}
