/*
 * Trims a file path down to the directory of the server instance it lies in, and maps server
 * indices to directory names. A flag fixed at class load picks the naming scheme: aliases from
 * InstallConstant.SERVERPATH_LIST, or InstallConstant.SERVERPATH followed by a number 0 to 19.
 * Every method branches on that flag. Matching works on the path text, and an optional groupN
 * subdirectory is kept in the trimmed result.
 */
package weaver.monitor.rule.common.util;

import java.io.File;
import java.nio.file.Paths;

import weaver.monitor.core.PlatformConfigHelper;
import weaver.monitor.rule.common.constant.InstallConstant;
import weaver.monitor.rule.common.middleware.MiddlewareContext;

public class ServerNameUtil {

	/**
	 * Set only in the static block below, so it is computed once at class load and never reset.
	 */
	static boolean hasAliase = false;

	static {
		// 配置了别名列表时按别名匹配服务目录
		if (InstallConstant.SERVERPATH_LIST != null) {
			hasAliase = true;
		}
	}

	/**
	 * 截取到服务目录（含 group 子目录）为止的安装路径
	 */
	public static String getE10ServerInstallPath(String path) {
		if (path == null) {
			return null;
		}
		// Normalizing through Paths and appending a separator lets a server directory at the very
		// end of the path still match the separator-bounded patterns below.
		path = Paths.get(path) + File.separator;
		if (hasAliase) {
			for (String s : InstallConstant.SERVERPATH_LIST) {
				// Separators on both sides stop a short name from matching inside a longer one;
				// with SERVERPATH written S, /S1/ is not found in /opt/S10/bin/.
				String serverDir = File.separator + s + File.separator;
				if (path.contains(serverDir)) {
					if (!path.contains(serverDir + "group")) {
						return path.substring(0, path.indexOf(serverDir) + serverDir.length());
					} else {
						// Only group0 to group19 are probed; for a higher number the loop ends
						// without returning and the search moves on. For /opt/S1/group2/lib/ the
						// result is /opt/S1/group2/.
						for (int i = 0; i < 20; i++) {
							String groupDir = serverDir + "group" + i + File.separator;
							if (path.contains(groupDir)) {
								return path.substring(0, path.indexOf(groupDir) + groupDir.length());
							}
						}
					}
				}
			}
		} else {
			// 从 SERVERPATH0 开始遍历
			for (int i = 0; i < 20; i++) {
				String serverDir = File.separator + InstallConstant.SERVERPATH + i + File.separator;
				if (path.contains(serverDir)) {
					if (!path.contains(serverDir + "group")) {
						return path.substring(0, path.indexOf(serverDir) + serverDir.length());
					} else {
						for (int i1 = 0; i1 < 20; i1++) {
							String groupDir = serverDir + "group" + i1 + File.separator;
							if (path.contains(groupDir)) {
								return path.substring(0, path.indexOf(groupDir) + groupDir.length());
							}
						}
					}

				}
			}
		}
		// Reached when no server directory matched. The literal forward slashes match only paths
		// that use them, and this result has no trailing separator.
		if (path.contains("versionupgrade/dockerserver/ecology")) {
			path = path.substring(0, path.indexOf("versionupgrade/dockerserver/ecology") + "versionupgrade/dockerserver/ecology".length());
		}
		return path;
	}
	/**
	 * 针对docker集群容器
	 */
	public static String getE10ServerPath(String path) {
		if (path == null) {
			return null;
		}
		path = Paths.get(path) + File.separator;
		// A plain substring test: any path containing front, even inside a longer name, is cut
		// right after it, and this takes precedence over every later rule.
		if (path.contains("front")) {
			String separator = "front";
			return path.substring(0, path.indexOf(separator) + separator.length())+"/";
		}
		if (path.contains("dockerserver/ecology")) {
			String separator = "dockerserver/ecology";
			return path.substring(0, path.indexOf(separator) + separator.length())+"/";
		}
		if (hasAliase) {
			for (String s : InstallConstant.SERVERPATH_LIST) {
				String serverDir = File.separator + s + File.separator;
				if (path.contains(serverDir)) {
					if (!path.contains(serverDir + "group")) {
						return path.substring(0, path.indexOf(serverDir) + serverDir.length());
					} else {
						for (int i = 0; i < 20; i++) {
							String groupDir = serverDir + "group" + i + File.separator;
							if (path.contains(groupDir)) {
								return path.substring(0, path.indexOf(groupDir) + groupDir.length());
							}
						}
					}
				}
			}
		} else {
			for (int i = 0; i < 20; i++) {
				String serverDir = File.separator + InstallConstant.SERVERPATH + i + File.separator;
				if (path.contains(serverDir)) {
					if (!path.contains(serverDir + "group")) {
						return path.substring(0, path.indexOf(serverDir) + serverDir.length());
					} else {
						for (int i1 = 0; i1 < 20; i1++) {
							String groupDir = serverDir + "group" + i1 + File.separator;
							if (path.contains(groupDir)) {
								return path.substring(0, path.indexOf(groupDir) + groupDir.length());
							}
						}
					}

				}
			}
		}

		return path;
	}

