/*
 * Regex helpers layered on commons-lang3 StringUtils, so callers reach both sets of methods
 * through one class, plus small cleanups for version strings and HTML spaces. Each regex method
 * compiles its pattern on every call with CANON_EQ, except the case-insensitive branch of the
 * four-argument getMatchList.
 */
package weaver.monitor.cloudupgrade.util;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringUtils extends org.apache.commons.lang3.StringUtils{
	
	public static boolean isMatch(String str, String regex){
		Pattern pa = Pattern.compile(regex,Pattern.CANON_EQ);
		Matcher ma = pa.matcher(str);
		if (ma.find()) {
			return true;
		}
		return false;
	}

	/**
	 * Returns the chosen group of the first match only, or null when nothing matches. A group
	 * number above the pattern's group count throws IndexOutOfBoundsException.
	 */
	public static String getMatch(String str, String regex, int groupsId){
		Pattern pa = Pattern.compile(regex,Pattern.CANON_EQ);
		String result = null;
		Matcher ma = pa.matcher(str);
		if (ma.find()) {
			result = ma.group(groupsId);
			return result;
		}
		return result;
	}
	public static List<String> getMatchList(String str, String regex, int groupsId,boolean caseInsensitiv){
		// The case-insensitive branch drops CANON_EQ.
		Pattern pa = caseInsensitiv ? Pattern.compile(regex,Pattern.CASE_INSENSITIVE) : Pattern.compile(regex,Pattern.CANON_EQ);
		String result = null;
		Matcher ma = pa.matcher(str);
		List<String> resultList = new ArrayList<>();
		while (ma.find()) {
			resultList.add(ma.group(groupsId));
		}
		return resultList;
	}
	/**
	 * Fills the result in the order of groupIdArr, so {2,1} yields group 2 then group 1. No match
	 * gives null instead of an array.
	 */
	public static String[] getMatch(String str, String regex, int[] groupIdArr) {
		Pattern pa = Pattern.compile(regex,Pattern.CANON_EQ);
		int len = groupIdArr.length;
		String[] resultArr = new String[len];
		Matcher ma = pa.matcher(str);
		if (ma.find()) {
			int counter = 0;
			for (int groupsId : groupIdArr) {
				resultArr[counter] = ma.group(groupsId);
				counter++;
			}
			return resultArr;
		}
		return null;
	}
	public static Matcher getMatcher(String str, String regex){
		Pattern pa = Pattern.compile(regex,Pattern.CANON_EQ);
		return pa.matcher(str);
	}
	
	public static List<String> getMatchList(String Str,String regex,int groupsId) {
		List<String> resultList=new ArrayList<String>();
		Pattern pa = Pattern.compile(regex,Pattern.CANON_EQ);
		Matcher ma = pa.matcher(Str);
		while (ma.find()){
			resultList.add(ma.group(groupsId));
		}
		return resultList;
	}
	
	public static int getMatchStart(String str, String regex) {
		Pattern pa = Pattern.compile(regex, Pattern.CANON_EQ);
		Matcher ma = pa.matcher(str);
		// Starting at 0 means a match at the first character and no match both return 0.
		int index = 0;
		if (ma.find()) {
			index = ma.start();
		}
		return index;
	}
	/**
	 * 中文一些特殊符号替换为英文
	 * @param v
	 * @return
	 */
	public static String replaceChineseSymbols(String v) {
		// A null input makes replace throw, which is caught, so null is returned unchanged. For
		// example "包（V1.2）" becomes "包(V1.2)"; only a closing bracket at the very end is
		// converted.
		String result = v;
		try {
			result = result.replace("（V", "(V");
			result = result.replace("（v", "(v");

			if(result.endsWith("）")) {
				result = result.substring(0, result.length()-1);
				result += ")";
			}
			return result;
		} catch (Exception ex) {

		}
		return result;
	}
	
	public static boolean isContainChinese(String str) {
		  // True when at least one character falls in U+4E00 to U+9FA5.
		  Pattern p = Pattern.compile("[\u4E00-\u9FA5]");
		  Matcher m = p.matcher(str);
		  if (m.find()) {
		   return true;
		  }
		  return false;
	}
	
	/**
	  * 去除字符串中的&nbsp;及首尾空白
	  *
	  * @param fullPath
	  * @return
	  */
	 public static String removeSpace(String fullPath) {
	  if (fullPath == null)
	   return "";
	  return fullPath.replace("&nbsp;", "").trim();
	 }

}
