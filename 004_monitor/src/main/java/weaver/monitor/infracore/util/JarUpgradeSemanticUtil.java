/*
 * Decides which jars to delete and which to add during an upgrade by running replace rules, read
 * from a JSON file, as JavaScript against the versions of the jars found locally. getExeJars drops
 * duplicate jars, prechecks every rule item with preCheckCondition, then exeMulCondition merges
 * the add and delete sets that exeSingleCondition returns for each item. Conditions compare
 * versions as strings, so exeMulJs first pads every numeric version part to five digits through
 * mulTransferStr and transferStr. Each script runs in an engine from jsEngine, into which jar
 * names, with '-' and '.' turned to '_', are bound as variables holding version strings.
 */
package weaver.monitor.infracore.util;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

import weaver.monitor.infracore.logger.UpgradeLogger;
import weaver.monitor.util.JsonUtil;
import weaver.monitor.upgrade.domain.JarVersionInfo;
import weaver.monitor.upgrade.microup.JarHandler;
import weaver.monitor.upgrade.microup.UpHelper;

public class JarUpgradeSemanticUtil {
	
	/**
	 * Records, for each rule with a condition, whether its jars were found and whether the
	 * condition matched.
	 */
	private static UpgradeLogger upLogger = new UpgradeLogger();
	
	private JarUpgradeSemanticUtil() {
		
	}
	
	/**
	 * 预检查条件是否合法
	 * @param condition
	 * @param sourceJars
	 * @param deleteTargetJars
	 * @return
	 */
	public static JSONObject preCheckCondition(String condition, List<String> sourceJars, Map<String, String> deleteTargetJars) {
		try {
			// With neither a condition nor delete targets there is nothing to check; a condition
			// without source jars fails, since none of its jar variables could be bound.
			if(isEmpty(condition) && (deleteTargetJars == null || deleteTargetJars.isEmpty())) {
				return UpHelper.successed("预检通过！");
			} else if (!isEmpty(condition) && (sourceJars == null || sourceJars.isEmpty())){
				return UpHelper.failed("sourceJar（条件判断需要的Jar）字段中的jar与condition（条件逻辑详情）字段中的jar不一致！");
			}
			
			if (!isEmpty(condition)) {
				for (String singleJar : sourceJars) {
					// Each source jar must occur in the condition text; indexOf is a plain text
					// search, so a name that is also part of a longer jar name in the condition
					// passes too.
					if (condition.indexOf(singleJar) < 0) {
						return UpHelper.failed("sourceJar（条件判断需要的Jar）字段中的jar与condition（条件逻辑详情）字段中的jar不一致！");
					}
				}
			}
			
			Set<Entry<String, String>> entry = deleteTargetJars.entrySet();
			Iterator<Entry<String, String>> iterator = entry.iterator();
			ScriptEngine engine = jsEngine();
			
			if (!isEmpty(condition)) {
				//非空去执行
				for (String singleJar : sourceJars) {
					// Jar names become JS identifiers: 'a-b.jar' becomes 'a_b_jar', both in the
					// condition text and as the name of the bound variable.
					String formatSingleJar = singleJar.replaceAll("-|\\.", "_");
					if (condition.contains(singleJar)) {
						condition = condition.replace(singleJar, formatSingleJar);
					}
					engine.put(formatSingleJar, "0");
				}
				// The condition is run twice, with every variable bound to "0" and then to "999",
				// only to see that it parses and runs; both results are ignored, and any exception
				// lands in the catch and is reported as a syntax error.
				engine.eval(condition);
				
				for (String singleJar : sourceJars) {
					String formatSingleJar = singleJar.replaceAll("-|\\.", "_");
					engine.put(formatSingleJar, "999");
				}
				engine.eval(condition);
			}
			
			if (sourceJars != null && !sourceJars.isEmpty()) {
				while(iterator.hasNext()){//判断每个deleteTarget配置的jar下面是否为js，若是则去校验
	            Entry<String, String> entryItem=iterator.next();    
	            String engineKey = entryItem.getKey();  
	            String engineValue = entryItem.getValue();
	            if(isEmpty(engineValue)) {
	            			continue;
	            }
	           
	            // Delete scripts only get '-' replaced, not '.', while the bound key has both
	            // replaced; they run in the same engine as the condition, so the condition's
	            // variables are still bound.
	            engine.put(engineKey.replaceAll("-|\\.", "_"), "0");
	            engine.eval(engineValue.replaceAll("-", "_"));
	            
	            engine.put(engineKey.replaceAll("-|\\.", "_"), "999");
	            engine.eval(engineValue.replaceAll("-", "_"));
				}
			}
			
			
			return UpHelper.successed("预检通过！");
		 }catch(Exception e) {
			 e.printStackTrace();
			 return UpHelper.failed("语法错误！"+e.getMessage());
		 }
	}
	
