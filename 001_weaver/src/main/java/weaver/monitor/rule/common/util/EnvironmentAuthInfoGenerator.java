/*
 * Builds an environment authorization record from the registered machines and today's date.
 * generateAuthInfo combines an eight-character environment code with a yyyyMMdd date code and a
 * two-line display text with Chinese labels. The environment code comes from a SHA-256 hash of the
 * machines' ids and IPs, sorted by id. It stays the same while the machine set is unchanged, while
 * the date code changes each day.
 */
package weaver.monitor.rule.common.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.model.BaseException;

/**
 * 环境授权信息生成器
 */
public class EnvironmentAuthInfoGenerator {
    
    /**
     * volatile lets the double-checked lock in getInstance publish a fully built instance to other
     * threads.
     */
    private static volatile EnvironmentAuthInfoGenerator instance;
    private static final String SEPARATOR = "|";
    private static final DateTimeFormatter DATE_FORMATTER = DateTimeFormatter.ofPattern("yyyyMMdd");
    
    /**
     * The instance is created on the first call; later calls return the same one.
     */
    public static EnvironmentAuthInfoGenerator getInstance() {
        if (instance == null) {
            synchronized (EnvironmentAuthInfoGenerator.class) {
                if (instance == null) {
                    instance = new EnvironmentAuthInfoGenerator();
                }
            }
        }
        return instance;
    }
    
    /**
     * 生成环境授权信息 - 适配中文显示
     */
    public EnvironmentAuthInfo generateAuthInfo() {
        try {
            LocalDate today = LocalDate.now();
            String environmentCode = generateEnvironmentCode();
            String dateCode = today.format(DATE_FORMATTER);
            
            EnvironmentAuthInfo authInfo = new EnvironmentAuthInfo();
            authInfo.setEnvironmentCode(environmentCode);
            authInfo.setDateCode(dateCode);
            authInfo.setDisplayText(formatDisplayText(environmentCode, dateCode));
            
            LoggerUtil.writeInfoLog("Generated auth info for date: {}", today);
            return authInfo;
            
        } catch (Exception e) {
            // Any Exception thrown while building the record is logged and rethrown as a
            // SecurityException that wraps it.
            LoggerUtil.writeErrorLog(e, "Failed to generate environment auth info");
            throw new SecurityException("Auth info generation failed", e);
        }
    }
    
    /**
     * 生成环境指纹
     */
    private String generateEnvironmentCode() {
        List<MachineInfo> machines = MachineInfoManager.getInstance().getAllMachinInfo();
        if (machines == null || machines.isEmpty()) {
            throw new BaseException("500","No machines found in environment");
        }
        
        // Sorting by id makes the code independent of list order: machines with ids 2 and 1 always
        // join as "1:<ip>|2:<ip>".
        String machineData = machines.stream()
            .sorted(Comparator.comparing(MachineInfo::getId))
            .map(machine -> machine.getId() + ":" + machine.getIp())
            .collect(Collectors.joining(SEPARATOR));
        
        String hash = hashString(machineData);
        // The first eight Base64 characters cover the first six digest bytes. Upper-casing them
        // means codes that differ only in letter case become equal.
        return hash.substring(0, 8).toUpperCase();
    }
    
    /**
     * 格式化显示文本 - 使用中文标签
     */
    private String formatDisplayText(String environmentCode, String dateCode) {
        return String.format("环境码: %s\n日期码: %s", environmentCode, dateCode);
    }
    
    /**
     * SHA-256哈希
     */
    private String hashString(String input) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // The input is encoded as UTF-8, so the hash does not depend on the platform's default
            // charset.
            byte[] hash = digest.digest(input.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(hash);
        } catch (Exception e) {
            throw new SecurityException("Hash generation failed", e);
        }
    }
    
    /**
     * 环境授权信息类
     */
    public static class EnvironmentAuthInfo {
        private String environmentCode;
        private String dateCode;
        private String displayText;
        
        public String getEnvironmentCode() { return environmentCode; }
        public void setEnvironmentCode(String environmentCode) { this.environmentCode = environmentCode; }
        public String getDateCode() { return dateCode; }
        public void setDateCode(String dateCode) { this.dateCode = dateCode; }
        public String getDisplayText() { return displayText; }
        public void setDisplayText(String displayText) { this.displayText = displayText; }
    }
}
