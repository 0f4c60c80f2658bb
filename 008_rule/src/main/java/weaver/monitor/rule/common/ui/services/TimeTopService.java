/*
 * Builds ranking data for a monitoring screen: per-IP CPU series, per-Redis-instance QPS series,
 * memory rows, and the three fullest disks on enabled machines. Mappers and the server-operation
 * rule are fetched once, when the class is initialized, and every public method queries them
 * independently, so calls need no order. The CPU and Redis methods return a DBTimeTopOptVO whose
 * xset holds HH:mm:ss labels and whose data holds one label-to-value map per group. Exceptions in
 * those two methods are printed, and whatever was set before the failure is returned.
 */
package weaver.monitor.rule.common.ui.services;

import cn.hutool.core.collection.CollectionUtil;
import cn.hutool.core.date.DateUtil;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.springframework.util.CollectionUtils;

import weaver.monitor.common.ActionType;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.entity.EmeInfo;
import weaver.monitor.rule.common.entity.EntityDisk;
import weaver.monitor.bean.MachineInfo;
import weaver.monitor.rule.common.entity.RedisData;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.mapper.E10druidpoolinfoMapper;
import weaver.monitor.rule.common.mapper.EntityDiskMapper;
import weaver.monitor.rule.common.mapper.MachineInfoMapper;
import weaver.monitor.rule.common.mapper.RedisDataMapper;
import weaver.monitor.rule.common.mapper.RmeInfoMapper;
import weaver.monitor.rule.common.serverOperation.CpuInfo;
import weaver.monitor.rule.common.serverOperation.ServerOperationRule;
import weaver.monitor.rule.common.ui.util.NumberUtils;
import weaver.monitor.util.DateUtils;
import weaver.monitor.util.SpringContextUtil;
import weaver.monitor.vo.input.CptTopIptVO;
import weaver.monitor.vo.input.DBTimeTopIptVO;
import weaver.monitor.vo.input.MemInfoIptVO;
import weaver.monitor.vo.input.RedisTopIptVO;
import weaver.monitor.vo.output.CptTopOptVO;
import weaver.monitor.vo.output.DBTimeTopOptVO;
import weaver.monitor.vo.output.RedisTopOptVO;

public class TimeTopService {
    /**
     * Static and shared by all instances; looked up from the Spring context at class
     * initialization, not per call.
     */
    private static E10druidpoolinfoMapper serverInfoLogMapper = SpringContextUtil.getBean(E10druidpoolinfoMapper.class);
    private final static ServerOperationRule serverOperation = ServerOperationRule.getInstance();
    private static RedisDataMapper redisDataMapper = SpringContextUtil.getBean(RedisDataMapper.class);
    private static RmeInfoMapper rmeInfoMapper = SpringContextUtil.getBean(RmeInfoMapper.class);
    private static MachineInfoMapper machineInfoMapper = SpringContextUtil.getBean(MachineInfoMapper.class);
    private static EntityDiskMapper entityDiskMapper = SpringContextUtil.getBean(EntityDiskMapper.class);

    public DBTimeTopOptVO getDBTimeTop(DBTimeTopIptVO inPut) {
        DBTimeTopOptVO result = new DBTimeTopOptVO();
        return result;
    }