	/**
	 * 获取所需要的jar
	 * @param jars
	 * @return
	 * @throws Exception 
	 */
	 public static JSONObject getExeJars(List<String> jars, String fullFileName) throws Exception {
		 JSONObject resultJson = UpHelper.successed("执行成功");
		 Set<String> duplicateJarSet = new HashSet<>();
		 // Needs a non-empty jar list and a rule file path.
		 if (jars == null || jars.isEmpty() || isEmpty(fullFileName)) {
			 return UpHelper.failed("入参不合法！jars" + jars + "\tfullFileName:" + fullFileName);
		 }
		 
		 Map<String, List<JarVersionInfo>> duplicateJars = null;
		 try {
			 //获取重复的jar包
			 duplicateJars = JarHandler.geDuplicateJars(jars);
		 } catch (Exception e) {
			 e.printStackTrace();
			 return UpHelper.failed(e.getMessage());
		 }
		
		 try {
			 if (duplicateJars != null && !duplicateJars.isEmpty()) {
			 	//重复jar包名
				List<String> jarNames = duplicateJars.values()
					.stream()
					.filter(Objects::nonNull)
					.flatMap(Collection::stream)
					.map(JarVersionInfo::getJarName)
					.filter(Objects::nonNull)
					.filter(jarName -> !jarName.isEmpty())
					.collect(Collectors.toList());
				// duplicateJarSet gets the file names of every version of each duplicated jar, and
				// removeAll takes them out of the caller's own list, so that list must be mutable
				// and the caller sees it shrink.
				duplicateJarSet.addAll(jarNames);
				 
				//剔除重复的Jar
				jars.removeAll(duplicateJarSet);
			 }
			 
			 File file = new File(fullFileName);
			 if(!file.exists()) {
					return UpHelper.failed("目录不存在!"+"\tfullFileName:"+fullFileName);
			 }
			 
			 String replaceRuleStr = FileUtil.readFileContentByPath(fullFileName);
			 Map<String, Object> replaceRuleMap = null;
			 try {
				 // The rule file must be JSON with a replaceItemList array; each item is a map
				 // with sourceJars, condition, deleteTargetJars and addTargetJars.
				 replaceRuleMap = JsonUtil.toObjectMap(replaceRuleStr);
			 } catch (Exception e) {
				 return UpHelper.failed("replaceRule文件的json格式错误！文件："+fullFileName);
			 }
	
			 // These casts need the parsed JSON to come back as ArrayList and HashMap; any other
			 // type throws ClassCastException, which the outer catch turns into a failed result.
			 List replaceItemList = (ArrayList)replaceRuleMap.get("replaceItemList");
			 for (Object object : replaceItemList) {
				Map itemMap = (HashMap)object;

				List sourceJars = (List)itemMap.get("sourceJars");
				String condition = (String)itemMap.get("condition");
				Map deleteTargetJars = (Map)itemMap.get("deleteTargetJars");
				
				JSONObject preCheckRes = preCheckCondition(condition, sourceJars, deleteTargetJars);
				// Every item is prechecked before any item runs; the first result whose status is
				// not 1 is returned as it is, without duplicateJarSet.
				if (preCheckRes.getIntValue("status") != 1) {
					return preCheckRes;
				}
			 }
			 
			 resultJson = exeMulCondition(jars, replaceItemList);
			 
		 } catch (Exception e) {
			 e.printStackTrace();
			 resultJson = UpHelper.failed(e.getMessage());
		 }
		 
		 // Added on success and on a caught exception alike, but not on the early returns above.
		 resultJson.put("duplicateJarSet", duplicateJarSet);
		 
		 return resultJson;
	 }
	 