    /**
     * Builds installPath/serverName/[package/]fragment+package/, with the package level only when
     * PlatformConfigHelper.OnetoMany is false. A path that already holds the fragment plus package
     * is returned unchanged, so calling this on its own output does not nest again.
     */
    public static String generateServerInstallPathInDomain(int index, String installPath, String replacePackageName) {
		if (installPath.contains(MiddlewareContext.getDomainDirFragment() + replacePackageName)) {
			return installPath;
		}
		String domainInstallPath = installPath;
		domainInstallPath += File.separator + getServerNameByIndex(index) + File.separator;
		if (!PlatformConfigHelper.OnetoMany) {
			domainInstallPath += replacePackageName + File.separator;
		}
		domainInstallPath += MiddlewareContext.getDomainDirFragment() + replacePackageName + File.separator;
		return domainInstallPath;
    }

	/**
	 * With aliases, index 0 still gives SERVERPATH, and an index inside the list gives the alias
	 * at that position. Anything else falls back to SERVERPATH plus the number; with three
	 * aliases, index 5 gives SERVERPATH followed by 5.
	 */
	public static String getServerNameByIndex(int index) {
		if (hasAliase) {
			if (index == 0) {
				return InstallConstant.SERVERPATH;
			}
			if (index >= InstallConstant.SERVERPATH_LIST.length) {
				return InstallConstant.SERVERPATH + index;
			}
			for (int i = 0; i < InstallConstant.SERVERPATH_LIST.length; i++) {
				if (i == index) {
					return InstallConstant.SERVERPATH_LIST[i];
				}
			}
		}
		return InstallConstant.SERVERPATH + index;
	}

	/**
	 * Unlike the trimming methods, this tests bare substrings with no separators around them.
	 */
	public static boolean containsServerName(String path) {
		if (!hasAliase) {
			return path.contains(InstallConstant.SERVERPATH);
		}

		for (String s : InstallConstant.SERVERPATH_LIST) {
			if (path.contains(s)) {
				return true;
			}
		}
		return false;
	}

    public static int getIndexOfServerNameWithLength(String path) {
		if (!hasAliase) {
			// Without aliases a fixed 11 is added to the match position; with aliases the matched
			// alias's own length is added.
			return path.indexOf(InstallConstant.SERVERPATH) + 11;
		}

		for (String s : InstallConstant.SERVERPATH_LIST) {
			int index = path.indexOf(s);
			if (index != -1) {
				return index + s.length();
			}

		}
		return -1;
    }
    /**
     * Aliases are tried in list order, so this gives the position of the first listed alias found,
     * not the earliest match in the path; -1 when none occurs.
     */
    public static int indexOf(String path) {
		if (!hasAliase) {
			return path.indexOf(InstallConstant.SERVERPATH);
		}

		for (String s : InstallConstant.SERVERPATH_LIST) {
			int index = path.indexOf(s);
			if (index != -1) {
				return index;
			}

		}
		return -1;
    }

}