    public DBTimeTopOptVO getCpuTop(CptTopIptVO cptTopIptVO) {
        DBTimeTopOptVO result = new DBTimeTopOptVO();
        try {
            List<CptTopOptVO> dbTimeTopVOS = new ArrayList<>();
            Date now = new Date();
            // The window runs from the date DateUtils.beforeOneHourToNowDate gives for the
            // requested time up to the moment captured in now.
            List<CpuInfo> cpuInfo = serverOperation.queryCPUInfo(DateUtils.beforeOneHourToNowDate(cptTopIptVO.getTime()), now);
            Map<String, List<CpuInfo>> collect = cpuInfo.stream().collect(Collectors.groupingBy(CpuInfo::getIp));
            collect.forEach((key, value) -> {
                // Cutting the first 11 characters from a yyyy-MM-dd HH:mm:ss value drops the date
                // and the space, leaving HH:mm:ss. Readings at the same time of day keep the first
                // one seen. Empty times are not filtered here, so a time shorter than 11
                // characters throws and leaves result empty.
                Map<String, Float> inverval = value.stream().collect(Collectors.toMap(x -> x.getInfoTime().substring(11), CpuInfo::getTotalCpu, (entity1, entity2) -> entity1));
                dbTimeTopVOS.add(CptTopOptVO.builder().interval_avg_time(inverval).ip(key).build());
            });
            // Orders IPs by average CPU, highest first. For example, averages 40 and 70 put the 70
            // series first, because avg2 is compared against avg1.
            List<CptTopOptVO> rs = CollectionUtil.sort(dbTimeTopVOS, (o1, o2) -> {
                List<Float> cpus1 = new ArrayList<>(o1.getInterval_avg_time().values());
                List<Float> cpus2 = new ArrayList<>(o2.getInterval_avg_time().values());
                Float avg1 = NumberUtils.avgFloatList(cpus1);
                Float avg2 = NumberUtils.avgFloatList(cpus2);
                return Float.compare(avg2, avg1);
            });
            // The axis labels are sorted by the full timestamp before being trimmed to the time of
            // day, then deduplicated. This keeps them in chronological order across the whole
            // window.
            result.setXset(cpuInfo.stream().
                    filter(ci -> StringUtils.isNotEmpty(ci.getInfoTime())).
                    sorted((o1, o2) -> {
                        long o1Time = DateUtil.parse(o1.getInfoTime(), "yyyy-MM-dd HH:mm:ss").getTime();
                        long o2Time = DateUtil.parse(o2.getInfoTime(), "yyyy-MM-dd HH:mm:ss").getTime();
                        return Long.compare(o1Time, o2Time);
                    }).map(x -> x.getInfoTime().substring(11)).
                    distinct().
                    collect(Collectors.toList()));
            result.setData(rs);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public DBTimeTopOptVO getRedisTop(RedisTopIptVO redisTopIptVO) {
        DBTimeTopOptVO result = new DBTimeTopOptVO();
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
            ArrayList<RedisTopOptVO> dbTimeTopVOS = new ArrayList<>();
            // Both bounds are epoch milliseconds passed as strings. For example, time 2 puts the
            // start 7,200,000 ms before now.
            String startTime = Long.toString(System.currentTimeMillis() - 1000 * 60 * 60 * redisTopIptVO.getTime());
            String endTime = Long.toString(System.currentTimeMillis());
            List<RedisData> redisData = redisDataMapper.selectRedisData(startTime, endTime);
            Map<String, List<RedisData>> collect = redisData.stream().collect(Collectors.groupingBy(RedisData::getRedisName));
            collect.forEach((key, value) -> {
                // The value from getTimes goes through String.valueOf and parseLong, so it is read
                // as epoch milliseconds. It is then formatted as HH:mm:ss in the default time
                // zone. Duplicate labels within one instance keep the first QPS value.
                Map<String, String> inverval = value.stream().collect(Collectors.toMap(x -> sdf.format(new Date(Long.parseLong(String.valueOf(x.getTimes())))), RedisData::getRedisQps, (entity1, entity2) -> entity1));
                dbTimeTopVOS.add(RedisTopOptVO.builder().interval_avg_time(inverval).redisName(key).build());
            });
            // Unlike the CPU axis, these labels keep the mapper's row order and are neither sorted
            // nor deduplicated.
            result.setXset(redisData.stream().map(x -> sdf.format(new Date(Long.parseLong(String.valueOf(x.getTimes()))))).collect(Collectors.toList()));
            result.setData(dbTimeTopVOS);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public List<EmeInfo> getMemInfoTop(MemInfoIptVO memInfo) {
        // Returns every row the mapper selects; the input object is not consulted.
        List<EmeInfo> emeInfos = rmeInfoMapper.selectRmeInfo();

        return emeInfos;
    }

    public List<EntityDisk> getEntityDiskTop(MemInfoIptVO memInfo) {

        // Gathers matches across all servers of a machine. A disk found again for another server
        // is merged according to EntityDisk's equals and hashCode.
        Set<EntityDisk> result = new HashSet<>();

        // 查找所有机器
        List<MachineInfo> machineInfos = machineInfoMapper.selectList(new LambdaQueryWrapper<MachineInfo>().eq(MachineInfo::getEnable, 1));
        // Rows with a null IP are dropped because groupingBy throws on a null key. A null machine
        // IP could also never match a group.
        machineInfos = machineInfos.stream().filter(machineInfo -> machineInfo.getIp() != null).collect(Collectors.toList());
        List<EntityDisk> entityDisks = entityDiskMapper.selectEntityDisk();
        entityDisks = entityDisks.stream().filter(entityDisk -> entityDisk.getIp() != null).collect(Collectors.toList());
        Map<String, List<EntityDisk>> entityDiskfForIp = entityDisks.stream().collect(Collectors.groupingBy(EntityDisk::getIp));

        for (MachineInfo machineInfo : machineInfos) {
            if (entityDiskfForIp.containsKey(machineInfo.getIp())) {
                List<EntityDisk> entityDisks1 = entityDiskfForIp.get(machineInfo.getIp());

                // Only machines that have both disk rows and registered server entries for their
                // IP contribute disks.
                List<ServerInfo> serverInfos = ServerInfoManager.getInstance(ActionType.OTHER).getIpKeyMap().get(machineInfo.getIp());

                if (!CollectionUtils.isEmpty(serverInfos)) {

                    for (ServerInfo serverInfo : serverInfos) {

                        for (EntityDisk entityDisk : entityDisks1) {
                            // Skips disk rows older than the cutoff from
                            // beforeOneHourToNowDate(1). An unparseable createTime yields 0, which
                            // is below any cutoff, so such rows are always skipped.
                            if(getDateLong(entityDisk) < DateUtils.beforeOneHourToNowDate(1).getTime()){
                                continue;
                            }
                            // The root mount counts for every server. Any other mount counts only
                            // when the server directory starts with its path as a string. For
                            // example, /data matches /data/app, and it also matches /database.
                            if (!"/".equals(entityDisk.getShellPath())) {
                                if (StringUtils.isNotBlank(entityDisk.getShellPath()) && StringUtils.isNotBlank(serverInfo.getServerDir())) {
                                    if (serverInfo.getServerDir().startsWith(entityDisk.getShellPath())) {
                                        result.add(entityDisk);
                                    }
                                }
                            } else {
                                result.add(entityDisk);
                            }

                        }
                    }
                }
            }
        }

        // Keeps the three disks with the highest percentage, largest first; fewer are returned
        // when fewer matched.
        return result.stream()
                .sorted(Comparator.comparing(EntityDisk::getPercentage).reversed())
                .limit(3)
                .collect(Collectors.toList());
    }

    /**
     * Parses createTime as yyyy-MM-dd HH:mm:ss into epoch milliseconds. A parse failure is printed
     * and returns 0.
     */
    private Long getDateLong(EntityDisk entityDisk) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date parse = null;
        try {
            parse = simpleDateFormat.parse(entityDisk.getCreateTime());
        } catch (ParseException e) {
            e.printStackTrace();
            return 0L;
        }
        return parse.getTime();
    }
}