	 private static JSONObject exeMulCondition(List<String> jars, List replaceItemList) {
		 JSONObject resultJson = UpHelper.successed("执行成功！");
		 //合并参数
		 for (Object object : replaceItemList) {
			Map itemMap = (HashMap)object;
			 
			Map<String, Object> singleMap = exeSingleCondition(jars, itemMap);
			// The first set for each key is stored by reference and later items' sets are added
			// into it, giving the union over all items; a key stays absent if no item produced it,
			// for example when every item missed one of its source jars.
			if(resultJson.containsKey("addJarSet")) {
				if (singleMap.containsKey("addJarSet")) {
					Set<String> addJarSet = (Set<String>)resultJson.get("addJarSet");
					Set<String> addJarSetTemp = (Set<String>)singleMap.get("addJarSet");
					addJarSet.addAll(addJarSetTemp);
					resultJson.put("addJarSet", addJarSet);
				}
			} else {
				if (singleMap.containsKey("addJarSet")) {
					resultJson.put("addJarSet", singleMap.get("addJarSet"));
				}
			}
			
			
			if(resultJson.containsKey("deleteJarSet")) {
				if (singleMap.containsKey("deleteJarSet")) {
					Set<String> deleteJarSet = (Set<String>)resultJson.get("deleteJarSet");
					Set<String> deleteJarSetTemp = (Set<String>)singleMap.get("deleteJarSet");
					deleteJarSet.addAll(deleteJarSetTemp);
					resultJson.put("deleteJarSet", deleteJarSet);
				}
			} else {
				if (singleMap.containsKey("deleteJarSet")) {
					resultJson.put("deleteJarSet", singleMap.get("deleteJarSet"));
				}
			}
		}
		 
		return resultJson;
	 }
	 
