/*
 * Backs the alert-center screens. It covers create, read, update and delete of warn options,
 * lookups of data sources and warn ways, the waring-setting update, and pushing alerts submitted
 * from outside. The mappers are fetched from the Spring context when the holder builds the single
 * instance, so that context must be ready before the first getInstance call. Query results are
 * enriched into WarnOptionDto objects: each option's data source is loaded, and its
 * comma-separated warn-way ids are used in an IN query. pushOtherMsg can first trigger thread
 * dumps through reflection, then checks a system switch and sends the message to every stored warn
 * way.
 */
package weaver.monitor.rule.common.ui.services;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.conditions.update.LambdaUpdateWrapper;
import com.baomidou.mybatisplus.core.conditions.update.UpdateWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.springframework.util.StringUtils;

import weaver.monitor.common.ActionType;
import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.common.SystemSetting;
import weaver.monitor.core.RuleRecorder;
import weaver.monitor.log.Logger;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.entity.MonitorDataSource;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.entity.WaringSetting;
import weaver.monitor.rule.common.entity.warn.WarnOption;
import weaver.monitor.rule.common.entity.warn.WarnWayInfo;
import weaver.monitor.rule.common.entity.warn.WarningMessage;
import weaver.monitor.rule.common.mapper.MonitorDataSourceMapper;
import weaver.monitor.rule.common.mapper.WaringSettingMapper;
import weaver.monitor.rule.common.mapper.WarnOptionMapper;
import weaver.monitor.rule.common.mapper.WarnWayMapper;
import weaver.monitor.rule.common.ui.dto.WarnOptionDto;
import weaver.monitor.rule.common.ui.vo.wc.OtherMsgPacket;
import weaver.monitor.rule.common.warn.entity.WarnMessageResult;
import weaver.monitor.rule.common.weixinEvnent.util.SentMessage;
import weaver.monitor.util.PropUtil;
import weaver.monitor.util.SpringContextUtil;

/**
 * 告警中心相关Service
 */
public class WarnCenterService {

    private static Logger logger = Logger.getLogger(WarnCenterService.class);

    /**
     * Instance field initializers run inside the private constructor, so each bean lookup happens
     * once, when the holder class is initialized.
     */
    private WarnOptionMapper warnOptionMapper = SpringContextUtil.getBean(WarnOptionMapper.class);

    private MonitorDataSourceMapper monitorDataSourceMapper = SpringContextUtil
            .getBean(MonitorDataSourceMapper.class);

    private WarnWayMapper warnWayMapper = SpringContextUtil.getBean(WarnWayMapper.class);

    /**
     * Keys in this properties file are data source names, and the values are default warn
     * categories, as read by chooseMonitorDataSource.
     */
    private static final String DEFAULT_WARN_CATEGORY_PROP = RuntimeUtil.getMonitorAppConf() + File.separator
            + "defaultWarnCategory.properties";

    private WaringSettingMapper waringSettingMapper = SpringContextUtil.getBean(WaringSettingMapper.class);

    /*********************************WaringSettingMapper start*********************************/
    public Boolean updateWaringSetting(WaringSetting waringSetting) {

        // A null entity means only the columns named in set() are written. All five are set even
        // when the incoming value is null, so a null field is written as NULL. Only the row whose
        // id matches is touched.
        waringSettingMapper.update(null,
                new LambdaUpdateWrapper<WaringSetting>()
                        .set(WaringSetting::getAutoRestart,waringSetting.getAutoRestart())
                        .set(WaringSetting::getMixNode, waringSetting.getMixNode())
                        .set(WaringSetting::getRuntime, waringSetting.getRuntime())
                        .set(WaringSetting::getOpenStatus, waringSetting.getOpenStatus())
                        .set(WaringSetting::getRuntimeNum, waringSetting.getRuntimeNum())
                        .eq(WaringSetting::getId, waringSetting.getId()));
        // Returns true whatever number of rows the update affected, including zero.
        return true;
    }

    /*********************************WaringSettingMapper end*********************************/

    private static final class WarnCenterServiceHolder {
        /**
         * The JVM initializes the holder class lazily and only once, on the first getInstance
         * call, which gives a lazy singleton without explicit locking.
         */
        private static final WarnCenterService WARN_CENTER_SERVICE = new WarnCenterService();
    }

    public static WarnCenterService getInstance() {
        return WarnCenterServiceHolder.WARN_CENTER_SERVICE;
    }

    private WarnCenterService() {
    }

