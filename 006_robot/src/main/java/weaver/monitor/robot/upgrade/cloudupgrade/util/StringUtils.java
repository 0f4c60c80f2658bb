/*
 * Adds regex helpers to the commons-lang3 StringUtils, so callers get both through one class.
 * Every helper compiles its pattern on each call with CANON_EQ, except getMatchList with
 * caseInsensitiv set, which uses CASE_INSENSITIVE alone. Matching uses find(), so a pattern may
 * match any part of the text rather than the whole string.
 */
package weaver.monitor.robot.upgrade.cloudupgrade.util;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringUtils extends org.apache.commons.lang3.StringUtils {


    /**
     * 判断String中是否含有匹配的字符串
     * @param str 目标字符串
     * @param regex 正则字符串
     * @return 是否匹配
     */
    public static boolean isMatch(String str,String regex){

        // find() looks for a match anywhere in the text, so isMatch("abc123", "\\d+") is true.
        Pattern pa = Pattern.compile(regex, Pattern.CANON_EQ);
        Matcher ma = pa.matcher(str);

        if(ma.find()){
            return true;
        }else{
            return false;
        }
    }

    /**
     * 返回字符串中目标字符
     * @param str
     * @param regex
     * @param groupsId
     * @return
     */
    public static String getMatch(String str,String regex,int groupsId ){

        // Only the first match is used, and null is returned when nothing matches. A groupsId
        // above the pattern's group count makes Matcher.group throw IndexOutOfBoundsException.
        Pattern pa = Pattern.compile(regex, Pattern.CANON_EQ);
        String result = null;
        Matcher ma = pa.matcher(str);

        if(ma.find()){
            result = ma.group(groupsId);
        }
        return result;
    }

    public static List<String> getMatchList(String str,String regex,int groupsId,boolean caseInsensitiv ){

        // The case-insensitive flag replaces CANON_EQ rather than combining with it. Groups that
        // take no part in a match add null entries to the list.
        Pattern pa = ((caseInsensitiv ) ?Pattern.compile(regex, Pattern.CASE_INSENSITIVE) :Pattern.compile(regex, Pattern.CANON_EQ));
        String result = null;
        Matcher ma = pa.matcher(str);
        List<String> resultList = new ArrayList<String>();
        while(ma.find()){
            resultList.add(ma.group(groupsId));
        }
        return resultList;
    }
    /**
     * Returns null when there is no match. Otherwise the result follows the order of groupIdArr,
     * so "(a)(b)" on "ab" with {2,1} gives ["b","a"].
     */
    public static String[] getMatch(String str,String regex,int[]  groupIdArr ){

        Pattern pa = Pattern.compile(regex, Pattern.CANON_EQ);
        int len = groupIdArr.length;
        String[] resultArr =new String[len];
        Matcher ma = pa.matcher(str);

        if(ma.find()){
            int counter = 0 ;
            for(int groupsId : groupIdArr){
                resultArr[counter] = ma .group(groupsId);
                counter ++;
            }
        }else{
            return null ;
        }
        return  resultArr;
    }

    /**
     * 获取匹配内容
     * @param str 文本
     * @param regex 正则表达式
     * @return Matcher
     */
    public static Matcher getMatcher(String str,String regex){

        // The matcher is returned before any search, so the caller must call find() or matches()
        // before reading groups.
        Pattern pa = Pattern.compile(regex, Pattern.CANON_EQ);
        Matcher ma = pa.matcher(str);

        return ma;
    }

    /**
     * 获得匹配规则group的内容
     * @param str  目标文本
     * @param regex
     * @param groupsId Regex中第几个分组(如果有多组)
     * @return
     */
    public static List<String> getMatchList(String Str,String regex,int groupsId){

        List <String> resultList = new ArrayList<String>();
        Pattern pa = Pattern.compile(regex, Pattern.CANON_EQ);
        Matcher ma = pa.matcher(Str);
        while(ma.find()){
            resultList.add(ma.group(groupsId));
        }
        return resultList;
    }

    /**
     * 获得匹配字符串的Start
     */
    public static int getMatchStart(String str,String regex){

        // Returns 0 both when nothing matches and when the match starts at index 0.
        // getMatchStart("ab12", "\\d") returns 2.
        Pattern pa = Pattern.compile(regex, Pattern.CANON_EQ);
        Matcher ma = pa.matcher(str);
        int index = 0 ;
        if(ma.find()){
            index = ma.start();
        }
        return index;
    }

    /**
     * 转化中文括号为英文
     * @param v
     * @return
     */
    public static String replaceChineseSymbols(String v){
        // A full-width "（" is replaced only when V or v follows it, and a full-width "）" only at
        // the very end, so "版本（V1.0）" becomes "版本(V1.0)". Exceptions, such as a null v, are
        // swallowed and the input is returned unchanged.
        try {
            v = v.replace("（V","(V");
            v = v.replace("（v","(v");
            if(v.endsWith("）")){
                v=  v.substring(0,v.length()-1);
                v =v+ ")";
            }
        }catch (Exception ex){
        }

        return v;
    }

    public static boolean isContainChinese(String str)
    {
        // Covers only the basic CJK ideograph range, so full-width punctuation such as "（" alone
        // does not count as Chinese.
        Pattern p = Pattern.compile("[\u4E00-\u9FA5]");
        Matcher m = p.matcher(str);
        if (m.find())
        {
            return true;
        } else
        {
            return false;
        }
    }

    /**
     * 去除空格
     * @param fullPath
     * @return
     */
    public static String removeSpace(String fullPath){

        if(fullPath == null){
            return "";
        }
        // Only the literal "&nbsp;" entity is removed, then leading and trailing whitespace is
        // trimmed.
        return fullPath.replace("&nbsp;","").trim();
    }
}
