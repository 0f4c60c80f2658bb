/*
 * Rewrites URLs inside text bodies and collects files by extension. The three transform methods
 * share one scheme: the caller's pattern finds fragments, a greedy quote-or-parenthesis pattern
 * pulls out the URL, entities and punctuation are stripped, and each qualifying fragment is
 * replaced throughout the body. transformGlobal prefixes /build/ paths, transformModule repoints
 * one module's paths, and transformUrlVersion stamps a random v= value on lib.js and lib.css.
 * getNeedFileList walks a folder tree through checkFile and addFile, and replaceMetaString turns a
 * map into script assignments.
 */
package weaver.monitor.robot.upgrade.frontend.util;

import cn.hutool.core.collection.CollectionUtil;
import cn.hutool.core.util.StrUtil;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

/**
 * file 分割处理 生成器
 *
 */
public class FileSplitActionNew {

	/**
	 * Draws len characters uniformly from 62 letters and digits using java.util.Random, so len of
	 * zero or less gives "". Here it only makes the 8-character version values.
	 */
	public static String makeRandomPassword(int len) {
		char[] charr = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ1234567890".toCharArray();
		StringBuilder sb = new StringBuilder();
		Random r = new Random();
		for(int x = 0; x < len; ++x) {
			sb.append(charr[r.nextInt(charr.length)]);
		}
		return sb.toString();
	}

	/**
	 * 全局文件转换
	 *
	 * @param body
	 * @param p
	 * @param needReplacePath
	 * @return
	 */
	public static String transformGlobal(String body, Pattern p, String needReplacePath) {
		// A null or empty prefix returns the body unchanged, since there is nothing to prepend.
		if (StringUtils.isEmpty(needReplacePath)) return body;
		Matcher m = p.matcher(body);
		// Greedy and DOTALL: the group runs from the first '(' or '"' to the last ')' or '"' of
		// the match. Quotes, parentheses, spaces and entities such as "&quot;" are then stripped.
		Pattern urlPattern = Pattern.compile("[(\"](.*)[)\"]", Pattern.DOTALL);
		// m keeps scanning the original string even after body is reassigned, so its match
		// positions stay valid while replacements change the body's length.
		while (m.find()) {
			String fullMatch = m.group();
			Matcher urlMatcher = urlPattern.matcher(fullMatch);
			if (urlMatcher.find()) {
				String urlPath = urlMatcher.group();
				// 从url中将符号全部过滤
				urlPath = urlPath.replaceAll("(&(.*?);)|[\"'() ]", "");
				if (StringUtils.isEmpty(urlPath)) continue;
				URI uri = null;
				try {
					// A fragment that still fails to parse as a URI after stripping is skipped
					// rather than aborting the whole body.
					uri = new URI(urlPath);
				} catch (URISyntaxException e) {
					continue;
				}
				// Only the URI path is tested, so a host or query does not block a match. With
				// needReplacePath "/cloudstore", src="/build/a.js" yields urlPath /build/a.js and
				// becomes src="/cloudstore/build/a.js".
				if (uri.getPath() != null && uri.getPath().startsWith("/build/")) {
					String targetPath = needReplacePath + urlPath.substring(urlPath.indexOf("/build"));
					String replaceVar = fullMatch.replace(urlPath, targetPath);
					// String.replace swaps every occurrence of the fragment in the body, so
					// identical references are rewritten together.
					body = body.replace(fullMatch, replaceVar);
				}
			}
		}
		return body;
	}


	/**
	 * 模块文件转换
	 *
	 * @param body
	 * @param p
	 * @param moduleNeedReplacePath
	 * @param globalNeedReplacePath
	 * @param moduleName
	 * @return
	 */
	public static String transformModule(String body, Pattern p, String moduleNeedReplacePath, String globalNeedReplacePath, String moduleName) {
		Matcher m = p.matcher(body);
		Pattern urlPattern = Pattern.compile("[(\"](.*)[)\"]", Pattern.DOTALL);
		// With global "/cloudstore" and module "portal", pathStart is /cloudstore/build/portal.
		// The URL /cloudstore/build/portal/index.js then becomes moduleNeedReplacePath +
		// /build/portal/index.js, because the text from the first "/build" onward is kept.
		String pathStart = globalNeedReplacePath + "/build/" + moduleName;
		while (m.find()) {
			String fullMatch = m.group();
			Matcher urlMatcher = urlPattern.matcher(fullMatch);
			if (urlMatcher.find()) {
				String urlPath = urlMatcher.group();
				// 从url中将符号全部过滤
				urlPath = urlPath.replaceAll("(&(.*?);)|[\"'() ]", "");
				if (StringUtils.isEmpty(urlPath)) continue;
				URI uri = null;
				try {
					uri = new URI(urlPath);
				} catch (URISyntaxException e) {
					continue;
				}
				if (uri.getPath() != null && uri.getPath().startsWith(pathStart)) {
					String targetPath = moduleNeedReplacePath + urlPath.substring(urlPath.indexOf("/build"));
					String replaceVar = fullMatch.replace(urlPath, targetPath);
					body = body.replace(fullMatch, replaceVar);
				}
			}
		}
		return body;
	}

