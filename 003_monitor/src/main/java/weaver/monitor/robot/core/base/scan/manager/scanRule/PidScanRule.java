/*
 * Turns one scan's result row, a list of strings, into a two-entry list of ids. The entry at
 * pidIndexInResult comes first and the entry at wPidIndexInResult second. Each entry is kept as it
 * is when its pattern is blank; otherwise it goes through the inherited matching check and is
 * replaced by FAIL_PID when that check fails. Instances come only from the static factory, which
 * stores the mode and adapter in the fields inherited from ScanRuler that the getters return.
 */
package weaver.monitor.robot.core.base.scan.manager.scanRule;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import weaver.monitor.robot.core.base.scan.exception.ScanRuleException;
import weaver.monitor.robot.core.base.scan.manager.ScanAdapter;
import weaver.monitor.robot.core.base.scan.manager.ScanMode;
import weaver.monitor.robot.core.base.scan.manager.ScanRuleGui;
import weaver.monitor.robot.core.base.scan.manager.ScanRuler;

public class PidScanRule extends ScanRuler implements ScanRuleGui{
	
	private static Logger logger = LogManager.getLogger(PidScanRule.class);	

	public static final String PID_SCAN_RULE = "pidScanRule";
	
	public static final String PID_INDEX_IN_RESULT = "pidIndexInResult";
	public static final String WPID_INDEX_IN_RESULT = "wPidIndexInResult";
	
	public static final String PID_VERIFY_REGULAR = "pidVerifyRegular";
	public static final String WPID_VERIFY_REGULAR = "wPidVerifyRegular";
	
	/**
	 * Marker string put in place of an id that is not read or that fails its pattern check.
	 */
	public static final String FAIL_PID = "99999";
	
	private String scanRuleName;
	private Integer pidIndexInResult;
	private Integer wPidIndexInResult;
	private String pidVerifyRegular;
	private String wPidVerifyRegular;
	
	/**
	 * Private, so getPidScanRule is the only way to build one; the int indexes are boxed into the
	 * Integer fields.
	 */
	private PidScanRule(String pidScanRuleName, ScanMode scanMode,ScanAdapter scanAdapter,int pidIndexInResult, int wPidIndexInResult, String pidVerifyRegular, String wPidVerifyRegular){
		
		this.scanRuleName = pidScanRuleName;
		this.scanMode = scanMode;
		this.scanAdapter = scanAdapter;
		this.pidIndexInResult = pidIndexInResult;
		this.wPidIndexInResult = wPidIndexInResult;
		this.pidVerifyRegular = pidVerifyRegular;
		this.wPidVerifyRegular = wPidVerifyRegular;
		
	}
	
	public static PidScanRule getPidScanRule(String pidScanRuleName, ScanMode scanMode,ScanAdapter scanAdapter,int pidIndexInResult, int wPidIndexInResult, String pidVerifyRegular, String wPidVerifyRegular){
		
		return new PidScanRule(pidScanRuleName, scanMode,scanAdapter,pidIndexInResult, wPidIndexInResult,pidVerifyRegular,wPidVerifyRegular);
		
	}

	@Override
	public Object scanRuleMethod(Object... params) throws ScanRuleException {
		// params[0] must be a List<String>; an index past its end makes get throw
		// IndexOutOfBoundsException.
		List<String> resultArray  = (List<String>)params[0];
		List<String> pids = new ArrayList<String>();
		
		if(StringUtils.isBlank(pidVerifyRegular)){
			pids.add(resultArray.get(pidIndexInResult));
		}else {
			pids.add(matching(resultArray.get(pidIndexInResult), pidVerifyRegular) ? resultArray.get(pidIndexInResult) : FAIL_PID);
		}
		
		// A value of -1 means the second id is not read at all. Example: row
		// ["root","1234","java"] with pid index 1, a blank pattern and second index -1 gives
		// ["1234","99999"].
		if(wPidIndexInResult == null || wPidIndexInResult.intValue() == -1){
			pids.add(FAIL_PID);
		}else {
			if(StringUtils.isBlank(wPidVerifyRegular)){
				pids.add(resultArray.get(wPidIndexInResult));
			}else {
				pids.add(matching(resultArray.get(wPidIndexInResult), wPidVerifyRegular) ? resultArray.get(wPidIndexInResult) : FAIL_PID);
			}
		}
		
		return pids;
	}

	@Override
	public ScanMode getScanMode() {
		return this.scanMode;
	}

	@Override
	public ScanAdapter getScanAdapter() {
		return this.scanAdapter;
	}
	
	@Override
	public String getScanRuleName() {
		return this.scanRuleName;
	}
	
}
