/*
 * Holds a scan rule's name, mode and adapter, and gives regex helpers that either test a string or
 * pull a value out of it. parseParams finds a parameter's value in a token list, taken either
 * inline after "=" or from the next token. It then filters that value through matchingToString.
 */
package weaver.monitor.rule.common.base.scan.manager;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public class ScanRuler {
    public static final String  SCAN_RULE_NAME = "scanRuleName";
    public static final String  SCAN_RULE_TYPE = "scanRuleType";
    public static final String  SCAN_MODE = "scanMode";
    public static final String  SCAN_ADAPTER = "scanAdapter";
    /**
     * Matches a run of one or more whitespace characters, suited to String.split.
     */
    public static final String DELIMITER = "\\s+";
    public String scanRuleName;
    public ScanMode scanMode;
    public ScanAdapter scanAdapter;


    /**
     * A blank pattern accepts any input; otherwise the whole string must match, not just a part of
     * it.
     */
    protected boolean matching(String toBeMatched, String verifyRegular){
        if(StringUtils.isBlank(verifyRegular)){
            return true;
        }
        Pattern p = Pattern.compile(verifyRegular);
        Matcher m = p.matcher(toBeMatched);
        return m.matches();
    }

    protected String matchingToString(String toBeMatched, String verifyRegular){

        if(StringUtils.isBlank(verifyRegular)){
            return toBeMatched;
        }
        // The marker is cut out of the pattern, and the text after its comma is appended to the
        // end of the input. For example, pattern "\d+<prefix,ms>" on input "12" becomes pattern
        // "\d+" on input "12ms".
        if(verifyRegular.contains("<prefix,")){
            String replaceString = verifyRegular.substring(verifyRegular.indexOf("<prefix,"));
            replaceString = replaceString.substring(0,replaceString.indexOf(">")+1);
            verifyRegular = verifyRegular.replace(replaceString,"");
            String[] replaceStrings = replaceString.replace("<","").replace(">","").split(",");
            toBeMatched = toBeMatched.concat(replaceStrings[1]);
        }
        if(verifyRegular.contains("<concat,")){
            String replaceString = verifyRegular.substring(verifyRegular.indexOf("<concat,"));
            replaceString = replaceString.substring(0,replaceString.indexOf(">")+1);
            verifyRegular = verifyRegular.replace(replaceString,"");
            String[] replaceStrings = replaceString.replace("<","").replace(">","").split(",");
            toBeMatched = toBeMatched.concat(replaceStrings[1]);
        }
        Pattern p = Pattern.compile(verifyRegular);
        Matcher m = p.matcher(toBeMatched);
        // Returns the first matching part of the input, or null when nothing matches.
        if(!m.find()){
            return null;
        }
        toBeMatched = m.group();
        return toBeMatched;
    }

    protected String parseParams(List<String> resultArray,String serverPath,int i,String rs,String serverPathKey,String serverPathRegular){
        if(rs.contains("=")){
            String s = StringUtils.replace(rs, serverPathKey,"").trim().replace("=","").trim();
            serverPath = matchingToString(s, serverPathRegular);
        }else if(serverPathKey!=null&&!"".equals(serverPathKey)){
            if(i!=resultArray.size()-1){
                String s = resultArray.get(i +1);
                serverPath = matchingToString(s, serverPathRegular);
            }
        }else{
            // With no key, the empty string is matched, so a blank regex yields "".
            serverPath = matchingToString("", serverPathRegular);
        }
        return serverPath;
    }
}
