/*
 * Looks up the free space at a path on a remote server by IP through RemoteFileUtil, converts it
 * from MB to GB and wraps it in a DiskSpaceInfo record, which hasEnoughSpace compares against a
 * required size. A null, non-positive or failed lookup becomes a record with zero free space, so
 * any positive requirement then fails. checkDiskSpace sets total and used to 0.0 on every path, so
 * its records print in the short form and report 0.0 usage.
 */
package weaver.monitor.rule.backup.mongodb.checker;

import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.util.LoggerUtil;
import weaver.monitor.rule.common.util.RemoteFileUtil;

/**
 * 磁盘空间检查器
 * 检查服务器磁盘空间是否满足备份条件，主要用于备份前的基础检查
 */
public class DiskSpaceChecker {
    
    /**
     * 磁盘空间信息
     */
    public static class DiskSpaceInfo {
        private final double totalSpaceGB;        // 总空间(GB)
        private final double usedSpaceGB;         // 已使用空间(GB)
        private final double availableSpaceGB;    // 可用空间(GB)
        private final String mountPoint;          // 检查的路径
        
        public DiskSpaceInfo(double totalSpaceGB, double usedSpaceGB, double availableSpaceGB, String mountPoint) {
            this.totalSpaceGB = totalSpaceGB;
            this.usedSpaceGB = usedSpaceGB;
            this.availableSpaceGB = availableSpaceGB;
            this.mountPoint = mountPoint;
        }
        
        public double getTotalSpaceGB() { return totalSpaceGB; }
        public double getUsedSpaceGB() { return usedSpaceGB; }
        public double getAvailableSpaceGB() { return availableSpaceGB; }
        public String getMountPoint() { return mountPoint; }
        
        /**
         * 获取磁盘使用率百分比
         */
        public double getUsagePercentage() {
            // The guard avoids dividing by zero; records from checkDiskSpace have total 0.0 and so
            // yield 0.0. Example: used 30, total 120 gives 25.0.
            return totalSpaceGB > 0 ? (usedSpaceGB / totalSpaceGB) * 100.0 : 0.0;
        }
        
        /**
         * 是否有足够空间进行备份
         */
        public boolean hasEnoughSpace(double requiredSpaceGB) {
            // The comparison is inclusive, so a requirement of 0.0 passes even for the zero-space
            // error record.
            return availableSpaceGB >= requiredSpaceGB;
        }
        
        @Override
        public String toString() {
            // A total of 0.0 means only the free space is known, so only that is printed.
            if (totalSpaceGB > 0) {
                return String.format("磁盘空间[%s]: 总计=%.2fGB, 已用=%.2fGB, 可用=%.2fGB, 使用率=%.1f%%",
                        mountPoint, totalSpaceGB, usedSpaceGB, availableSpaceGB, getUsagePercentage());
            } else {
                return String.format("磁盘空间[%s]: 可用=%.2fGB", mountPoint, availableSpaceGB);
            }
        }
    }
    
    /**
     * 检查指定服务器指定路径的磁盘空间
     * 
     * @param serverInfo 服务器信息
     * @param path 要检查的路径
     * @return 磁盘空间信息
     */
    public DiskSpaceInfo checkDiskSpace(ServerInfo serverInfo, String path) {
        LoggerUtil.writeInfoLog(String.format("[MongoDB备份] 检查服务器[%s]路径[%s]的磁盘空间", 
                serverInfo.getMachineInfo().getIp(), path));
        
        try {
            // 获取可用空间（MB）
            Long availableSpaceMB = RemoteFileUtil.getDiskSpaceByIp(
                    serverInfo.getMachineInfo().getIp(), path);
            
            // A null, zero or negative result is treated like a failure, not as a full disk.
            if (availableSpaceMB == null || availableSpaceMB <= 0) {
                LoggerUtil.writeInfoLog(String.format("[MongoDB备份] 服务器[%s]磁盘空间检查返回无效结果", 
                        serverInfo.getMachineInfo().getIp()));
                return createErrorDiskInfo(path);
            }
            
            // 转换为GB
            double availableSpaceGB = availableSpaceMB.longValue() / 1024.0;
            
            // The GB value comes from dividing MB by 1024, so 1536 MB is logged as 1.50GB.
            LoggerUtil.writeInfoLog(String.format("[MongoDB备份] 服务器[%s]磁盘可用空间：%.2fGB", 
                    serverInfo.getMachineInfo().getIp(), availableSpaceGB));
            
            // Total and used are not available from the lookup and are left at 0.0.
            return new DiskSpaceInfo(0.0, 0.0, availableSpaceGB, path);
            
        } catch (Exception e) {
            LoggerUtil.writeInfoLog(String.format("[MongoDB备份] 服务器[%s]磁盘空间检查失败：%s", 
                    serverInfo.getMachineInfo().getIp(), e.getMessage()));
            
            // Exceptions inside the try are logged and not rethrown, so callers cannot tell a
            // failed lookup from a disk with no free space.
            return createErrorDiskInfo(path);
        }
    }
    
    /**
     * 创建错误时的磁盘空间信息
     */
    private DiskSpaceInfo createErrorDiskInfo(String path) {
        // The zero free space makes hasEnoughSpace fail for any positive requirement.
        return new DiskSpaceInfo(0.0, 0.0, 0.0, path);
    }
    
    /**
     * 检查是否有足够空间进行备份
     */
    public boolean hasEnoughSpace(ServerInfo serverInfo, String path, double requiredSpaceGB) {
        // Each call runs a new remote lookup; nothing is cached between calls.
        DiskSpaceInfo diskInfo = checkDiskSpace(serverInfo, path);
        boolean hasSpace = diskInfo.hasEnoughSpace(requiredSpaceGB);
        
        // Only a shortfall is logged; a passing check stays silent here.
        if (!hasSpace) {
            LoggerUtil.writeInfoLog(String.format("[MongoDB备份] 服务器[%s]磁盘空间不足：需要%.2fGB，可用%.2fGB",
                    serverInfo.getMachineInfo().getIp(), requiredSpaceGB, diskInfo.getAvailableSpaceGB()));
        }
        
        return hasSpace;
    }
}
