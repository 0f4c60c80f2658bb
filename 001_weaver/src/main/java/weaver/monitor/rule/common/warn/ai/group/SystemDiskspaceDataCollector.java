/*
 * Builds the disk-space section of a warning report and, separately, captures large-directory and
 * large-file data for later reports. collect reads a WarningMessage's ip and time and appends
 * three parts to one StringBuilder in order: disk records from the ten minutes before the warning,
 * the newest large-directory rows, and the newest large-file statistics. The last two look back
 * forty minutes. Those rows are written by saveLargeFiles, which scans a path on the warned
 * machine and stores the results through the same mappers. A static per-ip timestamp limits that
 * scan to once every thirty minutes.
 */
package weaver.monitor.rule.common.warn.ai.group;

import cn.hutool.core.date.DateField;
import cn.hutool.core.date.DateTime;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.common.ActionType;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.entity.EntityDisk;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.entity.collect.LargeDirectoryInfo;
import weaver.monitor.rule.common.entity.collect.LargeFileStatisticsInfo;
import weaver.monitor.rule.common.entity.warn.WarningMessage;
import weaver.monitor.rule.common.mapper.EntityDiskMapper;
import weaver.monitor.rule.common.mapper.LargeDirectoryInfoMapper;
import weaver.monitor.rule.common.mapper.LargeFileStatisticsInfoMapper;
import weaver.monitor.rule.common.warn.ai.util.LargeDirectoryFinder;
import weaver.monitor.rule.common.warn.ai.util.LargeSizeFinder;
import weaver.monitor.util.SpringContextUtil;

public class SystemDiskspaceDataCollector extends BaseCollector implements DataCollector {


    private EntityDiskMapper entityDiskMapper = SpringContextUtil.getBean(EntityDiskMapper.class);
    private LargeDirectoryInfoMapper largeDirectoryInfoMapper = SpringContextUtil.getBean(LargeDirectoryInfoMapper.class);
    private LargeFileStatisticsInfoMapper largeFileStatisticsInfoMapper = SpringContextUtil.getBean(LargeFileStatisticsInfoMapper.class);

    /**
     * The window start is ten minutes before the warning time; for example, a 12:00 warning reads
     * disk rows from 11:50 to 12:00. The two large-data sections get only the DateField and
     * compute their own forty-minute window.
     */
    @Override
    public String collect(WarningMessage warningMessage) {
        String ip = warningMessage.getIp();
        Date time = warningMessage.getTime();
        //收集历史磁盘使用情况+大目录+大文件
        DateField dateField = DateField.MINUTE;
        int offset = -10;
        Date beforeThree = DateTime.of(time).offset(dateField, offset);
        StringBuilder rs = new StringBuilder();
        collectHistoryDiskSapce(ip, time, beforeThree, rs);
        collectLargeDirectoryInfo(ip, time, dateField, rs);
        collectLargeFileStatisticsInfo(ip, time, dateField, rs);
        return rs.toString();
    }

    private void collectLargeFileStatisticsInfo(String ip, Date time, DateField dateField, StringBuilder rs) {
        // The window is (time − 40 min, time]: gt excludes the lower bound and le includes the
        // warning time. For example, a 12:00 warning covers 11:20 (exclusive) through 12:00.
        Date beforeThirty = DateTime.of(time).offset(dateField, -40).toJdkDate();
        //收集最新的大文件信息
        LargeFileStatisticsInfo largeFileStatisticsInfo = largeFileStatisticsInfoMapper.selectOne(
                new LambdaQueryWrapper<LargeFileStatisticsInfo>()
                        .eq(LargeFileStatisticsInfo::getIp, ip)
                        .gt(LargeFileStatisticsInfo::getInfoTime, beforeThirty)
                        .le(LargeFileStatisticsInfo::getInfoTime, time)
                        .orderByDesc(LargeFileStatisticsInfo::getInfoTime)
                        .last("limit 1")
        );
        // With no statistics row in the window, nothing is appended, not even the separator line.
        if (largeFileStatisticsInfo != null) {
            rs.append("\n-------------------------------------------------------------------\n")
                    .append(largeFileStatisticsInfo.getStatisticsInfo());
        }
    }

    /**
     * Uses two queries. The first finds the newest infoTime for this ip within the forty-minute
     * window. The second fetches every row for that ip stamped with exactly that time, so the
     * report lists the whole newest batch rather than one directory.
     */
    private void collectLargeDirectoryInfo(String ip, Date time, DateField dateField, StringBuilder rs) {
        Date beforeThirty = DateTime.of(time).offset(dateField, -40).toJdkDate();
        //收集最新的大目录信息,40分钟内的最新一次
        LargeDirectoryInfo lastDirectoryInfo = largeDirectoryInfoMapper.selectOne(
                new LambdaQueryWrapper<LargeDirectoryInfo>()
                        .eq(LargeDirectoryInfo::getIp, ip)
                        .gt(LargeDirectoryInfo::getInfoTime, beforeThirty)
                        .le(LargeDirectoryInfo::getInfoTime, time)
                        .orderByDesc(LargeDirectoryInfo::getInfoTime).last("limit 1")

        );
        // When nothing was stored in the window, this section is omitted entirely, header
        // included.
        if (lastDirectoryInfo != null) {
            //存在的话，即该ip40分钟内有大目录采集信息,找到采集信息时间等于最新时间的大目录采集信息
            List<LargeDirectoryInfo> largeDirectoryInfos = largeDirectoryInfoMapper.selectList(
                    new LambdaQueryWrapper<LargeDirectoryInfo>().eq(LargeDirectoryInfo::getIp, ip).eq(LargeDirectoryInfo::getInfoTime, lastDirectoryInfo.getInfoTime())
            );
            rs.append("\n-------------------------------------------------------------------\n");
            rs.append("告警磁盘分区下存在文件/文件夹数量超多的目录（超过7000个）：\n");
            rs.append("目录").append("\t").append("文件/文件夹数量\n");
            for (LargeDirectoryInfo largeDirectoryInfo : largeDirectoryInfos) {
                rs.append(largeDirectoryInfo.getPath()).append("\t").append(largeDirectoryInfo.getCount()).append("\n");
            }
        }
    }

