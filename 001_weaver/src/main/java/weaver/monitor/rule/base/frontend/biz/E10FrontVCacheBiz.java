/*
 * Rewrites index.html files under a front-end work directory so that their script and stylesheet
 * references to shared common modules carry the newest versions. getCommonVersionMap reads each
 * common module's asset-manifest.json through getCommonModulesVersion, which takes a version from
 * the lib.js and lib.css entries, either as a "?v=" query or as an eight-character "_xxxxxxxx."
 * suffix. The three-argument refreshCommonModuleVersion then finds the index.html files below the
 * chosen directory. For each file it applies modifyJsVersion and modifyCssVersion for every module
 * in turn to the same text, and writes the file back only when the text changed. All methods are
 * static and share no state.
 */
package weaver.monitor.rule.base.frontend.biz;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.filefilter.DirectoryFileFilter;
import org.apache.commons.io.filefilter.FileFilterUtils;

import weaver.monitor.rule.base.frontend.constant.Constant;
import weaver.monitor.rule.base.frontend.util.FrontLogUtil;
import weaver.monitor.rule.base.frontend.util.StringUtil;
import weaver.monitor.rule.common.upgrade.util.FileUtils;
import weaver.monitor.rule.common.util.StringUtils;
import weaver.monitor.util.Util;

public class E10FrontVCacheBiz {
    /**
	 * 刷新模块公共模块版本，公共模块文件路径存在变更(已引入workDir下全部模块)
     * @param workDir
	 * @throws IOException 
     */
	public static void refreshCommonModuleVersion(String workDir) throws IOException {
		// A null moduleKey keeps the search at workDir, so every index.html below it is processed.
		refreshCommonModuleVersion(workDir, null);
	}

	/**
	 * 刷新模块公共模块版本，公共模块文件路径存在变更(已引入指定moduleKey模块)
	 * @param workDir
	 * @throws IOException 
	 */
	public static void refreshCommonModuleVersion(String workDir, String moduleKey) throws IOException {
    	FrontLogUtil.info("【E10FrontVCacheBiz.refreshCommonModuleVersion】刷新html版本开始，参数：workDir【"+workDir+"】, moduleKey【"+moduleKey+"】");
		// 获取asset-manifest.json存储的最新公共模块版本号
		Map<String, Object> commonVersionMap = getCommonVersionMap(workDir);

		// The versions are read once, before any page is touched, and the same map is reused for
		// every index.html found.
		refreshCommonModuleVersion(workDir, commonVersionMap, moduleKey);
    	FrontLogUtil.info("【E10FrontVCacheBiz.refreshCommonModuleVersion】刷新html版本结束");
    }

	/**
	 * 刷新模块公共模块版本，公共模块文件路径存在变更(已引入指定moduleKey模块)
	 * @param workDir
	 * @param commonVersionMap
	 * @param moduleKey
	 * @throws IOException
	 */
	public static void refreshCommonModuleVersion(String workDir, Map<String, Object> commonVersionMap, String moduleKey) throws IOException {
		String indexFileDir = workDir;
		// An empty key, or a key naming a common module, leaves the search at workDir so all pages
		// are updated; any other key narrows it to workDir/moduleKey.
		if(StringUtils.isNotEmpty(moduleKey) && !Constant.commonModules.contains(moduleKey)) {
			indexFileDir = workDir + File.separator + moduleKey;
		}
		List<File> indexFileList = searchIndexHtmlFile(indexFileDir);
		for(File file : indexFileList){
			String indexFilePath = file.getAbsolutePath();
			File projectHtmlFile = new File(indexFilePath);
			// 读取index.html文件
			String content = "";
			// A read failure leaves content as "", so the regexes find nothing, newContent stays
			// equal to content, and the file is not written.
			try{
				FrontLogUtil.info("【" + indexFilePath + "】-----> 读取文件，开始升级版本");
				content = FileUtils.readFileToString(projectHtmlFile, "UTF-8");
			}catch (Exception e){
				FrontLogUtil.error("【" + indexFilePath + "】读取文件出现异常：", e);
				e.printStackTrace();
			}

			// newContent is passed through every module's JS and CSS rewrite so the edits
			// accumulate; content keeps the original text for the change check below.
			String newContent = content;
			for (Map.Entry<String, Object> entry : commonVersionMap.entrySet()) {
				String commonModuleName = entry.getKey();
				@SuppressWarnings("unchecked")
				Map<String, Object> versionMap = (Map<String, Object>) entry.getValue();
				String libJsVersion = (String) versionMap.get("libJsVersion");
				String libCssVersion = (String) versionMap.get("libCssVersion");

				// A module whose manifest gave no JS version is skipped. If a rewrite throws,
				// newContent keeps the text from before that step.
				if (StringUtils.isNotBlank(libJsVersion)) {
					try {
						newContent = modifyJsVersion(newContent, commonModuleName, libJsVersion, indexFilePath);
					} catch (Exception e) {
						FrontLogUtil.error("【" + indexFilePath + "】文件JsVersion升级出现异常(commonModuleName："+commonModuleName+", libJsVersion: "+ libJsVersion+"), 抛出异常", e);
					}
				}

				if (StringUtils.isNotBlank(libCssVersion)) {
					try {
						newContent = modifyCssVersion(newContent, commonModuleName, libCssVersion, indexFilePath);
					} catch (Exception e) {
						FrontLogUtil.error("【" + indexFilePath + "】文件CssVersion升级出现异常(commonModuleName："+commonModuleName+", libCssVersion: "+ libCssVersion+"), 抛出异常", e);
					}
				}
			}

			// Comparing with the original text means files whose references are already current
			// are never rewritten.
			if(!StringUtils.equals(content, newContent)) {
				// 覆盖写入文件
				FileUtils.write(projectHtmlFile, newContent, "UTF-8");
				FrontLogUtil.info("【" + indexFilePath + "】文件版本升级成功 <-----");
			}else{
				FrontLogUtil.info("【" + indexFilePath + "】文件版本无变化，无需升级 <-----");
			}
		}
	}

