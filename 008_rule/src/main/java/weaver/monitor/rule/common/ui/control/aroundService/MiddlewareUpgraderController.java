/*
 * Drives middleware upgrades through three calls: an environment check for a type, an upload of
 * the package, and the upgrade itself by saved file name, which needs the upload first. Uploads
 * land under ConfigPath.TEMP_DIR_PATH in a directory FileTypeDetector picks from the file name.
 * The upgrade step looks the file up there and in two other directories, then hands the name to
 * the upgrader MiddlewareUpgraderFactory holds for the type. Exceptions reach the caller as
 * BaseException with code "500".
 */
package weaver.monitor.rule.common.ui.control.aroundService;

import cn.hutool.core.io.FileUtil;
import cn.hutool.core.util.StrUtil;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.multipart.MultipartFile;

import weaver.monitor.model.BaseException;
import weaver.monitor.model.HttpResponse;
import weaver.monitor.rule.common.commondetect.constant.ConfigPath;
import weaver.monitor.rule.common.ui.BaseControl;
import weaver.monitor.rule.common.ui.constant.MiddlewareType;
import weaver.monitor.rule.common.ui.services.aroundService.FileTypeDetector;
import weaver.monitor.rule.common.ui.services.aroundService.MiddlewareUpgrader;
import weaver.monitor.rule.common.util.LoggerUtil;

/**
 * 中间件升级功能控制器
 * 支持Tomcat、JDK、Nacos等中间件类型的升级
 */
public class MiddlewareUpgraderController extends BaseControl {

    @Override
    public Object doPost(String operation, HttpServletRequest request, HttpServletResponse response, Map<String, Object> requestBody) {
        // BaseException is logged and rethrown unchanged. Any other exception, such as the
        // factory's IllegalArgumentException for an unknown type in checkEnvironment, is logged
        // and replaced by a "500" BaseException carrying its message.
        try {
            if ("checkEnvironment.json".equals(operation)) {
                return checkEnvironment(requestBody);
            }

            if ("handleFileUpload.json".equals(operation)) {
                return handleFileUpload(request);
            }

            if ("upgradeMiddleware.json".equals(operation)) {
                return upgradeMiddleware(requestBody);
            }

            return null;
        } catch (BaseException e) {
            LoggerUtil.writeErrorLog(e, "业务异常: {}", e.getMessage());
            throw e;
        } catch (Exception e) {
            LoggerUtil.writeErrorLog(e, "系统异常: {}", e.getMessage());
            throw new BaseException("500", "系统内部错误: " + e.getMessage());
        }
    }

    /**
     * 环境检测
     * @param requestBody 请求体，包含中间件类型参数
     * @return 检测结果
     */
    private Object checkEnvironment(Map<String, Object> requestBody) {
        // A non-String value fails the cast and reaches doPost as a system error.
        String middlewareType = (String) requestBody.get("middlewareType");

        if (StrUtil.isBlank(middlewareType)) {
            throw new BaseException("500", "中间件类型不能为空，请指定 middlewareType 参数");
        }

        // 使用工厂模式获取对应的升级器
        MiddlewareUpgrader upgrader = MiddlewareUpgraderFactory.getUpgrader(middlewareType);
        // The reply is "ok" only when the upgrader's check returns without throwing; the check
        // reports problems solely through exceptions.
        upgrader.checkEnvironment();

        return HttpResponse.createInstance("ok");
    }

    /**
     * 处理文件上传
     * @param request HTTP请求对象
     * @return 上传结果
     */
    private Object handleFileUpload(HttpServletRequest request) {
        // The file is read from a request attribute named "file", so a MultipartFile must be
        // stored there before doPost runs; when it is absent or empty, the else branch rejects the
        // call.
        MultipartFile multipartFile = (MultipartFile) request.getAttribute("file");
        if (multipartFile != null && !multipartFile.isEmpty()) {
            // 只保留文件名部分，防止路径穿越
            String filename = FileUtil.getName(StrUtil.nullToEmpty(multipartFile.getOriginalFilename()));

            // 验证文件名
            if (StrUtil.isBlank(filename)) {
                // Reached when the client sent no original name, since nullToEmpty turns null into
                // an empty string before getName.
                throw new BaseException("500", "文件名不能为空");
            }

            // 检查文件类型是否被支持
            if (!FileTypeDetector.isAllowedFileType(filename)) {
                // Only the name is passed to the detector, so the type decision rests on the file
                // name alone.
                throw new BaseException("500", "不允许上传的文件类型");
            }

            // 检测文件对应的中间件类型
            String detectedType = FileTypeDetector.detectMiddlewareType(filename);

            // 根据检测到的类型确定保存目录
            String uploadDir = FileTypeDetector.getRecommendedUploadDir(filename);

            // 保存文件
            String savedPath = saveFile(multipartFile, filename, uploadDir);

            // 返回详细的上传结果
            Map<String, Object> result = new HashMap<>();
            result.put("message", "文件上传成功");
            result.put("fileName", filename);
            result.put("savedPath", savedPath);
            result.put("detectedType", detectedType);
            // This list is fixed text, not read from MiddlewareUpgraderFactory, so it does not
            // follow what the factory registers.
            result.put("supportedTypes", new String[]{"tomcat", "jdk", "nacos"});

            LoggerUtil.writeInfoLog("文件上传成功: {}, 检测类型: {}, 保存路径: {}",
                filename, detectedType, savedPath);

            return HttpResponse.createInstance(result);
        } else {
            throw new BaseException("500", "文件上传失败：未找到有效文件");
        }
    }

