/*
 * Rewrites the version tokens on shared-library script and stylesheet references inside index.html
 * pages so they match the versions recorded in each common module's asset-manifest.json.
 * getCommonVersionMap reads each common module's manifest through getCommonModulesVersion and
 * builds a per-module libJsVersion/libCssVersion map. refreshCommonModuleVersion then collects
 * pages with searchIndexHtmlFile and passes each page's text through modifyJsVersion and then
 * modifyCssVersion for every module in that map. A version is either a query token starting with
 * "v=" or an eight-character alphanumeric segment after an underscore in the file name, and a
 * rewrite can switch a reference from one form to the other. A page is written back only when its
 * text changed.
 */
package weaver.monitor.robot.upgrade.frontend.biz;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.filefilter.DirectoryFileFilter;
import org.apache.commons.io.filefilter.FileFilterUtils;

import weaver.monitor.robot.core.util.FileUtils;
import weaver.monitor.robot.core.util.StringUtil;
import weaver.monitor.robot.upgrade.cloudupgrade.util.StringUtils;
import weaver.monitor.robot.upgrade.frontend.util.FrontLogUtil;
import weaver.monitor.robot.util.Util;

/**
 * html版本升级同版本
 * 本地运行启动类
 */
public class E10FrontVCacheBiz {
	/**
	 * Manifest file name looked up directly under each common module's folder, as
	 * workDir/module/asset-manifest.json.
	 */
	public static final String assetmani_fest_filename = "asset-manifest.json";
	/**
	 * Query-style version pattern; callers read it with group 0, and the later startsWith("v=")
	 * checks treat the value as keeping its "v=" prefix.
	 */
	public static final String paramVersionRegex = "v=(.+)";
	/**
	 * Path-style version pattern: an underscore, exactly eight letters or digits, then a dot, so
	 * lib_ab12CD34.js yields ab12CD34 as group 1; a hash of any other length is not recognised and
	 * the path counts as unversioned.
	 */
	public static final String pathVersionRegex = "_([a-zA-Z0-9]{8})\\.";
	/**
	 * Folder names under workDir that are read as shared libraries; the result map is a HashMap,
	 * so this order is not kept when versions are applied.
	 */
	public static final List<String> commonModules = Arrays.asList(new String[]{"utils", "vendor", "passport", "ecodesdk", "ui"});

	/**
	 * Local entry point with a fixed working directory that refreshes every page under it.
	 */
	public static void main(String[] args) throws IOException {
		String workDir = "D:\\tmp\\build"; //工作目录
		refreshCommonModuleVersion(workDir);
	}

	/**
	 * 刷新公共组件的版本号
	 * @param workDir 工作目录
	 */
	public static void refreshCommonModuleVersion(String workDir) throws IOException {
		// A null module key means the whole working directory is scanned for pages.
		refreshCommonModuleVersion(workDir, null);
	}

	/**
	 * 刷新公共组件的版本号
	 * @param workDir 工作目录
	 */
	public static void refreshCommonModuleVersion(String workDir, String moduleKey) throws IOException {
		FrontLogUtil.info("【E10FrontVCacheBiz.refreshCommonModuleVersion】刷新html版本开始，参数：workDir【" + workDir + "】, moduleKey【" + moduleKey + "】");

		// 从 utils, vendor, passport, ecodesdk, ui 获取 库版本号
		Map<String, Object> commonVersionMap = getCommonVersionMap(workDir);

		// 刷新版本号,支持只刷新单个模块
		refreshCommonModuleVersion(workDir, commonVersionMap, moduleKey);


		FrontLogUtil.info("【E10FrontVCacheBiz.refreshCommonModuleVersion】刷新html版本结束");
	}