    /**
     * 获取所有未删除的告警项，并查询关联数据源和告警途径ID对应的信息，封装到WarnOptionDto对象中
     *
     * @return 查询到的所有WarnOptionDto信息
     */
    public List<WarnOptionDto> queryAllWarnOptions() {
        List<WarnOptionDto> rs = new ArrayList<>();
        // Only rows with deleted = 0 are returned. Disabled options are still included because
        // enable is not filtered here.
        List<WarnOption> daoRs = warnOptionMapper
                .selectList(new LambdaQueryWrapper<WarnOption>().eq(WarnOption::getDeleted, 0));
        for (WarnOption warnOption : daoRs) {
            // A stored value such as "a,b" becomes ["a","b"], which is the IN list for the
            // warn-way query below.
            List<String> ways = new ArrayList<>(Arrays.asList(warnOption.getWarnWayId().split(",")));
            WarnOptionDto warnOptionDto = new WarnOptionDto(warnOption);
            // Two extra queries run for each option, one for its data source and one for its warn
            // ways.
            warnOptionDto.setMonitorDataSource(
                    monitorDataSourceMapper.selectById(warnOption.getDatasourceId()));
            warnOptionDto.setWarnWay(warnWayMapper.selectList(new LambdaQueryWrapper<WarnWayInfo>()
                    .in(WarnWayInfo::getId, ways)));
            rs.add(warnOptionDto);
        }
        return rs;
    }

    /**
     * 根据ID查询告警项信息
     *
     * @param id 告警项ID
     * @return 查询到的WarnOption对象
     */
    public WarnOption queryWarnOptionById(String id) {
        return warnOptionMapper.selectById(id);
    }

    /**
     * 添加告警项
     *
     * @param warnOption 告警项对象
     * @return 添加成功返回true，失败返回false
     */
    public boolean addWarnOption(WarnOption warnOption) {
        // Any id and timestamps supplied by the caller are replaced: a fresh random UUID, and the
        // same current time for both creation and modification.
        warnOption.setId(UUID.randomUUID().toString());
        warnOption.setModifyTime(new Date());
        warnOption.setCreateTime(new Date());
        int sqlRs = warnOptionMapper.insert(warnOption);

        return sqlRs > 0;
    }

    /**
     * 修改告警项
     *
     * @param warnOption 告警项对象
     * @return 修改成功返回true，失败返回false
     */
    public boolean changeWarnOption(WarnOption warnOption) {
        // Every edit clears the def flag to 0, whatever the caller sent.
        warnOption.setDef(0);
        warnOption.setModifyTime(new Date());
        int sqlRs = warnOptionMapper.updateById(warnOption);

        return sqlRs > 0;
    }

    /**
     * 批量开启告警项
     *
     * @param ids 告警项ID列表，以逗号分隔
     * @return 开启成功返回true，失败返回false
     */
    public boolean turnOnWarnOption(String ids) {
        // sqlRs is overwritten on each pass, so the result reflects only the last id. For "a,b"
        // where a is updated and b matches nothing, the result is false.
        int sqlRs = 0;
        for (String id : ids.split(",")) {
            UpdateWrapper<WarnOption> updateWrapper = new UpdateWrapper<WarnOption>();
            updateWrapper.eq("id", id);
            // A fresh entity with only enable and modifyTime populated, used together with the id
            // condition above.
            WarnOption warnOption = new WarnOption();
            warnOption.setEnable(1);
            warnOption.setModifyTime(new Date());
            sqlRs = warnOptionMapper.update(warnOption, updateWrapper);
        }

        return sqlRs > 0;
    }

    /**
     * 批量关闭告警项
     *
     * @param ids 告警项ID列表，以逗号分隔
     * @return 关闭成功返回true，失败返回false
     */
    public boolean turnOffWarnOption(String ids) {
        int sqlRs = 0;
        for (String id : ids.split(",")) {
            UpdateWrapper<WarnOption> updateWrapper = new UpdateWrapper<WarnOption>();
            updateWrapper.eq("id", id);
            // Mirrors turnOnWarnOption but sets enable to 0. The return value again reflects only
            // the last id in the list.
            WarnOption warnOption = new WarnOption();
            warnOption.setEnable(0);
            warnOption.setModifyTime(new Date());
            sqlRs = warnOptionMapper.update(warnOption, updateWrapper);
        }

        return sqlRs > 0;
    }

    /**
     * 批量删除告警项
     *
     * @param ids 告警项ID列表，以逗号分隔
     * @return 删除成功返回true，失败返回false
     */
    public boolean deleteWarnOption(String ids) {
        int sqlRs = 0;
        for (String id : ids.split(",")) {
            UpdateWrapper<WarnOption> updateWrapper = new UpdateWrapper<WarnOption>();
            updateWrapper.eq("id", id);
            // The wrapper supplies only the id condition. As with the toggles, only the last
            // delete's row count decides the result.
            sqlRs = warnOptionMapper.delete(updateWrapper);
        }

        return sqlRs > 0;
    }

