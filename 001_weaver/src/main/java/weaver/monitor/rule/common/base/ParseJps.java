/*
 * Sorts the host's running Java processes into product roles and records the matching PIDs in
 * MonitorConfig. parseAllPid chooses the rule set for the given server type and passes the scanned
 * command lines to parseServer. parseServer tests each line with decide, which applies the
 * "Agreed" (must contain) and "Ban" (must not contain) argument lists of each product. The
 * interface's per-product parse methods return null here, so results are only available through
 * MonitorConfig.
 */
package weaver.monitor.rule.common.base;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.core.MonitorConfig;

public class ParseJps extends ParseServer implements ParseResult {


    @Override
    public void parseAllPid(int serverType) {
        // Server types 1 to 5 select the Resin, Tomcat, WebLogic, TongWeb and Apusic rules; any
        // other value does nothing. Every case passes parseType 1.
        String getAllJavaCmd = RuntimeUtil.getScanJavaCmdInfo();
        switch (serverType) {
            case 1:
                parseServer(getAllJavaCmd, getParseResinRule(), 1);
                break;
            case 2:
                parseServer(getAllJavaCmd, getParseTomcatRule(), 1);
                break;
            case 3:
                parseServer(getAllJavaCmd, getParseWebLogicRule(), 1);
                break;
            case 4:
                parseServer(getAllJavaCmd, getParseTongWebRule(), 1);
                break;
            case 5:
                parseServer(getAllJavaCmd, getParseApusicRule(), 1);
                break;
        }

    }

    private void parseServer(String getAllJavaCmd, Properties parseResinRule, int parseType) {
        // A missing key gives the text "null" by string concatenation, so the list becomes
        // ["null"]. An empty value splits into one empty string, which every command line
        // contains.
        List<String> ecAgreedArgs = Arrays.asList((parseResinRule.getProperty("ecAgreedArgs") + "").split(","));
        List<String> ecBanArgs = Arrays.asList((parseResinRule.getProperty("ecBanArgs") + "").split(","));
        List<String> em6AgreedArgs = Arrays.asList((parseResinRule.getProperty("em6AgreedArgs") + "").split(","));
        List<String> m6BanArgs = Arrays.asList((parseResinRule.getProperty("m6BanArgs") + "").split(","));
        List<String> em7AgreedArgs = Arrays.asList((parseResinRule.getProperty("em7AgreedArgs") + "").split(","));
        List<String> em7BanArgs = Arrays.asList((parseResinRule.getProperty("em7BanArgs") + "").split(","));
        List<String> ebAgreedArgs = Arrays.asList((parseResinRule.getProperty("ebAgreedArgs") + "").split(","));
        List<String> ebBanArgs = Arrays.asList((parseResinRule.getProperty("ebBanArgs") + "").split(","));
        List<String> esAgreedArgs = Arrays.asList((parseResinRule.getProperty("esAgreedArgs") + "").split(","));
        List<String> esBanArgs = Arrays.asList((parseResinRule.getProperty("esBanArgs") + "").split(","));


        String em7flag = File.separator + "emp" + File.separator + "appsvr";
        boolean dbstatus = false;
        // Each line is matched in lower case, so rule arguments must be lower case to match. The
        // PID is the text before the first space of the original line; a line with no space
        // throws, and the catch skips it.
        for (final String cmdStr : getAllJavaCmd.split(System.lineSeparator())) {
            try {

                final String cmdStrTmp = cmdStr.toLowerCase();

                String pid = cmdStr.substring(0, cmdStr.indexOf(" "));
                // Categories are tested in order and the first match wins, so a line that fits the
                // ecology rules is never tested against the em6, em7, eb or search rules.
                if (decide(cmdStrTmp, parseResinRule, ecAgreedArgs, ecBanArgs)) {
                    if (parseType == 0) {
                        MonitorConfig.setProperty("ecologyPid", pid);
                        MonitorConfig.setProperty("serverType", "Resin");
                    } else {
                        parseApp(cmdStrTmp);
                    }
                } else if (decide(cmdStrTmp, parseResinRule, em6AgreedArgs, m6BanArgs)) {
                    MonitorConfig.setProperty("em6Pid", pid);
                } else if (decide(cmdStrTmp, parseResinRule, em7AgreedArgs, em7BanArgs)) {
                    MonitorConfig.setProperty("em7Pid", pid);
                } else if (decide(cmdStrTmp, parseResinRule, ebAgreedArgs, ebBanArgs)) {
                    MonitorConfig.setProperty("ebPid", pid);
                } else if (decide(cmdStrTmp, parseResinRule, esAgreedArgs, esBanArgs)) {
                    MonitorConfig.setProperty("searchPid", pid);
                }
            } catch (Exception e) {

            }
        }
    }


    private void parseApp(String cmdStrTmp) {

    }


    /**
     * Returns true only when the line contains every agreed argument and none of the banned ones.
     * For example, agreed ["resin","ecology"] with ban ["em7"] accepts "... resin ... ecology ..."
     * and rejects it once "em7" also appears.
     */
    private boolean decide(String cmdStrTmp, Properties parseResinRule, List<String> agreeargs, List<String> banArgs) {
        boolean isserver = true;
        for (String arg : agreeargs) {
            if (!cmdStrTmp.contains(arg)) {
                isserver = false;
                return isserver;
            }
        }
        for (String arg : banArgs) {
            if (cmdStrTmp.contains(arg)) {
                isserver = false;
                return isserver;
            }
        }
        return isserver;

    }

    @Override
    public String parseEcPid(int serverType) {
        return null;
    }

    @Override
    public String parseEm6Pid(int serverType) {
        return null;
    }

    @Override
    public String parseEm7Pid(int serverType) {
        return null;
    }

    @Override
    public String parseEsPid(int serverType) {
        return null;
    }

    @Override
    public String parseEbPid(int serverType) {
        return null;
    }

    @Override
    public String parseMPid(int serverType) {
        return null;
    }

    @Override
    public String parseMDBPid(int serverType) {
        return null;
    }
}
