/*
 * Static file helpers: path validation and separator normalisation, creating a file with its
 * parent directories, writing a StringBuilder log to disk, turning exceptions into stack-trace
 * text, and copying files or directories with commons-io. The copy and string-write helpers
 * rethrow any failure as an unchecked RuntimeException. The path-check and log helpers print the
 * exception and return false or nothing.
 */
package weaver.monitor.robot.e10.util;

import cn.hutool.core.util.StrUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.Charset;
import java.util.Objects;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;

/**
 * 文件工具类
 */
public class FileUtil {

	/**
	 * The whole string must match: an optional drive letter and colon, then only ASCII letters,
	 * digits, '/', '.', '_' and '-'. For example, "C:/data/zk_1.zip" matches, while "/tmp/a b"
	 * fails on the space and any backslash path fails.
	 */
	public static final Pattern PATH_PARRERN = Pattern.compile("^([a-zA-Z]:)?[a-zA-Z0-9/._\\-]*");

	private static final Pattern namePattern = Pattern
			.compile("[`~!@#$%^&+=|{}':;'\\/\\\\,\"\\[\\]<>/?~！@#￥%……&*——+|{}【】‘；：”“’。，、？]");
	/**
	 * 路径合法性判定
	 */
	public static boolean isLegalPath(String path) {

		// Blank input, "../", "..\\" and NUL are rejected before the pattern, so "a/../b" fails
		// even though every character of it is allowed by PATH_PARRERN.
		if (!StrUtil.isBlank(path) && !path.contains("../") && !path.contains("..\\") && !path.contains("\0")) {
			return PATH_PARRERN.matcher(path).matches();
		}

		return false;
	}

	/**
	 * 统一路径分隔符为/，并合并重复的分隔符
	 */
	public static String filePath(String filePath) { // 处理文件路径
        if(Objects.isNull(filePath)){
            return null;
        }
		// Backslashes become '/' first and runs of '/' then collapse, so "C:\\a\\\\b//c" becomes
		// "C:/a/b/c".
		return filePath.replaceAll("\\\\", "/").replaceAll("/+", "/");
	}

	/**
	 * 将指定信息输出到控制台并追加到sb
	 */
	public static void writeFileToLog(String content,StringBuilder sb) {
		System.err.println(content);
		// The newline goes before each entry, so the collected text starts with "\n" and its last
		// entry has no trailing newline.
		sb.append("\n");
		sb.append(content);
	}

	/**
	 * 获取异常信息字符串
	 */
	public static String getErrorInfoFromException(Exception e) {
		try {
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			e.printStackTrace(pw);
			// The CRLF on both sides sets the stack trace apart as its own block when it is
			// concatenated into log text.
			return "\r\n" + sw.toString() + "\r\n";
		} catch (Exception e2) {
			return "bad getErrorInfoFromException";
		}
	}

	/**
	 * null值转空字符串
	 */
	public static String null2String(Object s) {
		return s == null ? "" : s.toString();
	}

	/**
	 * 文件路径检查
	 */
	public static boolean checkFilePathAndCreate(String path, boolean needCreate) { // 检查创建文件路径
		path=StrUtil.nullToEmpty(path);
		try {
			// A null path is turned into "" above and returns false here.
			if ("".equals(path)) {
				return false;
			}
			path = filePath(path);
			File fileA = new File(path);
			// Any existing path counts, file or directory. With needCreate, parent directories and
			// an empty file are created. Any exception is printed and reported as false.
			if (fileA.exists()) {
				return true;
			}
			if (needCreate) {
				fileA.getParentFile().mkdirs();
				fileA.createNewFile();
				return true;
			}
			return false;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

    /**
     * 将stringbuilder中的内容写入指定的文件
     */
	public static void pushToLogFile(String logfilepath,StringBuilder sb) {

		try {
			if (null == logfilepath || "".equals(logfilepath))
				return;
			FileUtil.checkFilePathAndCreate(filePath(logfilepath), true);
			File logfile = new File(logfilepath);

			if (!logfile.exists()) {
				logfile.createNewFile();
			}
			// FileOutputStream opens without append, so each call replaces the file with the whole
			// builder content, encoded in the platform default charset.
			FileOutputStream out = new FileOutputStream(logfile);

            out.write(sb.toString().getBytes());
			out.flush();
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 文件或目录拷贝
	 */
	public static void copy(String srcPath, String destDirPath) {
		File srcFile = new File(srcPath);
		if (srcFile.exists()) {
			if (srcFile.isDirectory()) {
				// A directory is copied as a subdirectory named after the source inside
				// destDirPath. A file keeps its name inside destDirPath.
				copyDirToDir(srcPath, destDirPath);
			} else {
				copyFileToDir(srcPath, destDirPath);
			}
		} else {
			// A missing source throws instead of returning quietly, unlike the path helpers above.
			throw new RuntimeException("源文件不存在，文件: " + srcPath);
		}
	}

	/**
	 * 拷贝文件夹到指定目录
	 */
	public static void copyDirToDir(String sourceDirPath, String destinationDirPath) {
		try {
			FileUtils.copyDirectoryToDirectory(new File(sourceDirPath), new File(destinationDirPath));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * 文件拷贝
	 */
	public static void copyFileToDir(String sourceFilePath, String destinationDirPath) {
		try {
			FileUtils.copyFileToDirectory(new File(sourceFilePath), new File(destinationDirPath));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * 文件拷贝
	 */
	public static void copyFileToDir(File sourceFileFile, File destinationDirFile) {
		try {
			FileUtils.copyFileToDirectory(sourceFileFile, destinationDirFile);
		}catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * 文件拷贝
	 */
	public static void copyFile(String sourceFilePath, String destinationFilePath) {
		try {
			FileUtils.copyFile(new File(sourceFilePath), new File(destinationFilePath));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * 将字符串写入文件
	 */
	public static void writeStringToFile(File file, String data) {
		try {
			// The file is overwritten, not appended to, using the JVM default charset.
			FileUtils.writeStringToFile(file, data, Charset.defaultCharset());
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

}