	/**
	 * Evaluates one rule item against the waiting jars and returns its deleteJarSet and addJarSet;
	 * a RuntimeException thrown here aborts the whole merge in exeMulCondition.
	 */
	private static Map<String, Object> exeSingleCondition(List<String>  waitHandlejars, Map replaceRuleMap) {
		Map<String, Object> resultMap = new HashMap<>();
		Set<String> deleteJarSet = new HashSet<>();
		Set<String> addJarSet = new HashSet<>();
		try {
			List<String> sourceJarsInRule = (List<String>)replaceRuleMap.get("sourceJars");
			String condition = (String)replaceRuleMap.get("condition");
			
			// Same renaming as in preCheckCondition, so names in the condition match the variables
			// that exeMulJs binds.
			for (String sourceJar : sourceJarsInRule) {
				if (condition.contains(sourceJar)) {
					condition = condition.replace(sourceJar, sourceJar.replaceAll("-|\\.", "_"));
				}
			}
			
			Map deleteTargetJars = (Map)replaceRuleMap.get("deleteTargetJars");
			List addTargetJars = (ArrayList)replaceRuleMap.get("addTargetJars");
			
			Map<String, JarVersionInfo> waitHandlejarsMap = new HashMap<>();//jar为key，jarverionInfo
			for (String realJar : waitHandlejars) {//获取真实jar
				String jarName = realJar;
				// Each waiting file name is resolved through JarHandler and keyed by getJar(), the
				// key that sourceJars and deleteTargetJars entries are matched against; only the
				// first info of the first entry is used.
				Map<String, List<JarVersionInfo>> checkedJars = JarHandler.checkJarWhitLocal(Arrays.asList(jarName));
				JarVersionInfo jarVersionInfo = checkedJars.entrySet().iterator().next().getValue().get(0);
				
				waitHandlejarsMap.put(jarVersionInfo.getJar(), jarVersionInfo);
			}
			
			// Without a condition the item always applies, so every addTargetJars entry is added.
			if (isEmpty(condition)) {
				addJarSet.addAll(addTargetJars);
				
				Set<Entry<String, String>> entry = deleteTargetJars.entrySet();
				Iterator<Entry<String, String>> iterator = entry.iterator();
				
				while(iterator.hasNext()){
		            Entry<String, String> entryItem=iterator.next();    
		            
		            // A delete target with an empty script is deleted whenever its jar is waiting;
		            // otherwise exeJs runs the script with the key bound to the raw original
		            // version and only a true result deletes. Targets whose jar is not waiting are
		            // skipped, and the set receives the jar's file name, not the key.
		            if(isEmpty(entryItem.getValue()) && waitHandlejarsMap.containsKey(entryItem.getKey())) {
		            		String finalJar = waitHandlejarsMap.get(entryItem.getKey()).getJarName();
		            		deleteJarSet.add(finalJar);
		            		continue;
		            }
		            
		            if (waitHandlejarsMap.containsKey(entryItem.getKey())) {
		            		boolean exeResult = exeJs(entryItem.getValue(), entryItem.getKey(), waitHandlejarsMap.get(entryItem.getKey()).getOriginalVersion());
		            		if (exeResult) {
		            			String finalJar = waitHandlejarsMap.get(entryItem.getKey()).getJarName();
		            			deleteJarSet.add(finalJar);
		            		}	
		            }
				}
				
				resultMap.put("deleteJarSet", deleteJarSet);
				resultMap.put("addJarSet", addJarSet);
				
				return resultMap;
			}
			
			if (!isEmpty(condition)) {
				//非空则根据规则过滤jar
				Map<String, JarVersionInfo> waitHandleJarsMap4Rules = new HashMap<>();
				// Every source jar must be waiting; one missing jar logs and returns an empty map,
				// so this item adds and deletes nothing.
				for (String sourceJar : sourceJarsInRule) {
					JarVersionInfo jvi = waitHandlejarsMap.get(sourceJar);
					if (jvi != null) {
						waitHandleJarsMap4Rules.put(sourceJar, jvi);
					} else {
                    upLogger.info("jarRuleReplace[" + condition + "],didn't findJars[" + sourceJar + "]");
						return new HashMap<>();
					}
				}
				List<String> jarNamesWithVersion = waitHandleJarsMap4Rules.values()
					.stream()
					.map(jarVersionInfo->jarVersionInfo.getJarName() + " -> " + jarVersionInfo.getOriginalVersion())
					.collect(Collectors.toList());
				
                boolean conditionExe = true;
                try {
                    conditionExe = exeMulJs(condition, waitHandleJarsMap4Rules);
                } catch (Exception e) {
                    e.printStackTrace();
                    String errorMsg = "jarRuleReplace[" + condition + "],findJars[" + String.join(",", jarNamesWithVersion) + "],Exception " +e.getMessage();
                    upLogger.info(errorMsg);
                    // Rethrown with the condition and the found jars in the message; the outer
                    // catch wraps it in a RuntimeException that reaches the catch in getExeJars.
                    throw new Exception(errorMsg);
                }
                
                // A false condition returns empty sets, so none of the addTargetJars are added.
                if (!conditionExe ) {
                    upLogger.info("jarRuleReplace[" + condition + "],findJars[" + String.join(",", jarNamesWithVersion) + "],don't match");
                    resultMap.put("deleteJarSet", deleteJarSet);
                    resultMap.put("addJarSet", addJarSet);
                    return resultMap;
                }
                
                upLogger.info("jarRuleReplace[" + condition + "],findJars[" + String.join(",", jarNamesWithVersion) + "],matched");
                
				// From here on the handling is the same as in the branch without a condition.
				addJarSet.addAll(addTargetJars);
				
				Set<Entry<String, String>> entry = deleteTargetJars.entrySet();
				Iterator<Entry<String, String>> iterator = entry.iterator();
				
				while(iterator.hasNext()){
		            Entry<String, String> entryItem=iterator.next();    
		            
		            if(isEmpty(entryItem.getValue()) && waitHandlejarsMap.containsKey(entryItem.getKey())) {
		            		String finalJar = waitHandlejarsMap.get(entryItem.getKey()).getJarName();
		            		deleteJarSet.add(finalJar);
		            		continue;
		            }
		            
		            if (waitHandlejarsMap.containsKey(entryItem.getKey())) {
		            		boolean exeResult = exeJs(entryItem.getValue(), entryItem.getKey(), waitHandlejarsMap.get(entryItem.getKey()).getOriginalVersion());
		            		if (exeResult) {
		            			String finalJar = waitHandlejarsMap.get(entryItem.getKey()).getJarName();
		            			deleteJarSet.add(finalJar);
		            		}	
		            }
				}
				
				resultMap.put("deleteJarSet", deleteJarSet);
				resultMap.put("addJarSet", addJarSet);
			}

			return resultMap;
		}catch(Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e.getMessage(), e);
		}
	}
	
    /**
     * 执行js脚本
     *
     * @param jsContent
     * @param engineKey
     * @param engineValue
     * @return
     * @throws ScriptException
     */
	private static boolean exeJs(String jsContent, String engineKey, String engineValue) throws ScriptException {
		// A new engine per call, so the binding for one delete target never carries over to
		// another.
		ScriptEngine engine = jsEngine();
		
		if (!isEmpty(jsContent)) {
			// The whole script has '-' turned to '_' and the key has '-' and '.' turned to '_', so
			// a key 'x-y' is read as variable x_y; the result must be a boolean or the cast
			// throws, and an empty script counts as true.
			jsContent = jsContent.replaceAll("-", "_");
			engine.put(engineKey.replaceAll("-|\\.", "_"), engineValue);

			boolean exeResult = (boolean)engine.eval(jsContent);
			
			return exeResult;
		}
		 
		return true;
	}	


    /**
     * 执行支持多版本的js
     *
     * @param condition
     * @param waitHandleJarsMap4Rules
     * @return
     * @throws ScriptException
     */
	private static boolean exeMulJs(String condition,Map<String, JarVersionInfo> waitHandleJarsMap4Rules) throws ScriptException {
		ScriptEngine engine = jsEngine();	
		
		if (!isEmpty(condition)) {
			// Removes every '-' in the condition, also inside quoted version literals, so
			// "1.0-beta" becomes "1.0beta".
			condition = condition.replace("-", "");
            Set<Entry<String, JarVersionInfo>> entry = waitHandleJarsMap4Rules.entrySet();
            Iterator<Entry<String, JarVersionInfo>> iterator = entry.iterator();
			
			while(iterator.hasNext()){
	            Entry<String, JarVersionInfo> entryItem=iterator.next();    
	            JarVersionInfo engineValue = entryItem.getValue();
				// Bound versions are padded, e.g. "2.10.0" becomes "00002.00010.00000", so JS
				// string comparison puts it above "2.9.0", which becomes "00002.00009.00000".
				String version = mulTransferStr(engineValue.getOriginalVersion());
	            engine.put(entryItem.getKey().replaceAll("-|\\.", "_"), version);
			}
			
			// Splitting on quotes with limit -1 keeps empty pieces, so every quote comes back on
			// rejoining, and quoted literals get the same padding as the bound versions; for 'a >=
			// "2.9"' the pieces are 'a >= ', '2.9' and '', giving 'a >= "00002.00009"'.
			String[] evalValus = condition.split("\"", -1);
			StringBuffer sb = new StringBuffer();
			for (String string : evalValus) {
				string = mulTransferStr(string);
				sb.append(string).append("\"");
			}
			// 去掉最后多拼接的引号
			condition = sb.toString().substring(0, Math.max(0, sb.toString().length() - 1));
			// A non-boolean result makes this cast throw, which exeSingleCondition reports
			// together with the jars it found.
			boolean exeResult = (Boolean)engine.eval(condition);
			
			return exeResult;
		} else {
            return true;
        }
	}

    /**
     * 获取一个jsEngine
     *
     * @return
     */
	private static ScriptEngine jsEngine() {
		// Tries the engine names in order and uses the first one found; the context class loader
		// lets engines visible to that loader be found, and every call builds a new engine.
		ScriptEngineManager manager = new ScriptEngineManager(Thread.currentThread().getContextClassLoader());
		ScriptEngine engine = manager.getEngineByName("js");
        if (engine == null) {
            engine = manager.getEngineByName("graal.js");
        }
        if (engine == null) {
            engine = manager.getEngineByName("nashorn");
        }
        if (engine == null) {
            engine = manager.getEngineByName("javascript");
        }
        if (engine == null) {
            engine = manager.getEngineByName("ECMAScript");
        }
        if (engine == null) {
            engine = manager.getEngineByName("rhino");
        }
        if (engine == null) {
            throw new IllegalStateException("未找到可用的 ScriptEngine");
        }

		// 屏蔽脚本中对Java类的访问
		try {
			engine.eval("var Java = undefined; var Packages = undefined; var package = undefined; var javax = undefined; var java = undefined; var sun = undefined;");
		} catch (ScriptException e) {
			e.printStackTrace();
		}
		
		return engine;
	}
	
	/**
	 * 默认调用内部方法转换。并用默认的.
	 * @param content
	 * @return
	 */
	private static String mulTransferStr(String content) {
		// Pads numbers between '.' separators first, then between the words hotfix, RELEASE and
		// Final, so '2hotfix3' becomes '00002hotfix00003'.
		content = transferStr(content, ".");
		content = transferStr(content, "hotfix");
		content = transferStr(content, "RELEASE");
		content = transferStr(content, "Final");
		
		return content;
	}
	
	private static String transferStr(String content, String splitStr) {// 指定字符串匹配核心程序
		StringBuffer sb = new StringBuffer();
		String[] contents = content.split(splitStr);
		
		// With '.' the split above reads the dot as a regex matching any character, so it is
		// redone on the escaped dot; the other separators hold no regex metacharacters.
		if (".".equals(splitStr)) {
			contents = content.split("\\.");
		}
		
		for (String string : contents) {
			if (isNumber(string)) {
				// Numeric parts of one to four characters are left-padded with zeros to five, as
				// in '9' becoming '00009'; longer parts are left as they are.
				switch (string.length()) {
				case 1:
					string = "0000" + string;
					break;
				case 2:
					string = "000" + string;
					break;
				case 3:
					string = "00" + string;
					break;
				case 4:
					string = "0" + string;
					break;
				default:
					break;
				}
			}
			
			sb.append(string).append(splitStr);
		}

		// Removes the separator appended after the last part.
		return sb.toString().substring(0, sb.toString().length() - splitStr.length());
	}
	
	/**
	 * Anything Double.parseDouble accepts counts, such as '1.5' or '1e3', so '1e3' is padded as a
	 * three-character part to '001e3'.
	 */
	public static boolean isNumber(String str) { // 判断是否是数字核心程序
		try {
			Double.parseDouble(str);
		} catch (NumberFormatException e) {
			return false;
		}
		
		return true;
	}
	

    /**
     * 执行多条件的js，不支持版本，不再使用
     *
     * @param jsContent
     * @param engineMap
     * @return
     * @throws ScriptException
     */
    private static boolean exeMulJs_bak(String jsContent, Map<String, String> engineMap) throws ScriptException {
        ScriptEngine engine = jsEngine();

        if (!isEmpty(jsContent)) {
            jsContent = jsContent.replace("-", "");
            Set<Entry<String, String>> entry = engineMap.entrySet();
            Iterator<Entry<String, String>> iterator = entry.iterator();

            while (iterator.hasNext()) {
                Entry<String, String> entryItem = iterator.next();
                engine.put(entryItem.getKey().replace("-", ""), entryItem.getValue().replace("-", ""));
            }

            boolean exeResult = (boolean) engine.eval(jsContent);

            return exeResult;
        }

        return true;
    }

    private static final boolean isEmpty(String value) {
        // Blank strings and the text "null" in any letter case count as empty.
        return value == null || "".equals(value.trim()) || "null".equals(value.trim().toLowerCase());
    }
	 
    public static void main(String[] args) throws Exception {
    		List<String> jars = new ArrayList<>();
    		jars.add("weaver-project-api-2.3.0.RELEASE.jar");
    		jars.add("weaver-meeting-api-2.3.0.RELEASE.jar");
    		jars.add("jarC.jar");
    		jars.add("nacos-server-1.0.0.RELEASE.jar");
    		jars.add("weaver-project-api-1.2.jar");
    		
    		// Manual run that reads rules from a fixed local file and prints the merged result.
    		Map<String, Object> jarMap = getExeJars(jars, "D:\\DEMO\\json.txt");
    		System.out.println("获取所需jar:" + jarMap.toString());
    }
}