	/**
	 * 刷新公共组件的版本号
	 * @param workDir 工作目录
	 * @param commonVersionMap 各公共模块的版本号
	 * @param moduleKey 将要刷新的模块Key
	 */
	@SuppressWarnings("unchecked")
	public static void refreshCommonModuleVersion(String workDir, Map<String, Object> commonVersionMap, String moduleKey) throws IOException {
		// Root of the page search; it is narrowed only for a non-common module below.
		String indexFileDir = workDir;
		// 如果只是修改了单个模块，那么只需要刷新这个模块的index版本即可
		if(StringUtil.isNotEmpty(moduleKey) && !commonModules.contains(moduleKey)){
			// A non-common module key limits the search to that module's own folder, while an
			// empty key or a common module keeps the whole workDir; every library in
			// commonVersionMap is still applied to the pages found.
			indexFileDir = workDir + File.separator + moduleKey;
		}

		// 获取各个目录下的index.html文件
		List<File> indexFileList = searchIndexHtmlFile(indexFileDir);

		// 逐个文件刷新版本号
		for (File file : indexFileList) {
			String indexFilePath = file.getAbsolutePath();

			File projectHtmlFile = new File(indexFilePath);
			// If reading fails, content stays empty and the rewrite steps below still run on that
			// empty text.
			String content = "";
			try {
				FrontLogUtil.info("【" + indexFilePath + "】-----> 读取文件，开始升级版本");
				content = FileUtils.readFileToString(projectHtmlFile, "UTF-8");
			} catch (Exception e) {
				FrontLogUtil.error("【" + indexFilePath + "】读取文件出现异常", e);
				e.printStackTrace();
			}

			// newContent is threaded through every module's js and css rewrite, while content
			// keeps the original text for the final comparison.
			String newContent = content;
			for(Map.Entry<String, Object> entry : commonVersionMap.entrySet()){
				String commonModuleName = entry.getKey();
				// This unchecked cast relies on getCommonVersionMap storing only Map values.
				Map<String, Object> versionMap = (Map<String, Object>) entry.getValue();
				// Either key may be absent when the manifest lacked that entry or its version was
				// blank, and the isNotBlank checks then skip that rewrite.
				String libJsVersion = (String) versionMap.get("libJsVersion");
				String libCssVersion = (String) versionMap.get("libCssVersion");

				// 开始刷新
				// 修改js版本号
				if(StringUtils.isNotBlank(libJsVersion)){
					// A failure for one module is logged and the last good newContent is kept, so
					// the remaining modules are still applied.
					try {
						newContent = modifyJsVersion(newContent, commonModuleName, libJsVersion, indexFilePath);
					} catch (Exception e) {
						FrontLogUtil.error("【" + indexFilePath + "】文件JsVersion升级出现异常(commonModuleName：" + commonModuleName + ", libJsVersion: " + libJsVersion + ")", e);
					}
				}
				// 修改css版本号
				if(StringUtils.isNotBlank(libCssVersion)){
					try {
						newContent = modifyCssVersion(newContent, commonModuleName, libCssVersion, indexFilePath);
					} catch (Exception e) {
						FrontLogUtil.error("【" + indexFilePath + "】文件CssVersion升级出现异常(commonModuleName：" + commonModuleName + ", libCssVersion: " + libCssVersion + ")", e);
					}
				}
			}

			// 将刷新后的内容写回文件
			if(!StringUtils.equals(content, newContent)){
				// The write happens only when the text differs, so pages whose versions already
				// match are left untouched.
				FileUtils.write(projectHtmlFile, newContent, "UTF-8");
				FrontLogUtil.info("【" + indexFilePath + "】文件版本升级成功 <-----");
			}else{
				FrontLogUtil.info("【" + indexFilePath + "】文件版本无变化，无需升级 <-----");
			}
		}
	}

	/**
	 * 获取各个公共模块的版本
	 * @return 返回各个公共模块的版本号
	 * result = {"utils":{"libJsVersion":"qqqqqqqq", "libCssVersion":"wwwwwwww"}, "vendor":{"libJsVersion": "eeeeeeee", "libCssVersion":"rrrrrrrr"}}
	 * asset-manifest.json 不存在的模块不包含在 result 中
	 * @exception IOException IO异常
	 */
	public static Map<String, Object> getCommonVersionMap(String workDir) throws IOException {
		// A module whose manifest is missing gets no entry; one whose manifest had no usable
		// versions gets an empty map, which the refresh loop then skips.
		Map<String, Object> commonVersionMap = new HashMap<String, Object>();

		// 获取asset-manifest.json
		// 构造一个源文件，源文件名为：${workDir}/${commonModule}/asset-manifest.json
		for (String commonModule : commonModules) {
			String sourceFilePath = workDir + File.separator + commonModule + File.separator + assetmani_fest_filename;
			Map<String, Object> versionMap = getCommonModulesVersion(sourceFilePath);
			if(versionMap != null){
				commonVersionMap.put(commonModule, versionMap);
			}
		}

		// 打印公共库版本号
		for(Map.Entry<String, Object> entry : commonVersionMap.entrySet()) {
			String commonModuleName = entry.getKey();
			Map<String, Object> versionMap = (Map<String, Object>) entry.getValue();
			String libJsVersion = (String) versionMap.get("libJsVersion");
			String libCssVersion = (String) versionMap.get("libCssVersion");

			FrontLogUtil.info("module: " + commonModuleName + ", jsVersion: " + libJsVersion + ", cssVersion: " + libCssVersion);
		}

		return commonVersionMap;
	}