    /**
     * 获取所有可用的数据源信息
     *
     * @return 查询到的所有MonitorDataSource对象
     */
    public List<MonitorDataSource> queryAllMonitorDataSources() {
        QueryWrapper<MonitorDataSource> queryWrapper = new QueryWrapper<MonitorDataSource>();
        // Only data sources with enable = 1 are listed.
        queryWrapper.eq("enable", 1);
        return monitorDataSourceMapper.selectList(queryWrapper);
    }

    /**
     * 根据ID查询数据源，并返回该数据源对应的默认告警类别
     *
     * @param id 数据源ID
     * @return 默认告警类别配置值
     */
    public Object chooseMonitorDataSource(String id) {
        MonitorDataSource monitorDataSource = monitorDataSourceMapper.selectById(id);
        // The data source's name is used as the property key. A name missing from the file yields
        // null.
        return PropUtil.getProperties(new File(DEFAULT_WARN_CATEGORY_PROP))
                .getProperty(monitorDataSource.getDatasourceName());
    }

    /**
     * 查询所有告警方式信息
     *
     * @return 查询到的所有WarnWayInfo对象
     */
    public List<WarnWayInfo> queryAllWarnWay() {
        // A null wrapper selects every warn way.
        List<WarnWayInfo> warnWays = warnWayMapper.selectList(null);
        // 过滤实现类无法加载的反射类型告警途径
        warnWays = warnWays.stream().filter(warnWay -> {
            // Only reflection-backed ways, those named with a "class" prefix and whose class lives
            // under the secondDev.warn package, are checked. All other ways are always kept.
            // Class.forName also initializes the class when it loads.
            if (warnWay.getName().startsWith("class")
                    && warnWay.getClassName().startsWith("weaver.monitor.secondDev.warn.")) {
                try {
                    Class.forName(warnWay.getClassName());
                } catch (ClassNotFoundException e) {
                    return false;
                }
            }
            return true;
        }).collect(Collectors.toList());
        return warnWays;
    }

    /**
     * 根据条件查询告警项
     *
     * @param requestBody 请求体中包含查询条件和分页信息
     * @return 告警项的分页数据
     */
    public IPage<WarnOption> queryWarnOptions(Map<String, Object> requestBody) {
        // The casts require enable, page and rows to be Integer and category and warnWay to be
        // String. page and rows must also be present so they can be unboxed for the Page
        // constructor.
        Integer enable = (Integer) requestBody.get("enable");
        String category = (String) requestBody.get("category");
        String warnWay = (String) requestBody.get("warnWay");
        Integer page = (Integer) requestBody.get("page");
        Integer rows = (Integer) requestBody.get("rows");

        // An empty category returns null instead of an empty page.
        if (StringUtils.isEmpty(category)) {
            return null;
        }

        Page<WarnOption> warnOptionIPage = new Page<>(page, rows);
        List<String> categoryList = new ArrayList<>(Arrays.asList(category.split(",")));
        // Asking for category 1 also returns category 4. For example, "1,3" becomes [1,3,4].
        if (categoryList.contains("1")) {
            categoryList.add("4");
        }
        // Each way adds an OR LIKE '%way%' on warnWayId, grouped in parentheses by and(). A way of
        // "2" therefore also matches a stored "12,5".
        List<String> warnWayList = new ArrayList<>(Arrays.asList(warnWay.split(",")));
        IPage<WarnOption> daoRs = warnOptionMapper.selectPage(warnOptionIPage, new LambdaQueryWrapper<WarnOption>()
                .in(WarnOption::getCategory, categoryList)
                .and(warnOptionLambdaQueryWrapper -> {
                    for (String way : warnWayList) {
                        warnOptionLambdaQueryWrapper.or().like(WarnOption::getWarnWayId, way);
                    }
                })
                .eq(WarnOption::getEnable, enable)
                .eq(WarnOption::getDeleted, 0)
                .orderByDesc(WarnOption::getCreateTime));

        // The list is typed as WarnOption but holds WarnOptionDto instances. setRecords swaps them
        // in while keeping the page's total and paging values.
        List<WarnOption> rsList = new ArrayList<>();
        for (WarnOption warnOption : daoRs.getRecords()) {
            WarnOptionDto warnOptionDto = new WarnOptionDto(warnOption);
            warnOptionDto.setMonitorDataSource(
                    monitorDataSourceMapper.selectById(warnOption.getDatasourceId()));
            warnOptionDto.setWarnWay(warnWayMapper.selectList(new LambdaQueryWrapper<WarnWayInfo>()
                    .in(WarnWayInfo::getId, new ArrayList<>(Arrays.asList(warnOption.getWarnWayId().split(","))))));
            rsList.add(warnOptionDto);
        }
        daoRs.setRecords(rsList);
        return daoRs;
    }

