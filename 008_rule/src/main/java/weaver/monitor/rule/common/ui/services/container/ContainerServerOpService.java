/*
 * Supports container service operations: changing a service's container port, listing deployments
 * for enabled and installed servers, and keeping scheduled-restart records. A restart record's
 * weekdays and time are turned into a cron pattern, and records are kept one per server name
 * through a MyBatis-Plus mapper. saveRestartConfig creates or replaces records by server name,
 * while updateState and delRestartConfig act by id. getAllEnableRestartConfig returns records with
 * state 1, and updateLastTime stamps a record with the current time.
 */
package weaver.monitor.rule.common.ui.services.container;

import cn.hutool.cron.pattern.CronPatternBuilder;
import cn.hutool.cron.pattern.Part;

import com.baomidou.mybatisplus.core.conditions.update.LambdaUpdateWrapper;

import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import weaver.monitor.rule.common.entity.ServerContainerPort;
import weaver.monitor.rule.common.entity.ServerMachine;
import weaver.monitor.rule.common.entity.serviceOp.ContainerRestartInfo;
import weaver.monitor.rule.common.mapper.ContainerRestartInfoMapper;
import weaver.monitor.rule.common.mapper.ServerContainerPortMapper;
import weaver.monitor.rule.common.ui.manage.ServerMachineManager;
import weaver.monitor.rule.common.ui.vo.container.ContainerRestartInfoVO;
import weaver.monitor.util.SpringContextUtil;
import weaver.monitor.vo.container.ServerDeployVO;

public class ContainerServerOpService {
    private ContainerServerOpService() {
    }

    private static class ContainerServerOpServiceHolder {
        private static final ContainerServerOpService HOLDER = new ContainerServerOpService();
    }

    public static ContainerServerOpService getInstance() {
        return ContainerServerOpService.ContainerServerOpServiceHolder.HOLDER;
    }

    ServerContainerPortMapper serverContainerPortMapper;
    ServerMachineManager serverMachineManager;
    ContainerRestartInfoMapper containerRestartInfoMapper;

    {
        // Dependencies are fetched once, when the holder builds the singleton, and are shared by
        // every call.
        serverContainerPortMapper = SpringContextUtil.getBean(ServerContainerPortMapper.class);
        serverMachineManager = ServerMachineManager.getInstance();
        containerRestartInfoMapper = SpringContextUtil.getBean(ContainerRestartInfoMapper.class);
    }

    public boolean updateContainerPort(String serverName, String port) {
        // The port text must parse as an integer or NumberFormatException is thrown. Every row
        // with the given server name gets the new port, and the result is true if any row changed.
        return serverContainerPortMapper.update(new ServerContainerPort(),
                new LambdaUpdateWrapper<ServerContainerPort>()
                        .set(ServerContainerPort::getServerContainerPort, Integer.parseInt(port))
                        .eq(ServerContainerPort::getServerName, serverName)) > 0;
    }

    public List<ServerDeployVO> getALlContainerServer() {
        List<ServerMachine> serverMachines = serverMachineManager.getAllEnableAndInstalledData();
        // Several machines can run the same server, so names are de-duplicated before the
        // deployment lookup, which is called with false.
        List<String> serverNames = serverMachines.stream().map(ServerMachine::getServerName).distinct().collect(Collectors.toList());
        return ContainerEnvService.getContainerDeploymentList(serverNames, false);
    }


