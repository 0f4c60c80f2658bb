/*
 * Turns a JSON array text into a list of UpgradeEditDetail objects, copying seven named keys from
 * each element as strings. It returns null rather than an empty list when the text parses to
 * nothing or to an empty array.
 */
package weaver.monitor.robot.upgrade.toolupgrade.toolUtil;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

import weaver.monitor.robot.upgrade.toolupgrade.entity.UpgradeEditDetail;

public class ConversionUtil {

	public static List<UpgradeEditDetail> conversionToList(String jsonMsg) {
		JSONArray array = JSONArray.parseArray(jsonMsg);
		if (null != array && array.size() > 0) {
			List<UpgradeEditDetail> listEditDetails = new ArrayList<UpgradeEditDetail>();

			for (int i = 0; i < array.size(); i++) {
				// Each element must be a JSON object, since the cast fails on a plain value or a
				// nested array.
				JSONObject map = (JSONObject) array.get(i);
				UpgradeEditDetail editDetail = new UpgradeEditDetail();
				// Concatenating with an empty string stores an absent key as the text "null"
				// rather than a null field.
				editDetail.setEdit_type(map.get("edit_type") + "");
				editDetail.setSourceFile(map.get("sourceFile") + "");
				editDetail.setTargetFile(map.get("targetFile") + "");
				editDetail.setKeyName(map.get("keyName") + "");
				editDetail.setValueUpdate(map.get("valueUpdate") + "");
				editDetail.setReplaceTarget(map.get("replaceTarget") + "");
				editDetail.setReplaceContent(map.get("replaceContent") + "");
				listEditDetails.add(editDetail);
			}
			return listEditDetails;
		}
		return null;
	}

}