    /**
     * The warn title is used both as the message type and as the filter key passed to SentMessage,
     * and the warn info becomes the message title.
     */
    public Map<String, String> pushOtherMsg(OtherMsgPacket otherMsgPacket) {
        Map<String, String> rs = new HashMap<>();
        // 1、数据准备
        String type = otherMsgPacket.getWarnTitle();
        String filterKey = otherMsgPacket.getWarnTitle();
        String ip = otherMsgPacket.getIp();
        String message = otherMsgPacket.getWarnInfo();
        Integer eventLevelNum = otherMsgPacket.getWarnLevel();
        // The thread dump runs before the push switch is checked, so it happens even when external
        // pushes are turned off.
        if (otherMsgPacket.getOutputThreadLog()) {
            outputThreadOperation(ip, otherMsgPacket.getServerName());
        }
        // 2、判断是否支持外部推送
        if (SystemSetting.getProperty("warn.other.push.enable", "1")
                .equals("0")) {
            rs.put("error", "运维平台接收外部推送告警关闭");
            return rs;
        }
        // 3、推送外部推送告警
        List<WarnWayInfo> warnWays = warnWayMapper.selectList(null);
        WarningMessage warningMessage = WarningMessage.builder().ip(ip).title(message).msgType(type)
                .level(eventLevelNum).build();
        List<WarnMessageResult> tmp = SentMessage.getInstance().message(warningMessage, filterKey,
                warnWays.toArray(new WarnWayInfo[0]));
        // Results are keyed by warn-way name, so two ways sharing a name leave only the later
        // message.
        for (WarnMessageResult warnMessageResult : tmp) {
            // 4、组装返回结果
            rs.put(warnMessageResult.getWarnWayInfo().getName(), warnMessageResult.getSendMsgRs().getMsg());
        }

        return rs;
    }

    /**
     * Both reflective handles are cached statically once loaded. After that they stay bound to the
     * classloader of the "rule-ui" rule that was current at first use.
     */
    private static Class<?> scanCheckServiceClass = null;

    private static Method createJstakMethod = null;

    private void outputThreadOperation(String ip, String serverName) {
        // Keeps servers on the given IP whose name exactly equals serverName, then only E10_MICRO
        // types, excluding the listed non-Java services.
        List<ServerInfo> serverInfos = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByIp(ip)
                .stream().filter(serverInfo -> serverInfo.getServerName().equals(serverName))
                .collect(Collectors.toList());
        serverInfos = serverInfos.stream()
                .filter(serverInfo -> org.apache.commons.lang3.StringUtils.equalsIgnoreCase(serverInfo.getServertype(), "E10_MICRO"))
                .filter(serverInfo -> {
                    List<String> notJavaServers = new ArrayList<String>() {
                        {
                            this.add("ecode-ide");
                            this.add("weaver-serverless");
                            this.add("weaver-im");
                            this.add("weaver-im-leveldb");
                        }
                    };
                    return !notJavaServers.contains(serverInfo.getServerName());
                })
                .collect(Collectors.toList());

        // Returning early here means nothing is loaded through reflection when no server
        // qualifies.
        if (serverInfos.size() == 0) {
            return;
        }
        String className = "weaver.monitor.rule.common.scanRobot.ScanCheckService";
        try {
            if (scanCheckServiceClass == null) {
                // Any failure here, such as a missing rule or class, is caught by the outer catch,
                // and pushOtherMsg continues with the push.
                scanCheckServiceClass = RuleRecorder.getInstance().getLatestRule("rule-ui").getRuleClassloader()
                        .loadClass(className);
            }
            if (createJstakMethod == null) {
                createJstakMethod = scanCheckServiceClass.getMethod("createJstak", ServerInfo.class);
            }

            // Requires an accessible no-argument constructor. A single instance is shared by all
            // servers in the loop.
            final Object instance = scanCheckServiceClass.newInstance();

            for (ServerInfo serverInfo : serverInfos) {
                // The per-server try means a failed dump on one server does not stop the others.
                try {
                    createJstakMethod.invoke(instance, serverInfo);
                    logger.info("告警触发输出{}线程日志", new Object[]{serverInfo.getIpPortServerName()});
                } catch (Exception e) {
                    logger.error("触发线程日志输出异常", e);
                }
            }
        } catch (Exception e) {
            // Outer failures are only printed and are not passed back to the caller.
            e.printStackTrace();
        }
    }
}
