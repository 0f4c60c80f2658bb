/*
 * Accepts a multipart POST that uploads files into a plugin repository directory and, when asked,
 * unpacks them as plugins. doPost rejects the request if MIYAO holds no keys or the caller's IP
 * fails checkIp. It then collects the md5, time, key, dir and flag fields and the file parts, and
 * validates them with checkSalt. Next it decrypts key with the configured salt, requires the
 * result to be a current MIYAO entry and removes that entry. Each file part is written by
 * dealFileItem into plugin/repo under the robot root, or into the decrypted dir if one is given.
 * With a decrypted flag of "plugin", dealPlugin unzips the file and moves the result to
 * plugin/update.
 */
package weaver.monitor.robot.core.servlet;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import weaver.monitor.robot.core.annotation.AnnotationServlet;
import weaver.monitor.robot.core.helper.HelperRobot;
import weaver.monitor.robot.core.util.AESCoder;
import weaver.monitor.robot.core.util.UtilFile;
import weaver.monitor.robot.core.util.UtilProperties;
import weaver.monitor.robot.core.util.UtilString;
import weaver.monitor.robot.core.util.UtilZip;

/**
 * 机器人文件上传Servlet
 */
@AnnotationServlet(type = "/robot/upload")
@WebServlet(name = "ServletRobotUpload", urlPatterns = { "/robot/upload" })
public class ServletRobotUpload extends ServletBase {

	private static final long serialVersionUID = 1L;

