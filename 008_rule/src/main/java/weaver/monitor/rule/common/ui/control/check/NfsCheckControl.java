/*
 * Exposes two POST operations for NFS check settings, both backed by the NfsCheckService
 * singleton, and returns their results through the inherited successed helper rather than
 * HttpResponse. Unmatched operations return null.
 */
package weaver.monitor.rule.common.ui.control.check;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import weaver.monitor.rule.common.entity.check.NfsSetting;
import weaver.monitor.rule.common.ui.BaseControl;
import weaver.monitor.rule.common.ui.services.check.NfsCheckService;

public class NfsCheckControl extends BaseControl {

	private NfsCheckService nfsCheckService = NfsCheckService.getInstance();

	@Override
	public Object doPost(String operation, HttpServletRequest request, HttpServletResponse response, Map<String, Object> requestBody) {
		if ("getNfsCheckNeedSetting.json".equals(operation)) {
			return successed(nfsCheckService.getNeedSetting());
		}
		else if ("setNfsIpAndPath.json".equals(operation)) {
			// The body map is serialized to JSON and parsed back so fastjson binds its keys onto
			// the NfsSetting fields.
			return successed(nfsCheckService.setNfsIpAndPath(JSONObject.parseObject(JSONObject.toJSONString(requestBody), NfsSetting.class)));
		}

		return null;
	}

}
