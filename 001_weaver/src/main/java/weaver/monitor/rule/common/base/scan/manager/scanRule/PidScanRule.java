/*
 * Picks the process ID and the wPid out of one tokenized result by position, and optionally checks
 * each against a regular expression. Instances come only from getPidScanRule, because the
 * constructor is private. scanMode and scanAdapter are stored in fields inherited from ScanRuler
 * and handed back by the getters. scanRuleMethod takes the token list as its first argument and
 * returns a two-element list: the pid slot first, then the wPid slot, with FAIL_PID in any slot
 * whose value fails its pattern or is not configured.
 */
package weaver.monitor.rule.common.base.scan.manager.scanRule;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import weaver.monitor.rule.common.base.scan.exception.ScanRuleException;
import weaver.monitor.rule.common.base.scan.manager.ScanAdapter;
import weaver.monitor.rule.common.base.scan.manager.ScanMode;
import weaver.monitor.rule.common.base.scan.manager.ScanRuleGui;
import weaver.monitor.rule.common.base.scan.manager.ScanRuler;

/**
 * 获取PID和wPid
 */
public class PidScanRule extends ScanRuler implements ScanRuleGui {
    private static Logger logger = LogManager.getLogger(PidScanRule.class);
    /**
     * 规则名称
     */
    public static final String PID_SCAN_RULE = "pidScanRule";

    /**
     * Each of these constants equals the name of the matching field below.
     */
    public static final String PID_INDEX_IN_RESULT = "pidIndexInResult";
    public static final String WPID_INDEX_IN_RESULT = "wPidIndexInResult";
    public static final String PID_VERIFY_REGULAR = "pidVerifyRegular";
    public static final String WPID_VERIFY_REGULAR = "wPidVerifyRegular";

    /**
     * Put in the result list in place of a pid or wPid that fails its pattern, and in the wPid
     * slot when no wPid index is configured.
     */
    public static final String FAIL_PID = "99999";


    /**
     * 步骤名称
     */
    private String scanRuleName;
    /**
     * PID index
     */
    private Integer pidIndexInResult;
    /**
     * wPidIndex
     */
    private Integer wPidIndexInResult;
    /**
     * PID校验规则
     */
    private String pidVerifyRegular;
    /**
     * wPid校验规则
     */
    private String wPidVerifyRegular;

    /**
     * The index arguments are primitive ints boxed into Integer fields, so wPidIndexInResult is
     * never null when built this way, and -1 is how "no wPid column" is expressed.
     */
    private PidScanRule(String pidScanRuleName, ScanMode scanMode, ScanAdapter scanAdapter, int pidIndexInResult, int wPidIndexInResult, String pidVerifyRegular, String wPidVerifyRegular) {
        this.scanRuleName = pidScanRuleName;
        this.scanMode = scanMode;
        this.scanAdapter = scanAdapter;
        this.pidIndexInResult = pidIndexInResult;
        this.wPidIndexInResult = wPidIndexInResult;
        this.pidVerifyRegular = pidVerifyRegular;
        this.wPidVerifyRegular = wPidVerifyRegular;
    }

    public static PidScanRule getPidScanRule(String pidScanRuleName, ScanMode scanMode, ScanAdapter scanAdapter, int pidIndexInResult, int wPidIndexInResult, String pidVerifyRegular, String wPidVerifyRegular) {
        return new PidScanRule(pidScanRuleName, scanMode, scanAdapter, pidIndexInResult,
                wPidIndexInResult, pidVerifyRegular, wPidVerifyRegular);
    }


    @Override
    public Object scanRuleMethod(Object... params) throws ScanRuleException {
        // Unchecked cast: the first argument must be a List of strings, otherwise a
        // ClassCastException is thrown; calling with no arguments throws
        // ArrayIndexOutOfBoundsException.
        List<String> resultArray = (List<String>) params[0];
        List<String> pids = new ArrayList<>();
        if (StringUtils.isBlank(pidVerifyRegular)) {
            // An index outside the list throws IndexOutOfBoundsException, which propagates as it
            // is rather than as ScanRuleException.
            pids.add(resultArray.get(pidIndexInResult));
        } else {
            // Example: tokens ["root", "1234"], index 1 and pattern "\\d+" give "1234"; if the
            // token were "abc", FAIL_PID is added instead.
            pids.add(matching(resultArray.get(pidIndexInResult), pidVerifyRegular) ? resultArray.get(pidIndexInResult) : FAIL_PID);
        }
        // Whatever happens below, exactly one wPid entry is added, so callers can always read
        // position 1.
        if (wPidIndexInResult != null && wPidIndexInResult != -1) {
            if (StringUtils.isBlank(wPidVerifyRegular)) {
                pids.add(resultArray.get(wPidIndexInResult));
            } else {
                pids.add(matching(resultArray.get(wPidIndexInResult), wPidVerifyRegular) ? resultArray.get(wPidIndexInResult) : FAIL_PID);
            }
        } else {
            /*没有配置wPid index*/
            pids.add(FAIL_PID);
        }
        return pids;
    }

    @Override
    public ScanMode getScanMode() {
        return scanMode;
    }

    @Override
    public ScanAdapter getScanAdapter() {
        return scanAdapter;
    }

    @Override
    public String getScanRuleName() {
        return null;
    }

}