    /**
     * 执行中间件升级
     * @param requestBody 请求体
     * @return 升级结果
     */
    private Object upgradeMiddleware(Map<String, Object> requestBody) {
        String fileName = (String) requestBody.get("fileName");
        String targetId = (String) requestBody.get("targetId");
        String middlewareType = (String) requestBody.get("middlewareType");

        // 参数校验
        if (StrUtil.isBlank(fileName)) {
            throw new BaseException("500", "文件名不能为空");
        }
        // 文件名只能是上传时保存的文件名部分，不能包含路径
        if (!fileName.equals(FileUtil.getName(fileName)) || ".".equals(fileName) || "..".equals(fileName)) {
            // For example conf/a.zip gives getName a.zip, which differs, so it is refused; . and
            // .. are listed separately so they are refused even though they hold no directory
            // part.
            throw new BaseException("500", "文件名不合法: " + fileName);
        }
        if (StrUtil.isBlank(targetId)) {
            throw new BaseException("500", "目标ID不能为空");
        }
        if (StrUtil.isBlank(middlewareType)) {
            throw new BaseException("500", "中间件类型不能为空，请指定 middlewareType 参数");
        }

        // 验证中间件类型是否支持
        if (!MiddlewareUpgraderFactory.isSupported(middlewareType)) {
            // Checked before getUpgrader, so an unknown type gets this message instead of the
            // factory's IllegalArgumentException.
            throw new BaseException("500", "不支持的中间件类型: " + middlewareType);
        }

        // 验证文件是否存在
        validateFileExists(fileName, middlewareType);

        // 使用工厂模式获取对应的升级器
        MiddlewareUpgrader upgrader = MiddlewareUpgraderFactory.getUpgrader(middlewareType);

        // 执行升级操作
        try {
            LoggerUtil.writeInfoLog("开始升级中间件: {}, 文件: {}, 目标: {}", middlewareType, fileName, targetId);
            upgrader.upgradeMiddleware(fileName, targetId);
            LoggerUtil.writeInfoLog("中间件升级完成: {}", middlewareType);
        } catch (Exception e) {
            LoggerUtil.writeErrorLog(e, "中间件升级失败: {}", e.getMessage());
            // Any failure inside the upgrader, a BaseException included, is logged here and
            // rewrapped with the upgrade-failed prefix, then logged again by doPost.
            throw new BaseException("500", "升级失败: " + e.getMessage());
        }

        MiddlewareType type = MiddlewareType.fromType(middlewareType);
        return HttpResponse.createInstance(type.getSuccessMessage());
    }

    /**
     * 验证文件是否存在
     * @param fileName 文件名
     * @param middlewareType 中间件类型
     */
    private void validateFileExists(String fileName, String middlewareType) {
        // 检查特定类型的目录
        String[] possibleDirs = {
            middlewareType + "-update",
            FileTypeDetector.getRecommendedUploadDir(fileName),
            "general-update"
        };

        boolean fileFound = false;
        for (String dir : possibleDirs) {
            // TEMP_DIR_PATH is joined to the directory name with no separator, the same form
            // saveFile uses, so lookup and save paths match. For type tomcat and file x.zip this
            // tries tomcat-update first, then the recommended directory, then general-update; the
            // first existing path wins.
            File file = new File(ConfigPath.TEMP_DIR_PATH + dir + File.separator + fileName);
            if (file.exists()) {
                fileFound = true;
                LoggerUtil.writeInfoLog("找到文件: {}", file.getAbsolutePath());
                break;
            }
        }

        // Only existence is checked; the directory that held the file is not passed on, so the
        // upgrader receives just the bare name.
        if (!fileFound) {
            throw new BaseException("500", "未找到上传的文件: " + fileName + "，请先上传文件");
        }
    }

    /**
     * 保存上传的文件
     * @param multipartFile 上传的文件
     * @param filename 文件名
     * @param uploadDir 上传目录（根据文件类型确定）
     * @return 保存后的文件路径
     */
    private String saveFile(MultipartFile multipartFile, String filename, String uploadDir) {
        try {
            // 确定上传路径
            File fileUploadPath = new File(ConfigPath.TEMP_DIR_PATH + uploadDir);
            FileUtil.mkdir(fileUploadPath);
            // clean empties the directory that mkdir has just ensured exists, so each upload
            // deletes every file left there by earlier uploads.
            FileUtil.clean(fileUploadPath);

            // 检查文件是否已存在，如果存在则删除
            File uploadFile = new File(fileUploadPath, filename);
            if (uploadFile.exists()) {
                FileUtil.del(uploadFile);
                LoggerUtil.writeInfoLog("文件已存在，将被删除: {}", uploadFile.getAbsolutePath());
            }

            // 保存文件
            multipartFile.transferTo(uploadFile);

            String savedPath = uploadFile.getAbsolutePath();
            LoggerUtil.writeInfoLog("文件保存成功: {}", savedPath);
            return savedPath;
        } catch (IOException e) {
            LoggerUtil.writeErrorLog(e, "文件保存失败: {}", e.getMessage());
            throw new BaseException("500", "文件保存失败: " + e.getMessage());
        }
    }
}