    /**
     * 获取各个公共模块最新的js、css版本号
     * @param workDir
     * @throws IOException
     */
    public static Map<String, Object> getCommonVersionMap(String workDir) throws IOException {
        // A module whose manifest file is missing is left out, because getCommonModulesVersion
        // returns null for it. A manifest that yields no versions still adds an empty map, which
        // the refresh loop then skips.
        Map<String, Object> commonVersionMap = new HashMap<String, Object>();
        for (String commonModule : Constant.commonModules) {
        	// For workDir "/w" and module "m" this reads "/w/m/asset-manifest.json".
        	String sourceFilePath = workDir + File.separator + commonModule + File.separator + "asset-manifest.json";
        	Map<String, Object> versionMap = getCommonModulesVersion(sourceFilePath);
        	if(versionMap!=null) {
        		commonVersionMap.put(commonModule, versionMap);
        	}
		}
        for(Map.Entry<String, Object> entry : commonVersionMap.entrySet()) {
    		String commonModuleName = entry.getKey();
    		@SuppressWarnings("unchecked")
			Map<String, Object> versionMap = (Map<String, Object>) entry.getValue();
    		String libJsVersion = (String) versionMap.get("libJsVersion");
			String libCssVersion = (String) versionMap.get("libCssVersion");
    		FrontLogUtil.info("module: " + commonModuleName + ", jsVersion: " + libJsVersion + ", cssVersion: " + libCssVersion);
    	}
        return commonVersionMap;
    }
    
