/*
 * Keeps a single authorization code in a file under the config directory and answers whether it is
 * currently valid. saveAuthCode checks a code with AuthCodeValidator before writing it, and
 * getAuthStatus reads the file back, validates it again and caches the boolean result together
 * with the day it was computed. The cache lives in static fields shared by all callers. Saving,
 * deleting and forceRevalidate clear it, so the next status check goes back to the file.
 * isAuthorized and getAuthInfo both build on getAuthStatus.
 */
package weaver.monitor.rule.common.util;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import weaver.monitor.rule.common.commondetect.constant.ConfigPath;

/**
 * 授权文件管理器
 * 负责授权文件的保存、读取、验证逻辑
 *
 */
public class AuthFileManager {
    
    private static final String AUTH_FILE_NAME = "restore.key";
    /**
     * Directory that holds the code file. saveAuthCode creates it on demand, and getAuthFilePath
     * joins it with AUTH_FILE_NAME.
     */
    private static final String AUTH_DIR = ConfigPath.CONFIG_PATH + "monitorAuth";
    private static final DateTimeFormatter DATE_FORMATTER = DateTimeFormatter.ofPattern("yyyyMMdd");
    private static volatile AuthFileManager instance;
    
    // 缓存授权状态，每天重新验证
    private static volatile Boolean cachedAuthStatus = null;
    /**
     * Day (yyyyMMdd) on which cachedAuthStatus was computed. updateCache sets both fields together
     * and clearCache resets both to null.
     */
    private static volatile String cachedDate = null;
    
    /**
     * Double-checked locking over the volatile field creates at most one instance. The cache
     * fields are static, though, so they are shared even apart from this singleton.
     */
    public static AuthFileManager getInstance() {
        if (instance == null) {
            synchronized (AuthFileManager.class) {
                if (instance == null) {
                    instance = new AuthFileManager();
                }
            }
        }
        return instance;
    }
    
    /**
     * 保存授权码内容
     */
    public boolean saveAuthCode(String authCode) {
        try {
            // 先验证授权码是否有效
            AuthCodeValidator.ValidationResult result = AuthCodeValidator.getInstance().validateAuthCode(authCode);
            // Rejected codes are never written, so a failed save leaves any earlier file and the
            // cache untouched.
            if (!result.isSuccess()) {
                LoggerUtil.writeInfoLog("Invalid auth code, not saving: {}", result.getMessage());
                return false;
            }
            
            // 确保目录存在
            cn.hutool.core.io.FileUtil.mkdir(AUTH_DIR);
            
            // 写入文件
            String filePath = getAuthFilePath();
            // The bytes are written untrimmed, while getAuthStatus trims what it reads, so
            // surrounding whitespace in the saved code does not affect later validation.
            Files.write(Paths.get(filePath), authCode.getBytes());
            
            // 清空缓存，强制重新验证
            clearCache();
            
            LoggerUtil.writeInfoLog("Auth code saved successfully to: {}", filePath);
            return true;
            
        } catch (Exception e) {
            LoggerUtil.writeErrorLog(e, "Failed to save auth code");
            return false;
        }
    }
    
    /**
     * 获取授权状态（带缓存）
     */
    public AuthStatus getAuthStatus() {
        try {
            // The cache key is the calendar day. For example, a result cached on 20240101 is
            // reused until the first call on 20240102, which re-reads the file.
            String today = LocalDate.now().format(DATE_FORMATTER);
            
            // 检查缓存是否有效（同一天内）
            if (cachedAuthStatus != null && today.equals(cachedDate)) {
                // A cache hit returns only the stored boolean with a fixed message, so the
                // validator's original failure message is not repeated here.
                return new AuthStatus(cachedAuthStatus, "从缓存获取");
            }
            
            // 缓存过期，重新验证
            String filePath = getAuthFilePath();
            File authFile = new File(filePath);
            
            // A missing file is cached as invalid for the rest of the day, so later calls skip the
            // file check until the day changes or the cache is cleared.
            if (!authFile.exists()) {
                updateCache(false, today);
                return new AuthStatus(false, "授权文件不存在");
            }
            
            // Trimming means a file holding only whitespace counts as empty.
            String authCode = new String(Files.readAllBytes(Paths.get(filePath))).trim();
            if (authCode.isEmpty()) {
                updateCache(false, today);
                return new AuthStatus(false, "授权文件为空");
            }
            
            // 验证授权码
            AuthCodeValidator.ValidationResult result = AuthCodeValidator.getInstance().validateAuthCode(authCode);
            
            // 更新缓存
            updateCache(result.isSuccess(), today);
            
            if (result.isSuccess()) {
                LoggerUtil.writeInfoLog("Auth verification successful from file");
                return new AuthStatus(true, "授权验证成功");
            } else {
                LoggerUtil.writeInfoLog("Auth verification failed: {}", result.getMessage());
                return new AuthStatus(false, result.getMessage());
            }
            
        } catch (Exception e) {
            LoggerUtil.writeErrorLog(e, "Failed to verify auth from file");
            // A read or validation error is also cached as invalid for today, so one failure keeps
            // blocking until the next day or until clearCache runs.
            updateCache(false, LocalDate.now().format(DATE_FORMATTER));
            return new AuthStatus(false, "验证过程出现错误: " + e.getMessage());
        }
    }
    