	/**
	 * 修改js的版本号
	 * @param content 改动前的index文件内容
	 * @param commonModuleName 公共模块名
	 * @param commonModuleJsVer 公共模块的版本号
	 * @return 返回改动后的index文件内容
	 * @throws IOException
	 */
	public static String modifyJsVersion(String content, String commonModuleName, String commonModuleJsVer, String indexFilePath) throws IOException {
		// 公共组件在index文件中的匹配片段
		String commonModulePath = String.format("/build/%s/static/js/lib", commonModuleName);

		// 根据正则表达式 src="(.+?)" 筛选出src属性值
		String regex = "src=\"(.+?)\"";
		// Collects every double-quoted src value; the lazy group stops at the first closing quote,
		// so single-quoted or unquoted attributes are not seen.
		List<String> scriptPathList = StringUtils.getMatchList(content, regex, 1);
		if(!Util.isEmpty(scriptPathList)) {
			for (String scriptPath : scriptPathList) {
				// 字符串是否包含公共模块的 js 信息
				if(!StringUtils.contains(scriptPath, commonModulePath)){
					continue;
				}

				// 匹配版本
				String oldVersion;
				// The query form is checked first, so a path carrying both a hash and ?v= is
				// judged by its query version.
				if(scriptPath.contains("?v=")){
					// "v=(.+)"， 用于匹配 a.js?v=bbZZ1212 这种串的版本， 将匹配到 v=bbZZ1212
					oldVersion = StringUtils.getMatch(scriptPath, paramVersionRegex, 0);
				}else{
					oldVersion = StringUtils.getMatch(scriptPath, pathVersionRegex, 1);
				}

				// 获取路径前面的信息
				String prefix = "";
				// The prefix is whatever precedes the module path, e.g. "/ctx" from
				// /ctx/build/ui/static/js/lib_ab12CD34.js, and it is kept when the path is
				// rebuilt.
				if(!scriptPath.startsWith(commonModulePath)){
					prefix = scriptPath.substring(0, scriptPath.indexOf(commonModulePath));//js/lib/ui.js?v=XXXXX   js/lib/ui_BB16F1.js   /js/lib/ui_BB16F1.js   /js/lib/ui.js?v=XXXXX    /js/lib/ui_BB16F1.css?v=XX    /js/lib/ui_BB16F1.css
				}

				if(StringUtils.isNotBlank(oldVersion)){
					if(!StringUtils.equals(oldVersion, commonModuleJsVer)){
						String scriptPathNew;
						// Switching from query form to hash form rebuilds the path: old v=123 with
						// new ab12CD34 gives prefix + /build/ui/static/js/lib_ab12CD34.js, so the
						// old file name and query are dropped.
						if(oldVersion.startsWith("v=") && !commonModuleJsVer.startsWith("v=")){
							scriptPathNew = String.format("%s%s_%s.js", prefix, commonModulePath, commonModuleJsVer);
						}else if(!oldVersion.startsWith("v=") && commonModuleJsVer.startsWith("v=")){
							// Switching from hash form to query form gives prefix +
							// /build/ui/static/js/lib.js?v=... in the same way.
							scriptPathNew = String.format("%s%s.js?%s", prefix, commonModulePath, commonModuleJsVer);
						}else{
							// When both tokens have the same form, only the old token inside the
							// path is swapped for the new one.
							scriptPathNew = scriptPath.replace(oldVersion, commonModuleJsVer);
						}
						// String.replace swaps every occurrence of this exact path in the page, so
						// repeated references all change; a later duplicate in the list then finds
						// nothing left to replace.
						content = content.replace(scriptPath, scriptPathNew);

						FrontLogUtil.info("【" + indexFilePath + "】文件scriptPath由【" + scriptPath + "】升级为【" + scriptPathNew + "】");
					}
				}else{
					String scriptPathNew;
					// With no version found, the reference is rebuilt with the file name lib plus
					// the new version in whichever form that version uses.
					if(commonModuleJsVer.startsWith("v=")){
						// 版本号以 v= 开头时，使用参数格式：  /js/lib/ui.js?v=XXXXX
						scriptPathNew = String.format("%s%s.js?%s", prefix, commonModulePath, commonModuleJsVer);
					}else{
						// 否则版本号放在文件名中：  /js/lib/ui_ESJDKNKMGKNDS.js
						scriptPathNew = String.format("%s%s_%s.js", prefix, commonModulePath, commonModuleJsVer);
					}
					content = content.replace(scriptPath, scriptPathNew);
					FrontLogUtil.info("【" + indexFilePath + "】文件对应scriptPath(" + scriptPath + ")不存在版本，已添加版本【" + scriptPathNew + "】");
				}
			}
		}else{
			// Reached only when the page has no src values at all; a page whose src values merely
			// lack this module logs nothing.
			FrontLogUtil.info("【" + indexFilePath + "】文件无js公共组件: " + commonModulePath);
		}
		return content;
	}