    public void saveRestartConfig(List<String> serverNames, String date, String times, Integer nodeNum, Integer state) {
        // Weekday names are converted before anything is saved, so one unknown name throws
        // IllegalArgumentException and no record is written. For example, "周一,周三" becomes
        // "MON,WED".
        String week = Arrays.stream(date.split(",")).map(ContainerServerOpService::convertChineseWeekday).collect(Collectors.joining(","));
        // times must look like "HH:mm". For example, "02:30" gives hour 2 and minute 30, while
        // text without a colon throws ArrayIndexOutOfBoundsException when the minute is read.
        Integer hour = Integer.parseInt(times.split(":")[0]);
        Integer minute = Integer.parseInt(times.split(":")[1]);
        // Day of month is set to "?" because day of week carries the schedule, and the same cron
        // string is shared by every server in the list.
        String cron = CronPatternBuilder.of()
                .set(Part.DAY_OF_WEEK, week)
                .set(Part.DAY_OF_MONTH, "?")
                .set(Part.HOUR, String.valueOf(hour)).set(Part.MINUTE, String.valueOf(minute)).set(Part.SECOND, "*")
                .build();

        for (String serverName : serverNames) {
            // State defaults to 1 when not given, which is the value getAllEnableRestartConfig
            // selects.
            ContainerRestartInfo containerRestartInfo = ContainerRestartInfo.builder()
                    .serverName(serverName)
                    .nodeNum(nodeNum)
                    .cron(cron)
                    .date(date)
                    .times(times)
                    .state(state == null ? 1 : state)
                    .build();
            // Looks up the existing record by server name. If one exists, its id is reused so
            // updateById replaces it, otherwise a new row is inserted.
            ContainerRestartInfo containerRestartInfo1 = containerRestartInfoMapper.selectOne(new LambdaUpdateWrapper<ContainerRestartInfo>().eq(ContainerRestartInfo::getServerName, serverName));
            if (containerRestartInfo1 != null) {
                containerRestartInfo.setId(containerRestartInfo1.getId());
                containerRestartInfoMapper.updateById(containerRestartInfo);
            } else {
                containerRestartInfoMapper.insert(containerRestartInfo);
            }
        }
    }

    public boolean updateState(String id, Integer state) {
        // Returns true whether or not any row matched the id.
        containerRestartInfoMapper.update(
                new ContainerRestartInfo(),
                new LambdaUpdateWrapper<ContainerRestartInfo>().set(ContainerRestartInfo::getState, state).eq(ContainerRestartInfo::getId, id));
        return true;
    }

    public boolean delRestartConfig(String id) {
        // Deletes by id and returns true whether or not any row matched the id.
        containerRestartInfoMapper.delete(new LambdaUpdateWrapper<ContainerRestartInfo>().eq(ContainerRestartInfo::getId, id));
        return true;
    }

    public List<ContainerRestartInfoVO> getAllRestartConfig() {
        // A null wrapper selects every row, whatever its state, and each row is converted to a
        // view object.
        return containerRestartInfoMapper.selectList(null).stream().map(ContainerRestartInfoVO::newContainerRestartInfoVO).collect(Collectors.toList());
    }

    public List<ContainerRestartInfo> getAllEnableRestartConfig() {
        return containerRestartInfoMapper.selectList(new LambdaUpdateWrapper<ContainerRestartInfo>().eq(ContainerRestartInfo::getState, 1));
    }

    public void updateLastTime(ContainerRestartInfo containerRestartInfo) {
        // Sets lastTime on the given object to now and writes it by its id, so the object must
        // carry an id.
        containerRestartInfo.setLastTime(LocalDateTime.now());
        containerRestartInfoMapper.updateById(containerRestartInfo);
    }


    /**
     * 转换为quartz周的值
     */
    private static String convertChineseWeekday(String chineseWeekday) {
        // Maps Chinese weekday names to the three-letter English day codes used in the cron
        // day-of-week field. Sunday has three accepted spellings, and any other text throws
        // IllegalArgumentException.
        switch (chineseWeekday) {
            case "周一":
                return "MON";
            case "周二":
                return "TUE";
            case "周三":
                return "WED";
            case "周四":
                return "THU";
            case "周五":
                return "FRI";
            case "周六":
                return "SAT";
            case "周日":
                return "SUN";
            case "星期天":
                return "SUN";
            case "星期日":
                return "SUN";
            default:
                throw new IllegalArgumentException("不支持的星期格式: " + chineseWeekday);
        }
    }

    /**
     * 转换为unixCron 周的值
     */
    private static String convertChineseWeekdayToUnix(String chineseWeekday) {
        // Maps the same weekday names to numbers 1 to 7, Monday as 1 and Sunday as 7. Unknown text
        // throws IllegalArgumentException.
        switch (chineseWeekday) {
            case "周一":
                return "1";
            case "周二":
                return "2";
            case "周三":
                return "3";
            case "周四":
                return "4";
            case "周五":
                return "5";
            case "周六":
                return "6";
            case "周日":
                return "7";
            case "星期天":
                return "7";
            case "星期日":
                return "7";
            default:
                throw new IllegalArgumentException("不支持的星期格式: " + chineseWeekday);
        }
    }
}
