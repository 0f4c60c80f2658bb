/*
 * Runs health-check rules through RuleRecorder for each id in the request body: examine reports
 * findings, repair applies fixes and rollback undoes them, each returning one result per id in
 * request order. Examine and repair results go through MutiLanguage, which replaces known phrases
 * in their descriptions with text in the requested language when lname is not "cn". Repair and
 * rollback wrap any Throwable in HttpInternalServerErrorException, while examine lets exceptions
 * pass through.
 */
package weaver.monitor.rule.common.ui.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import weaver.monitor.core.RuleRecorder;
import weaver.monitor.exception.HttpInternalServerErrorException;
import weaver.monitor.model.HttpResponse;
import weaver.monitor.rule.ExamineResult;
import weaver.monitor.rule.RepairResult;
import weaver.monitor.rule.common.ui.BaseControl;
import weaver.monitor.rule.common.ui.language.MutiLanguage;

public class ExamineContril extends BaseControl{

	private final static RuleRecorder ruleRecorder=RuleRecorder.getInstance();
	private final static MutiLanguage mutiLanguage=MutiLanguage.getInstance();

	@Override
	public Object doPost(String operation, HttpServletRequest request, HttpServletResponse response,
			Map<String, Object> requestBody) {
		if ("examine.json".equals(operation)) {
			List<String> ids = (List<String>) requestBody.get("ids");
			// lname must be present; it is lowercased so that "CN" also counts as "cn".
			String lname=((String) requestBody.get("lname")).toLowerCase();
			List<ExamineResult> examineResults = new ArrayList<>();
			for(String id:ids){
				ExamineResult examineResult= ruleRecorder.processExamine(id,null);
				mutiExamineResult(examineResult,lname,id);
				examineResults.add(examineResult);
			}
			return HttpResponse.createInstance(examineResults);
		}else if("repair.json".equals(operation)){
			try{
				List<String> ids = (List<String>) requestBody.get("ids");
				List<RepairResult> repairResults = new ArrayList<>();
				for(String id:ids){
					String lname = (String) requestBody.get("lname");
					RepairResult repairResult = ruleRecorder.processRepair(id,null);
					mutiRepairResult(repairResult,lname,id);
					repairResults.add(repairResult);
				}
				return HttpResponse.createInstance(repairResults);
			}catch (Throwable t){
				throw new HttpInternalServerErrorException("体检规则修复异常",t);
			}
		}else if("rollback.json".equals(operation)){
			try{
				List<String> ids = (List<String>) requestBody.get("ids");
				List<RepairResult> repairResults = new ArrayList<>();
				for(String id:ids){
					// Rollback results are returned without translation.
					repairResults.add(ruleRecorder.processRollback(id,null));
				}
				return HttpResponse.createInstance(repairResults);
			}catch (Throwable t){
				throw new HttpInternalServerErrorException("体检规则回滚异常",t);
			}
		}
		return null;
	}

	/**
	 * Only warning results are rewritten. Each key of the rule's phrase map that appears in the
	 * description is replaced everywhere by MutiLanguage.get(lname, code). The description is read
	 * again on each pass, so replacements build up; with a map of K to 3, "K failed" becomes the
	 * lname text for 3 followed by " failed".
	 */
	private void mutiExamineResult(ExamineResult examineResult,String lname,String id){
		if(examineResult.isWarning() && !"cn".equals(lname)){
			Map<String,Integer> examineMap = mutiLanguage.getExamineMap(id);
			if(examineMap != null && !examineMap.isEmpty()){
				for(String key :examineMap.keySet()){
					String description = examineResult.getDescription();
					int index = description.indexOf(key);
					if(index > -1){
						int value = examineMap.get(key);
						examineResult.setDescription(description.replace(key,mutiLanguage.get(lname,value)));
					}
				}
			}
		}
	}

	/**
	 * Same phrase replacement as for examine, applied to the repair description whatever the state
	 * of the result.
	 */
	private void mutiRepairResult(RepairResult repairResult,String lname,String id){
		if(!"cn".equals(lname)){
			Map<String,Integer> examineMap = mutiLanguage.getExamineMap(id);
			if(examineMap != null && !examineMap.isEmpty()){
				for(String key :examineMap.keySet()){
					String description = repairResult.getRepairDesc();
					int index = description.indexOf(key);
					if(index > -1){
						int value = examineMap.get(key);
						repairResult.setRepairDesc(description.replace(key,mutiLanguage.get(lname,value)));
					}
				}
			}
		}

	}
}