	/**
	 * 修改css的版本号
	 * @param content 改动前的index文件内容
	 * @param commonModuleName 公共模块名
	 * @param commonModuleCssVer 公共模块的版本号
	 * @return 返回改动后的index文件内容
	 * @throws Exception
	 */
	public static String modifyCssVersion(String content, String commonModuleName, String commonModuleCssVer, String indexFilePath) throws Exception {
		// 公共组件在index文件中的匹配片段
		String commonCssPath = String.format("/build/%s/static/css/lib", commonModuleName);

		// 根据正则表达式 href="(.+?)" 筛选出href属性值
		String regex = "href=\"(.+?)\"";
		// Every double-quoted href is collected, links of any kind included, and then filtered by
		// the css/lib path of the module.
		List<String> cssPathList = StringUtils.getMatchList(content, regex, 1);
		if(!Util.isEmpty(cssPathList)) {
			for (String cssPath : cssPathList) {
				// 字符串是否包含公共模块的 css 信息
				if (!StringUtils.contains(cssPath, commonCssPath)){
					continue;
				}

				// 匹配版本
				String oldVersion;
				if(cssPath.contains("?v=")){
					// "v=(.+)"， 用于匹配 a.css?v=bbZZ1212 这种串的版本， 将匹配到 v=bbZZ1212
					oldVersion = StringUtils.getMatch(cssPath, paramVersionRegex, 0);
				}else{
					oldVersion = StringUtils.getMatch(cssPath, pathVersionRegex, 1);
				}

				// 获取路径前面的信息
				String prefix = "";
				// The prefix is taken the same way as for scripts, from the text before
				// /build/<module>/static/css/lib.
				if(!cssPath.startsWith(commonCssPath)){
					prefix = cssPath.substring(0, cssPath.indexOf(commonCssPath));//js/lib/ui.js?v=XXXXX   js/lib/ui_BB16F1.js   /js/lib/ui_BB16F1.js   /js/lib/ui.js?v=XXXXX    /js/lib/ui_BB16F1.css?v=XX    /js/lib/ui_BB16F1.css
				}

				if(StringUtils.isNotBlank(oldVersion)){
					if(!StringUtils.equals(oldVersion, commonModuleCssVer)){
						String cssPathNew;
						// Worked case: old v=9 with new ab12CD34 becomes prefix +
						// /build/ui/static/css/lib_ab12CD34.css.
						if(oldVersion.startsWith("v=") && !commonModuleCssVer.startsWith("v=")){
							cssPathNew = String.format("%s%s_%s.css", prefix, commonCssPath, commonModuleCssVer);
						}else if(!oldVersion.startsWith("v=") && commonModuleCssVer.startsWith("v=")){
							cssPathNew = String.format("%s%s.css?%s", prefix, commonCssPath, commonModuleCssVer);
						}else{
							cssPathNew = cssPath.replace(oldVersion, commonModuleCssVer);
						}
						content = content.replace(cssPath, cssPathNew);

						FrontLogUtil.info("【" + indexFilePath + "】文件cssPath由【" + cssPath + "】升级为【" + cssPathNew + "】");
					}
				}else{
					// 版本号以 v= 开头时使用参数格式，否则放在文件名中：  /css/lib/ui_ESJDKNKMGKNDS.css
					String cssPathNew;
					if(commonModuleCssVer.startsWith("v=")){
						cssPathNew = String.format("%s%s.css?%s", prefix, commonCssPath, commonModuleCssVer);
					}else{
						cssPathNew = String.format("%s%s_%s.css", prefix, commonCssPath, commonModuleCssVer);
					}
					content = content.replace(cssPath, cssPathNew);
					FrontLogUtil.info("【" + indexFilePath + "】文件对应cssPath(" + cssPath + ")不存在版本，已添加版本【" + cssPathNew + "】");
				}
			}
		}else{
			// As with scripts, this log line appears only when the page has no href values at all.
			FrontLogUtil.info("【" + indexFilePath + "】文件无css公共组件: " + commonCssPath);
		}

		return content;
	}