	/**
	 * 对路径中的version处理
	 *
	 * @param body
	 * @param p
	 * @return
	 */
	public static String transformUrlVersion(String body, Pattern p) {
		if (StringUtils.isEmpty(body)) return body;
		Matcher m = p.matcher(body);
		Pattern urlPattern = Pattern.compile("[(\"](.*)[)\"]", Pattern.DOTALL);
		while (m.find()) {
			String fullMatch = m.group();
			Matcher urlMatcher = urlPattern.matcher(fullMatch);
			if (urlMatcher.find()) {
				String urlPath = urlMatcher.group();
				// 从url中将符号全部过滤
				urlPath = urlPath.replaceAll("(&(.*?);)|[\"'() ]", "");
				if (StringUtils.isEmpty(urlPath)) continue;
				// Only URLs naming lib.css or lib.js get a version stamp; all other matched
				// fragments are left as found.
				if (!StringUtils.contains(urlPath, "lib.css") && !StringUtils.contains(urlPath, "lib.js")) continue;
				String targetPath = urlPath;
				Matcher versionMatcher = Pattern.compile("[?&]v=").matcher(targetPath);
				if (versionMatcher.find()) {
					// For lib.js?v=12345678abc, versionStr is 12345678abc. Its first 8 characters
					// are replaced by 8 random ones, keeping abc, and the cut at start + 1 keeps
					// the "?". A version of 8 characters or fewer is replaced whole.
					String versionStr = targetPath.substring(versionMatcher.end());
					String newVersionStr = "v=" + FileSplitActionNew.makeRandomPassword(8);
					if (versionStr.length() > 8) {
						newVersionStr += versionStr.substring(8);
					}
					targetPath = targetPath.substring(0, versionMatcher.start() + 1) + newVersionStr;
				} else if (targetPath.contains("?")) {
					targetPath = targetPath + "&v=" + FileSplitActionNew.makeRandomPassword(8);
				} else {
					targetPath = targetPath + "?v=" + FileSplitActionNew.makeRandomPassword(8);
				}
				String replaceVar = fullMatch.replace(urlPath, targetPath);
				body = body.replace(fullMatch, replaceVar);
			}
		}
		return body;
	}

	/**
	 * Each entry becomes key="value"; inside one script element, in the map's iteration order. A
	 * null or empty map yields an empty string.
	 */
	public static String replaceMetaString(Map<String, String> metaMap) {
		StringBuilder script = new StringBuilder();
		if (CollectionUtil.isNotEmpty(metaMap)) {
			script.append("<script typescript=\"javascript\">");
			for (Map.Entry<String, String> entry : metaMap.entrySet()) {
				script.append(entry.getKey()).append("=\"").append(entry.getValue()).append("\";");
			}
			script.append("</script>");
		}
		return script.toString();
	}

	/**
	 * 根据模块名称或文件所在文件夹查询文件夹下的文件
	 *
	 * @param moduleName      模块名称
	 * @param baseProjectPath 	获取的文件所在文件夹
	 * @param fileTypes  文件类型 如js css png ttf……
	 * @return
	 */
	public static List<String> getNeedFileList(String moduleName, String baseProjectPath, Set<String> fileTypes) {
		List<String> resultList = new ArrayList<>();
		String MetaFile = baseProjectPath;
		// The module name is appended only when the base path lacks a trailing slash and the name
		// is non-empty. For example, "/web" with "portal" scans /web/portal, while "/web/" scans
		// /web/ itself.
		if (!baseProjectPath.endsWith("/") && !"".equals(FileUtil.null2String(moduleName))) {
			MetaFile = MetaFile + "/" + moduleName;
		}

		File file = new File(MetaFile);

		checkFile(file, fileTypes, resultList);

		return resultList;
	}

	/**
	 * 递归检查文件夹
	 *
	 * @param file
	 * @param fileTypes
	 * @param resultList
	 */
	private static void checkFile(File file, Set<String> fileTypes, List<String> resultList) {
		try {
			// A path that is not a directory is tested as a single file. An exception stops only
			// the directory being listed at that level; outer levels continue, and paths already
			// collected stay in resultList.
			if (file.isDirectory()) {
				File[] files = file.listFiles();
				for (File f : files) {
					if (f.isFile()) {
						addFile(f, fileTypes, resultList);
					} else if (f.isDirectory()) {
						checkFile(f, fileTypes, resultList);
					}
				}

			} else {
				addFile(file, fileTypes, resultList);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static void addFile(File f, Set<String> fileTypes, List<String> resultList) {
		// The type is the text after the last dot, so "a.min.js" gives "js". A name without a dot
		// yields the whole name, a trailing dot yields a blank type that is rejected, and matching
		// against fileTypes is case-sensitive.
		String fileType = f.getName().substring(f.getName().lastIndexOf(".") + 1);
		if (StrUtil.isNotBlank(fileType) && fileTypes.contains(fileType)) {
			resultList.add(f.getPath());
		}
	}
}
