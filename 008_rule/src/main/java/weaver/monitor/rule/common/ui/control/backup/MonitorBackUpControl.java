/*
 * Routes backup-related POST operations to the MonitorBackUpService singleton by matching the
 * operation name, and wraps each service result with HttpResponse.createInstance. Only
 * setOtherMachineBackup reads single fields from the parsed body, while saveBackupSettings passes
 * the whole map on. An unmatched operation name returns null.
 */
package weaver.monitor.rule.common.ui.control.backup;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import weaver.monitor.model.HttpResponse;
import weaver.monitor.rule.common.ui.BaseControl;
import weaver.monitor.rule.common.ui.services.backup.MonitorBackUpService;

public class MonitorBackUpControl extends BaseControl {

	private MonitorBackUpService monitorBackUpService = MonitorBackUpService.getInstance();

	@Override
	public Object doPost(String operation, HttpServletRequest request, HttpServletResponse response, Map<String, Object> requestBody) {
		// 校验(只读) 备份配置是否正常
		if ("checkBackupSetting.json".equals(operation)) {
			return HttpResponse.createInstance(monitorBackUpService.checkBackupSetting());
		}
		else if ("getMachineList.json".equals(operation)) {
			return HttpResponse.createInstance(monitorBackUpService.getMachineList());
		}
		else if ("setOtherMachineBackup.json".equals(operation)) {
			String machineId = (String) requestBody.get("id");
			Boolean auto = (Boolean) requestBody.get("auto");
			// afterTimeCheck may arrive as a number or as text, so it is rendered with
			// String.valueOf and then parsed; 300 and "300" both become 300L. A missing key stays
			// null, and non-numeric text makes parseLong throw NumberFormatException.
			Long afterTimeCheck = requestBody.get("afterTimeCheck") == null ? null : Long.parseLong(String.valueOf(requestBody.get("afterTimeCheck")));
			return HttpResponse.createInstance(monitorBackUpService.setOtherMachineBackup(machineId, auto, afterTimeCheck));
		}
		else if ("getBackupSettings.json".equals(operation)) {
			return HttpResponse.createInstance(monitorBackUpService.getBackupSettings());
		}
		else if ("saveBackupSettings.json".equals(operation)) {
			return HttpResponse.createInstance(monitorBackUpService.saveBackupSettings(requestBody));
		}

		return null;
	}

}