	/**
	 * 上传文件缓存大小
	 */
	private static final int BUFFER_SIZE = (int) Math.pow(2, 20);
	/**
	 * 日志类
	 */
	private static Logger logger = LogManager.getLogger(ServletRobotUpload.class.getName());

	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response)
	        throws ServletException, IOException {
		response.setHeader("Content-type", "text/html;charset=UTF-8");
		PrintWriter pw = response.getWriter();
		if (MIYAO.size() == 0) {
			logger.error("ServletRobotUpload MIYAO is null,{}", MIYAO);
			sendMsg(pw, 0, "error");
			return;
		}
		if (!checkIp(getIPAddress(request))) {
			logger.error("ServletRobotUpload checkIp error,{}", getIPAddress(request));
			sendMsg(pw, 0, "error");
			return;
		}
		String md5 = null;
		String time = null;
		String key = null;
		String dir = null;
		String flag = null;
		// 创建一个工厂
		DiskFileItemFactory factory = new DiskFileItemFactory();
		// 创建一个解析器
		ServletFileUpload upload = new ServletFileUpload(factory);
		// 内存缓存阈值
		factory.setSizeThreshold(BUFFER_SIZE);
		// 临时文件存放路径
		factory.setRepository(new File(HelperRobot.getInstance().getRobotRootPath()));
		// 处理乱码
		upload.setHeaderEncoding("UTF-8");
		//根据Servlet request判断是否是文件上传请求
		if (!ServletFileUpload.isMultipartContent(request)) {
			logger.error("ServletRobotUpload not MultipartContent,{}", request.getRequestURI());
			return;
		}
		// File parts are only gathered here and are written after every field has been checked, so
		// a rejected request stores nothing in the repository.
		List<FileItem> fileItems = new ArrayList<>();
		try {
			// 解析请求
			List<FileItem> list = upload.parseRequest(request);

			for (FileItem item : list) {
				if (item.isFormField()) {
					// 判断是否是普通表单组件
					String name = item.getFieldName(); // name属性
					String value = item.getString(); // value属性
					// Field names not listed are ignored, and a repeated name keeps its last
					// value.
					if ("md5".equals(name)) {
						md5 = value;
					} else if ("time".equals(name)) {
						time = value;
					} else if ("key".equals(name)) {
						key = value;
					} else if ("dir".equals(name)) {
						dir = value;
					} else if ("flag".equals(name)) {
						flag = value;
					}
				} else {// 是上传文件组件
					fileItems.add(item);
				}
			}
		} catch (FileUploadException e) {
			logger.error("ServletRobotUpload get parameter error : ", e);
			sendMsg(pw, 0, "error");
			return;
		}

		if (!checkSalt(dir, flag, key, md5, time)) {
			logger.error("ServletRobotUpload checkSalt error");
			sendMsg(pw, 0, "error");
			return;
		}

		String salt = (String) UtilProperties.getInstance().get("weaver.monitor.robot.salt");
		String miyao = null;
		try {
			miyao = AESCoder.decrypt(key, salt);
			if (!MIYAO.containsKey(miyao)) {
				logger.error("ServletRobotUpload MIYAO error 1,{},{}", MIYAO, miyao);
				sendMsg(pw, 0, "error");
				return;
			}
		} catch (Exception e) {
			sendMsg(pw, 0, "error");
			logger.error("ServletRobotUpload AESCoder decrypt error : ", e);
			return;
		}
		// 用过就扔了吧
		MIYAO.remove(miyao);

		String repoPath = HelperRobot.getInstance().getRobotRootPath() + "/plugin/repo/"; // 插件库位置

		// dir不为空的话就解密
		if (!StringUtils.isEmpty(dir)) {
			try {
				repoPath = AESCoder.decrypt(dir, salt);
			} catch (Exception e) {
				logger.error("ServletRobotUpload AESCoder.decrypt dir error ", e);
				sendMsg(pw, 0, "error");
				return;
			}
		}
		File repo = new File(repoPath);

		// createParentPath builds the missing ancestors and mkdir adds the last level; the second
		// exists check catches a failure to create it.
		if (!repo.exists()) {
			createParentPath(repo);
			repo.mkdir();
		}
		Map<String, Object> result = new HashMap<>();
		if (!repo.exists()) {
			result.put("status", 0);

			result.put("msg", "upload file error because of create repo dir error");
			sendMsg(pw, result);
			return;
		}

		try {
			// Any decrypted flag other than "plugin" only stores the files. An exception on one
			// file ends the loop, so earlier files stay written, later ones are skipped and the
			// reply reports an error.
			flag = AESCoder.decrypt(flag, salt);
			for (FileItem fileItem : fileItems) {
				if (fileItem == null) {
					continue;
				}
				receivePlugin(fileItem, repoPath, flag);
			}
			sendMsg(pw, 1, "receive plugin success ");
		} catch (Exception e) {
			logger.error("receive plugin error :", e);
			sendMsg(pw, 0, "receive plugin error ");
		}
	}

	/**
	 * 接收
	 * 
	 * @param fileItem
	 * @param repoPath
	 * @param flag
	 * @throws Exception
	 */
	private void receivePlugin(FileItem fileItem, String repoPath, String flag) throws Exception {
		// A null name means the part was skipped, so there is nothing to unpack.
		String fileName = dealFileItem(fileItem, repoPath);
		if (UtilString.isEmpty(fileName)) {
			return;
		}
		if ("plugin".equals(flag)) {
			dealPlugin(repoPath, fileName);
		}
	}

	/**
	 * 创建父目录
	 */
	public static void createParentPath(File file) {
		// mkdirs already creates every missing ancestor, so the recursive call finds the parent
		// present and stops; a bare name with no parent does nothing.
		File parentFile = file.getParentFile();
		if (null != parentFile && !parentFile.exists()) {
			parentFile.mkdirs();
			createParentPath(parentFile);
		}
	}

	/**
	 * return : file name
	 */
	private String dealFileItem(FileItem item, String repoPath) {
		// Returns the stored name, or null for a form field, a blank name or a path outside
		// repoPath; write failures are rethrown as IllegalStateException.
		if (item.isFormField()) {
			// form表单参数
			item.delete();
			return null;
		}
		String fileName = item.getName();
		if (fileName == null || fileName.trim().equals("")) {
			return null;
		}
		InputStream in = null;
		BufferedInputStream bufferedIn = null;
		FileOutputStream fileOut = null;
		BufferedOutputStream bufferedOut = null;
		try {
			if (!isInsideDir(repoPath, fileName)) {
				logger.error("upload file name outside repo : {}", fileName);
				return null;
			}
			in = item.getInputStream();
			bufferedIn = new BufferedInputStream(in, BUFFER_SIZE);
			fileOut = new FileOutputStream(repoPath + "/" + fileName);
			bufferedOut = new BufferedOutputStream(fileOut, BUFFER_SIZE);
			byte[] buffer = new byte[BUFFER_SIZE];
			int len = 0;
			while ((len = bufferedIn.read(buffer)) > 0) {
				bufferedOut.write(buffer, 0, len);
			}
			bufferedOut.flush();
			logger.info("upload file success : {}", fileName);
			return fileName;
		} catch (Exception e) {
			logger.error("deal FileItem error", e);
			throw new IllegalStateException("deal FileItem error", e);
		} finally {
			try {
				if (bufferedOut != null) {
					bufferedOut.close();
				}
				if (fileOut != null) {
					fileOut.close();
				}
				if (bufferedIn != null) {
					bufferedIn.close();
				}
				if (in != null) {
					in.close();
				}
			} catch (IOException e) {
				logger.error("dealFileItem close stream error", e);
			}
			// Deleting the item removes any temporary file the factory made for it in the robot
			// root, on success and on failure alike.
			item.delete();
		}
	}

	/**
	 * 判断文件是否位于目录内
	 */
	private static boolean isInsideDir(String baseDir, String fileName) throws IOException {
		// Canonical paths resolve "." and "..", so for base /a/repo the name "../b.zip" gives
		// /a/b.zip and fails. Appending the separator keeps a sibling such as /a/repo2/x.zip from
		// matching /a/repo.
		String base = new File(baseDir).getCanonicalPath();
		String target = new File(baseDir, fileName).getCanonicalPath();
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		return target.startsWith(prefix);
	}

	/**
	 * 处理插件上传的压缩文件
	 */
	private void dealPlugin(String repoPath, String fileName) {
		try {
			// The archive is expanded into the repository itself; a failure stops before the zip
			// is deleted or anything is moved.
			UtilZip.unzip(repoPath + "/" + fileName, repoPath);
		} catch (Exception e) {
			logger.error("dealPlugin unzip file error", e);
			throw new IllegalStateException("dealPlugin unzip file error", e);
		}

		// 删除上传的zip
		UtilFile.delete(repoPath + "/" + fileName);
		logger.debug("delete plugin : {} ", repoPath + "/" + fileName);
		// 将解压后的文件夹移至update文件夹下
		String updatePath = HelperRobot.getInstance().getRobotRootPath() + "/plugin/update/";
		UtilFile.createDirs(updatePath);
		// Every ".zip" in the name is removed, so "report.zip" leads to a folder named report in
		// the repository being passed to UtilFile.rename with the update path as destination.
		String dirName = fileName.replace(".zip", "");
		UtilFile.rename(repoPath + "/" + dirName, updatePath, dirName);
	}

}