    //全局存储，key为ip，value为上次获取的时间毫秒数
    private static Map<String, Long> lastGetTime = new HashMap<>();



    /**
     * Picks the scan root from the warning text. "根目录" gives "/" and "临时目录" gives "/tmp". Any
     * other text uses the first ServerInfo's server directory for this ip, or the machine's
     * monitor directory when there is none. The directory scan runs first and its result is handed
     * to the large-file search.
     */
    public void saveLargeFiles(String warnMsg, String ip) {
        //1、一个ip最多半个小时只采集一次最大目录+最大文件
        long now = System.currentTimeMillis();
        Long lastTime = lastGetTime.get(ip);
        if (lastTime != null) {
            // 1000 * 60 * 30 = 1,800,000 ms. If the last scan was at 10:00, a call at 10:29
            // returns here and a call at 10:30 proceeds.
            if (now - lastTime < 1000 * 60 * 30){
                return;
            }
        }
        // The time is recorded before scanning, so a scan that fails still blocks a new attempt
        // for this ip for thirty minutes.
        lastGetTime.put(ip, now);
        //2、根据ip+告警类型，采集大目录+大文件信息
        MachineInfo machineInfo = MachineInfoManager.getInstance().getMachineInfoByIp(ip);
        List<ServerInfo> serverInfos = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByIp(ip);
        String path;
        if (warnMsg.contains("根目录")){
            path = "/";
        }else if (warnMsg.contains("临时目录")){
            path = "/tmp";
        }else{
            // machineInfo is only dereferenced on this branch and by the later scans; an ip
            // unknown to MachineInfoManager is not checked here.
            if (!serverInfos.isEmpty()){
                path = serverInfos.get(0).getServerDir();
            }else{
                path = machineInfo.getMonitorDir();
            }
        }
        List<LargeDirectoryInfo> directoryInfoList = saveLargeDirectory(machineInfo, path);
        saveLargeSizeFiles(machineInfo, path, directoryInfoList);
    }

    /**
     * An IOException from the finder is logged and leaves rs null. A row is stored only when its
     * statistics text is non-blank. The result is returned either way, so callers may get null or
     * an unsaved blank result.
     */
    public LargeFileStatisticsInfo saveLargeSizeFiles(MachineInfo machineInfo, String path, List<LargeDirectoryInfo> directoryInfoList) {
        LargeFileStatisticsInfo rs = null;
        try {
            rs = LargeSizeFinder.find(machineInfo.getId(),path,30,directoryInfoList);
        } catch (IOException e) {
            logger.error("采集大文件信息异常",e);
        }
        if (rs != null && StringUtils.isNotBlank(rs.getStatisticsInfo())) {
            largeFileStatisticsInfoMapper.insert(rs);
        }
        return rs;
    }

    /**
     * Every directory the finder returns is inserted one row at a time, and the same list is
     * returned to the caller unchanged.
     */
    private List<LargeDirectoryInfo> saveLargeDirectory(MachineInfo machineInfo, String path) {
        //收集文件/文件夹数量超过7000的大目录并保存
        List<LargeDirectoryInfo> directoryInfoList = LargeDirectoryFinder.find(machineInfo.getId(), path,7000L, true);
        for (LargeDirectoryInfo largeDirectoryInfo : directoryInfoList) {
            largeDirectoryInfoMapper.insert(largeDirectoryInfo);
        }
        return directoryInfoList;
    }

    /**
     * The header is always written, even when no rows match. between includes both ends, and no
     * ordering is requested, so rows appear in whatever order the database returns them.
     */
    private void collectHistoryDiskSapce(String ip, Date time, Date beforeThree, StringBuilder rs) {
        //收集历史磁盘使用情况
        rs.append("\n-------------------------------------------------------------------\n");
        rs.append("服务器整体磁盘占用情况：\n");
        // 拼接记录头
        rs.append("总空间（MB）").append("\t")
                .append("已使用空间（MB")
                .append("）\t").append("未使用空间（MB）")
                .append("\t").append("磁盘空间使用率")
                .append("\t").append("挂载点")
                .append("\t").append("时间")
                .append("\n");

        List<EntityDisk> entityDisks = entityDiskMapper.selectList(
                new LambdaQueryWrapper<EntityDisk>()
                        .eq(EntityDisk::getIp, ip)
                        .between(EntityDisk::getCreateTime, beforeThree, time)
        );
        for (EntityDisk entityDisk : entityDisks) {
            rs.append(entityDisk.getTotal()).append("\t")
                    .append(entityDisk.getUsed())
                    .append("\t").append(entityDisk.getUnused())
                    .append("\t").append(entityDisk.getPercentage())
                    .append("\t").append(entityDisk.getShellPath())
                    .append("\t").append(entityDisk.getCreateTime())
                    .append("\n");
        }
    }
}
