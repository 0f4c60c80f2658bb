/*
 * Carries the outcome of one MongoDB backup run: success flag, message, output path, size in GB,
 * duration in milliseconds, deployment type and error detail. The private constructor means
 * instances come only from the two static factories, which preset a consistent success or failure
 * state. Size, duration and deployment type are filled in afterwards through setters. The
 * formatting methods turn these raw values into a size string, whole seconds and a one-line
 * summary.
 */
package weaver.monitor.rule.backup.mongodb.entity;

import weaver.monitor.rule.backup.mongodb.detector.MongoDbDeploymentDetector;

/**
 * MongoDB备份结果实体类
 * 
 * 封装备份执行结果的所有信息，包括：
 * - 成功状态
 * - 备份文件路径
 * - 备份大小
 * - 执行时间
 * - 错误信息
 * 
 */
public class MongoDbBackupResult {
    
    /**
     * 备份是否成功
     */
    private boolean success;
    
    /**
     * 结果消息（成功或错误描述）
     */
    private String message;
    
    /**
     * 备份文件或目录路径
     */
    private String backupPath;
    
    /**
     * 备份大小（GB）
     */
    private double backupSizeGB;
    
    /**
     * 执行时间（毫秒）
     */
    private long executionTimeMs;
    
    /**
     * 部署方式类型
     */
    private MongoDbDeploymentDetector.DeploymentType deploymentType;
    
    /**
     * 详细错误信息（仅在失败时有值）
     */
    private String errorDetail;
    
    /**
     * 构造函数
     */
    private MongoDbBackupResult() {
        // 私有构造函数，使用工厂方法创建
    }
    
    /**
     * 创建成功的备份结果
     */
    public static MongoDbBackupResult createSuccessResult(String message, String backupPath) {
        // A success result leaves deploymentType null and size and time at zero until the caller
        // sets them, so toString prints "deploymentType=null" in the meantime.
        MongoDbBackupResult result = new MongoDbBackupResult();
        result.success = true;
        result.message = message;
        result.backupPath = backupPath;
        result.errorDetail = "";  // 成功时错误详情为空
        return result;
    }
    
    /**
     * 创建失败的备份结果
     */
    public static MongoDbBackupResult createFailedResult(String message, MongoDbDeploymentDetector.DeploymentType deploymentType) {
        MongoDbBackupResult result = new MongoDbBackupResult();
        result.success = false;
        result.message = message;
        result.deploymentType = deploymentType;
        // errorDetail mirrors message here, while a success result holds an empty string, so
        // errorDetail is non-null right after either factory.
        result.errorDetail = message; // 失败时设置错误详情
        result.backupPath = "";
        result.backupSizeGB = 0.0;
        return result;
    }
    
    // Getter和Setter方法
    
    public boolean isSuccess() {
        return success;
    }
    
    public void setSuccess(boolean success) {
        this.success = success;
    }
    
    public String getMessage() {
        return message;
    }
    
    public void setMessage(String message) {
        this.message = message;
    }
    
    public String getBackupPath() {
        return backupPath;
    }
    
    public void setBackupPath(String backupPath) {
        this.backupPath = backupPath;
    }
    
    public double getBackupSizeGB() {
        return backupSizeGB;
    }
    
    public void setBackupSizeGB(double backupSizeGB) {
        this.backupSizeGB = backupSizeGB;
    }
    
    public long getExecutionTimeMs() {
        return executionTimeMs;
    }
    
    public void setExecutionTimeMs(long executionTimeMs) {
        this.executionTimeMs = executionTimeMs;
    }
    
    public MongoDbDeploymentDetector.DeploymentType getDeploymentType() {
        return deploymentType;
    }
    
    public void setDeploymentType(MongoDbDeploymentDetector.DeploymentType deploymentType) {
        this.deploymentType = deploymentType;
    }
    
    public String getErrorDetail() {
        return errorDetail;
    }
    
    public void setErrorDetail(String errorDetail) {
        this.errorDetail = errorDetail;
    }
    
    /**
     * 获取执行时间（秒）
     */
    public long getExecutionTimeSeconds() {
        // Integer division truncates, so 1999 ms reports 1 second and 999 ms reports 0.
        return executionTimeMs / 1000;
    }
    
    /**
     * 获取格式化的备份大小
     */
    public String getFormattedBackupSize() {
        // Sizes under 0.01 GB are shown in MB with no decimals: 0.005 GB is 5.12 MB and prints
        // "5MB", while 0.01 GB, about 10.24 MB, takes the GB branch as "0.01GB"; negative values
        // also land here.
        if (backupSizeGB < 0.01) { // 小于10MB
            return String.format("%.0fMB", backupSizeGB * 1024);
        }
        return String.format("%.2fGB", backupSizeGB);
    }
    
    /**
     * 获取备份摘要信息
     */
    public String getSummary() {
        if (success) {
            // The success summary uses the formatted size and truncated seconds; the failure
            // summary shows only message, not errorDetail.
            return String.format("备份成功 - 大小: %s, 耗时: %d秒, 路径: %s", 
                getFormattedBackupSize(), getExecutionTimeSeconds(), backupPath);
        } else {
            return String.format("备份失败 - %s", message);
        }
    }
    
    @Override
    public String toString() {
        // Size is always rounded to two GB decimals here, unlike getFormattedBackupSize, which
        // switches to MB for small values.
        return String.format("MongoDbBackupResult{success=%s, message='%s', backupPath='%s', backupSizeGB=%.2f, executionTimeMs=%d, deploymentType=%s}", 
            success, message, backupPath, backupSizeGB, executionTimeMs, deploymentType);
    }
}