    /**
     * 快速检查授权是否有效
     */
    public boolean isAuthorized() {
        // May be answered from the daily cache without touching the file.
        return getAuthStatus().isValid();
    }
    
    /**
     * 强制重新验证（忽略缓存）
     */
    public AuthStatus forceRevalidate() {
        // Clearing first makes getAuthStatus miss the cache and validate the file again.
        clearCache();
        return getAuthStatus();
    }
    
    /**
     * 删除授权文件
     */
    public boolean removeAuthCode() {
        try {
            String filePath = getAuthFilePath();
            File authFile = new File(filePath);
            
            // Returns false both when there is no file and when deletion fails. The cache is
            // cleared only after a successful delete.
            if (!authFile.exists()) {
                return false;
            }
            
            boolean deleted = authFile.delete();
            if (deleted) {
                clearCache();
                LoggerUtil.writeInfoLog("Auth file deleted successfully");
            }
            return deleted;
            
        } catch (Exception e) {
            LoggerUtil.writeErrorLog(e, "Failed to delete auth file");
            return false;
        }
    }
    
    /**
     * 获取详细的授权信息
     */
    public AuthInfo getAuthInfo() {
        // The status may come from the cache, while fileExists and lastModified below are read
        // from disk now, so the two can disagree within a day.
        AuthStatus status = getAuthStatus();
        String filePath = getAuthFilePath();
        File authFile = new File(filePath);
        
        AuthInfo info = new AuthInfo();
        info.setAuthorized(status.isValid());
        info.setMessage(status.getMessage());
        info.setFileExists(authFile.exists());
        info.setFilePath(filePath);
        // A missing file is reported with lastModified 0.
        info.setLastModified(authFile.exists() ? authFile.lastModified() : 0);
        
        return info;
    }
    
    private String getAuthFilePath() {
        return AUTH_DIR + File.separator + AUTH_FILE_NAME;
    }
    
    private void updateCache(boolean isValid, String date) {
        cachedAuthStatus = isValid;
        cachedDate = date;
    }
    
    private void clearCache() {
        cachedAuthStatus = null;
        cachedDate = null;
    }
    
    /**
     * Immutable result of one status check: a validity flag plus a human-readable reason.
     */
    public static class AuthStatus {
        private final boolean valid;
        private final String message;
        
        public AuthStatus(boolean valid, String message) {
            this.valid = valid;
            this.message = message;
        }
        
        public boolean isValid() { return valid; }
        public String getMessage() { return message; }
        
        @Override
        public String toString() {
            return String.format("AuthStatus{valid=%s, message='%s'}", valid, message);
        }
    }
    
    /**
     * Mutable holder that getAuthInfo fills from an AuthStatus and the file's current metadata.
     */
    public static class AuthInfo {
        private boolean authorized;
        private String message;
        private boolean fileExists;
        private String filePath;
        private long lastModified;
        
        // Getters and Setters
        public boolean isAuthorized() { return authorized; }
        public void setAuthorized(boolean authorized) { this.authorized = authorized; }
        
        public String getMessage() { return message; }
        public void setMessage(String message) { this.message = message; }
        
        public boolean isFileExists() { return fileExists; }
        public void setFileExists(boolean fileExists) { this.fileExists = fileExists; }
        
        public String getFilePath() { return filePath; }
        public void setFilePath(String filePath) { this.filePath = filePath; }
        
        public long getLastModified() { return lastModified; }
        public void setLastModified(long lastModified) { this.lastModified = lastModified; }
    }
}
