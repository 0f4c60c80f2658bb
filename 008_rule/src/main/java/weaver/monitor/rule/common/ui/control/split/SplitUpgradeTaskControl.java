/*
 * Handles upgrade operations handed over by SplitServerControl, of which only
 * "ss_upgrade_updatePackage.json" is recognized and every other name returns null.
 */
package weaver.monitor.rule.common.ui.control.split;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import weaver.monitor.log.Logger;
import weaver.monitor.model.BaseException;
import weaver.monitor.model.HttpResponse;
import weaver.monitor.rule.common.entity.split.SplitServerTaskStep;
import weaver.monitor.rule.common.ui.BaseControl;
import weaver.monitor.rule.common.ui.conf.split.SplitConfigManager;

public class SplitUpgradeTaskControl extends BaseControl {

	private static Logger logger = Logger.getLogger(SplitUpgradeTaskControl.class);

	public Object doPost(String operation, HttpServletRequest request, HttpServletResponse response,
                         Map<String, Object> requestBody, SplitServerTaskStep splitServerTask) throws Exception {
		if ("ss_upgrade_updatePackage.json".equals(operation)) { // 步骤1 升级包上传
			// The package step passes only when the split config property "split-enable" is "1".
			// The default is "0", so when the property is missing a BaseException with code "500"
			// is thrown.
			String flag = SplitConfigManager.getProp("split-enable", "0");
			if (flag.equals("1")) {
				return HttpResponse.createInstance("成功");
			} else {
				throw new BaseException("500", "拆分包校验失败");
			}
		}

		return null;
	}

}