    public static String modifyJsVersion(String content, String commonModuleName, String commonModuleJsVer, String indexFilePath) throws IOException {
    	// Only src values containing this path are touched; for module "m",
    	// "/build/m/static/js/lib_ab12cd34.js" matches.
    	String commonModulePath = String.format("/build/%s/static/js/lib", commonModuleName);
    	String regex = "src=\"(.+?)\"";
        List<String> scriptPathList = StringUtil.getMatchList(content, regex, 1);
        if(!Util.isEmpty(scriptPathList)) {
        	for(String scriptPath : scriptPathList) {
        		if(StringUtils.contains(scriptPath, commonModulePath)) {
        			String oldVersion;
        			// The query form is read with group 0, so oldVersion keeps its "v=" prefix, as
        			// the startsWith checks below expect; the suffix form uses group 1 and yields
        			// only the eight characters.
        			if(scriptPath.contains("?v=")){
        				oldVersion = StringUtil.getMatch(scriptPath, "v=(.+)", 0);
        			}else{
        				oldVersion = StringUtil.getMatch(scriptPath, "_([a-zA-Z0-9]{8})\\.", 1);
        			}
        			String prefix = "";
        			// The prefix keeps whatever precedes the module path, e.g. "/app" in
        			// "/app/build/m/static/js/lib.js", so the rebuilt path keeps its context root.
        			if(!scriptPath.startsWith(commonModulePath)){
        				prefix = scriptPath.substring(0, scriptPath.indexOf(commonModulePath));
        			}
        			if(StringUtils.isNotBlank(oldVersion)){
        				if(!StringUtils.equals(oldVersion, commonModuleJsVer)){
        					String scriptPathNew;
        					// When the version style changes, the path is rebuilt from prefix and
        					// module path, dropping any other text after the path. For example,
        					// old "v=1" with new "ab12cd34" gives
        					// "/build/m/static/js/lib_ab12cd34.js".
        					if(oldVersion.startsWith("v=") && !commonModuleJsVer.startsWith("v=")){
			        			scriptPathNew = String.format("%s%s_%s.js",prefix, commonModulePath, commonModuleJsVer);
        					}else if(!oldVersion.startsWith("v=") && commonModuleJsVer.startsWith("v=")){
			        			scriptPathNew = String.format("%s%s.js?%s",prefix, commonModulePath, commonModuleJsVer);
        					}else{
								// With the same style on both sides, only the version text is
								// substituted: "lib_ab12cd34.js" with new "ef56gh78" becomes
								// "lib_ef56gh78.js".
								scriptPathNew = scriptPath.replace(oldVersion, commonModuleJsVer);
        					}
    						// String.replace changes every occurrence of the old path anywhere in
    						// the page, not only inside this src attribute.
    						content = content.replace(scriptPath, scriptPathNew);
        					FrontLogUtil.info("【" + indexFilePath + "】文件scriptPath由【" + scriptPath + "】升级为【" + scriptPathNew + "】");
        				}
    				}else{
            			// 文件未进行版本管理，需添加版本
						String scriptPathNew;
            			// An unversioned path such as "/build/m/static/js/lib.js" gets the new
            			// version in the manifest's own style: a "?v=" query, or an "_" suffix
            			// before ".js".
            			if(commonModuleJsVer.startsWith("v=")){
							scriptPathNew = String.format("%s%s.js?%s",prefix, commonModulePath, commonModuleJsVer);
						}else{
							scriptPathNew = String.format("%s%s_%s.js",prefix, commonModulePath, commonModuleJsVer);
						}
            			content = content.replace(scriptPath, scriptPathNew);
            			FrontLogUtil.info("【" + indexFilePath + "】文件对应scriptPath(" + scriptPath + ")不存在版本，已添加版本【" + scriptPathNew + "】");
        			}
        		}
        	}
        }else {
            FrontLogUtil.info("【" + indexFilePath + "】文件无js公共组件: " + commonModulePath);
        }

        return content;
    }

    public static String modifyCssVersion(String content, String commonModuleName, String commonModuleCssVer, String indexFilePath) throws Exception {
    	// The CSS pass mirrors the JS pass, but reads href attributes, matches the css/lib path
    	// and builds names ending in ".css".
    	String commonCssPath = String.format("/build/%s/static/css/lib", commonModuleName);
    	String regex = "href=\"(.+?)\"";
        List<String> cssPathList = StringUtil.getMatchList(content, regex, 1);
        if(!Util.isEmpty(cssPathList)) {
        	for(String cssPath : cssPathList) {
        		if(StringUtils.contains(cssPath, commonCssPath)) {
        			String oldVersion;
					if(cssPath.contains("?v=")){
						// Group 0 keeps the "v=" prefix here too, so the style checks at 204 and
						// 206 compare like with like.
						oldVersion = StringUtil.getMatch(cssPath, "v=(.+)", 0);
					}else{
						oldVersion = StringUtil.getMatch(cssPath, "_([a-zA-Z0-9]{8})\\.", 1);
					}

        			String prefix = "";
					if(!cssPath.startsWith(commonCssPath)){
						prefix = cssPath.substring(0, cssPath.indexOf(commonCssPath));
					}
        			if(StringUtils.isNotBlank(oldVersion)){
						if(!StringUtils.equals(oldVersion, commonModuleCssVer)){
							String cssPathNew;
							if(oldVersion.startsWith("v=") && !commonModuleCssVer.startsWith("v=")){
								cssPathNew = String.format("%s%s_%s.css",prefix, commonCssPath, commonModuleCssVer);
							}else if(!oldVersion.startsWith("v=") && commonModuleCssVer.startsWith("v=")){
								cssPathNew = String.format("%s%s.css?%s",prefix, commonCssPath, commonModuleCssVer);
							}else{
								// Same-style substitution; the text after the module path is kept
								// unchanged.
								cssPathNew = cssPath.replace(oldVersion, commonModuleCssVer);
							}
							// Every occurrence of the old href value in the page is replaced, as
							// in the JS pass.
							content = content.replace(cssPath, cssPathNew);
        					FrontLogUtil.info("【" + indexFilePath + "】文件cssPath由【" + cssPath + "】升级为【" + cssPathNew + "】");
        				}
    				}else{
            			// 文件未进行版本管理，需添加版本
						String cssPathNew;
            			if(commonModuleCssVer.startsWith("v=")){
							cssPathNew = String.format("%s%s.css?%s",prefix, commonCssPath, commonModuleCssVer);
						}else{
							cssPathNew = String.format("%s%s_%s.css",prefix, commonCssPath, commonModuleCssVer);
						}
            			content = content.replace(cssPath, cssPathNew);
						FrontLogUtil.info("【" + indexFilePath + "】文件对应cssPath(" + cssPath + ")不存在版本，已添加版本【" + cssPathNew + "】");
        			}
        		}
        	}
        }else {
            FrontLogUtil.info("【" + indexFilePath + "】文件无css公共组件: " + commonCssPath);
        }
        return content;
    }
    