	/**
	 * 获取组件的版本信息
	 * @param sourceFile 文件：asset-manifest.json
	 * @return 组件的版本信息：{"libJsVersion":"xxxxx", "libCssVersion":"aaaaa"}，文件不存在时返回 null
	 */
	public static Map<String, Object> getCommonModulesVersion(String sourceFile) {
		// The map may come back empty when neither lib.js nor lib.css yields a version.
		Map<String,Object> resultMap = new HashMap<String, Object>();

		File assetManifestJsonFile = new File(sourceFile);
		// A missing manifest returns null, which getCommonVersionMap uses to leave the module out.
		if(!assetManifestJsonFile.exists()){
			FrontLogUtil.info("文件不存在：" + sourceFile);
			return null;
		}
		String content = "";
		try {
			// A read failure leaves content empty; any failure that follows while reading
			// files.lib.js or files.lib.css is caught below and leaves that key absent.
			content = FileUtils.readFileToString(assetManifestJsonFile,"UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
		}
		JSONObject assetManifestJson =JSON.parseObject(content);

		// lib.js 版本解析
		try {
			// Expects the manifest shape {"files":{"lib.js":"..."}}; a missing files object throws
			// inside this try and is logged.
			String libJsPath = assetManifestJson.getJSONObject("files").getString("lib.js");
			if(StringUtils.isNotEmpty(libJsPath)){
				// 匹配版本
				String libJsVersion;
				// The same form choice as in the rewrite methods, so stored versions have the same
				// shape as the page tokens they are compared with.
				if(libJsPath.contains("?v=")){
					// "v=(.+)"， 用于匹配 a.js?v=bbZZ1212 这种串的版本， 将匹配到 v=bbZZ1212
					libJsVersion = StringUtils.getMatch(libJsPath, paramVersionRegex, 0);
				}else{
					libJsVersion = StringUtils.getMatch(libJsPath, pathVersionRegex, 1);
				}

				if(StringUtils.isBlank(libJsVersion)){
					FrontLogUtil.info("文件: " + sourceFile + ", js版本为空");
				}else{
					resultMap.put("libJsVersion", libJsVersion);
					FrontLogUtil.info("文件: " + sourceFile + ", js版本: " + libJsVersion);
				}
			}else{
				FrontLogUtil.info("文件: " + sourceFile + ", lib.js文件不存在");
			}
		} catch (Exception e) {
			FrontLogUtil.error("文件: " + sourceFile + ", lib.js版本号异常", e);
		}

		// lib.css 版本解析
		try {
			// CSS is parsed in its own try, so a lib.js failure does not prevent the lib.css
			// version from being recorded.
			String libCssPath = assetManifestJson.getJSONObject("files").getString("lib.css");
			if(StringUtils.isNotEmpty(libCssPath)){
				// 匹配版本
				String libCssVersion;
				if(libCssPath.contains("?v=")){
					// "v=(.+)"， 用于匹配 a.css?v=bbZZ1212 这种串的版本， 将匹配到 v=bbZZ1212
					libCssVersion = StringUtils.getMatch(libCssPath, paramVersionRegex, 0);
				}else{
					libCssVersion = StringUtils.getMatch(libCssPath, pathVersionRegex, 1);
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
		} catch (Exception e) {
			FrontLogUtil.error("文件: " + sourceFile + ", lib.css版本号异常", e);
		}


		return resultMap;
	}



	
	/**
	 * 搜寻目录下的index.html文件
	 * @param workDir 工作目录
	 * @return 匹配的文件列表
	 */
	public static List<File> searchIndexHtmlFile(String workDir){
		String fileName = "index.html";
		@SuppressWarnings("rawtypes")
		List indexFileList = (List) FileUtils.listFiles(new File(workDir), FileFilterUtils.nameFileFilter(fileName), DirectoryFileFilter.INSTANCE);
		return indexFileList;
	}

	/**
	 * 搜寻目录下的asset-manifest.json文件
	 * @param workDir 工作目录
	 * @return 匹配的文件列表
	 */
	public static List<File> searchAssetFile(String workDir){
		String fileName = "asset-manifest.json";
		@SuppressWarnings("rawtypes")
		List indexFileList = (List) FileUtils.listFiles(new File(workDir), FileFilterUtils.nameFileFilter(fileName), DirectoryFileFilter.INSTANCE);
		return indexFileList;
	}
}