    /**
     * Returns null only when the manifest is missing. Otherwise the map holds libJsVersion and/or
     * libCssVersion, and only for values that are not blank.
     */
    public static Map<String, Object> getCommonModulesVersion(String sourceFile) {
    	Map<String, Object> resultMap = new HashMap<String, Object>();
    	File assetManifestJsonFile = new File(sourceFile);
		if(!assetManifestJsonFile.exists()){
			FrontLogUtil.info("文件不存在：" + sourceFile);
			return null;
		}
		String content = "";
		try {
			content = FileUtils.readFileToString(assetManifestJsonFile, "UTF-8");
		} catch (Exception e) {
            e.printStackTrace();
		}
		// A read failure leaves content empty before parsing; parsing sits outside the try blocks
		// below.
		JSONObject assetManifestJson = JSON.parseObject(content);
		
		try {
			// Expects the manifest shape {"files": {"lib.js": ..., "lib.css": ...}}. A missing
			// "files" object throws here, and the catch turns that into a log line and leaves no
			// JS version.
			String libJsPath = assetManifestJson.getJSONObject("files").getString("lib.js");
			if(StringUtils.isNotEmpty(libJsPath)){
				String libJsVersion;
				if(libJsPath.contains("?v=")){
					// Same extraction rule as in modifyJsVersion, so stored versions and page
					// versions share one format.
					libJsVersion = StringUtil.getMatch(libJsPath, "v=(.+)", 0);
				}else{
					libJsVersion = StringUtil.getMatch(libJsPath, "_([a-zA-Z0-9]{8})\\.", 1);
				}
				if(StringUtils.isBlank(libJsVersion)) {
					FrontLogUtil.info("文件: " + sourceFile + ", js版本为空");
				}else {
					resultMap.put("libJsVersion", libJsVersion);
					FrontLogUtil.info("文件: " + sourceFile + ", js版本: " + libJsVersion);
				}
			}else{
				FrontLogUtil.info("文件: " + sourceFile + ", lib.js文件不存在");
			}
		} catch (Exception e){
			FrontLogUtil.info("文件: " + sourceFile + ", lib.js版本号异常，" + e);
		}

		try{
			// Parsed in its own try block, so a failure for lib.css does not discard an already
			// found JS version.
			String libCssPath = assetManifestJson.getJSONObject("files").getString("lib.css");
			if(StringUtils.isNotEmpty(libCssPath)){
				String libCssVersion;
				if(libCssPath.contains("?v=")){
					libCssVersion = StringUtil.getMatch(libCssPath, "v=(.+)", 0);
				}else{
					libCssVersion = StringUtil.getMatch(libCssPath, "_([a-zA-Z0-9]{8})\\.", 1);
				}
				if(StringUtils.isBlank(libCssVersion)){
					FrontLogUtil.info("文件: " + sourceFile + ", css为空");
				}else{
					resultMap.put("libCssVersion", libCssVersion);
					FrontLogUtil.info("文件: " + sourceFile + ", css版本： " + libCssVersion);
				}
			}else{
				FrontLogUtil.info("文件: " + sourceFile + ", lib.css文件不存在");
			}
		}catch (Exception e){
			// Unlike the lib.js branch, this failure is logged as an error with the exception
			// attached.
			FrontLogUtil.error("文件: " + sourceFile + ", lib.css版本号异常", e);
		}
    	return resultMap;
    }

	/**
	 * 该方法对项目前端资源的文件夹进行index.html的检索
	 * @return
	 */
	public static List<File> searchIndexHtmlFile(String workDir) {
		String fileName = "index.html";
		// listFiles recurses into every subdirectory (DirectoryFileFilter) and keeps only files
		// whose name is exactly index.html.
		List<File> indexFileList = (List<File>) FileUtils.listFiles(new File(workDir), FileFilterUtils.nameFileFilter(fileName),
                DirectoryFileFilter.INSTANCE);

		return indexFileList;
	}
}
