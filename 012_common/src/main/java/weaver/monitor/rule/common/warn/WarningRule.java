/*
 * Scans every enabled warning option, fetches data through each option's data source for the
 * targets its category selects, and grades each returned value against the option's high, middle
 * and low thresholds. The resulting warnings are handed to WarningSharedResource. A static
 * initializer first syncs custom warning ways found in scanned jars into the warn way table. It
 * links newly added ways to default options and removes rows, and option references, whose class
 * is no longer found. Each process() run refreshes the upgrading server ids by reflection before
 * queuing the scans, and the scan threads read that list when they word their messages.
 * sendEmMessage sends a text by HTTP GET once per service name tied to an event.
 */
package weaver.monitor.rule.common.warn;

import cn.hutool.core.collection.CollectionUtil;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.conditions.update.LambdaUpdateWrapper;

import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.util.CollectionUtils;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.common.ActionType;
import weaver.monitor.core.RuleRecorder;
import weaver.monitor.executor.ExecutorFactory;
import weaver.monitor.log.Logger;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.base.scan.helper.OshiScanHelper;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.db.EventInfo;
import weaver.monitor.rule.common.entity.MonitorDataSource;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.entity.ServerMachine;
import weaver.monitor.rule.common.entity.warn.WarnOption;
import weaver.monitor.rule.common.entity.warn.WarnWayInfo;
import weaver.monitor.rule.common.mapper.MonitorDataSourceMapper;
import weaver.monitor.rule.common.mapper.ServerMachineMapper;
import weaver.monitor.rule.common.mapper.WarnOptionMapper;
import weaver.monitor.rule.common.mapper.WarnWayMapper;
import weaver.monitor.rule.common.template.CronScheduleRuleTemplate;
import weaver.monitor.rule.common.ui.bean.MergeModule;
import weaver.monitor.rule.common.ui.manage.MergeModuleManager;
import weaver.monitor.rule.common.ui.util.ServiceUtil;
import weaver.monitor.rule.common.warn.context.WarnOptionSimpleContent;
import weaver.monitor.rule.common.warn.entity.WarnRawData;
import weaver.monitor.rule.common.warn.entity.WarnRawDataList;
import weaver.monitor.rule.common.warnCenter.manager.MonitorDataSourceOperating;
import weaver.monitor.rule.secondev.manager.SecondDevManager;
import weaver.monitor.rule.secondev.manager.entity.SecondevJarParseResult;
import weaver.monitor.util.ContainerUtil;
import weaver.monitor.util.SpringContextUtil;

/**
 * All mapper fields are static and fetched from the Spring context when the class loads, so the
 * context must already hold those beans the first time this class is used.
 */
public class WarningRule extends CronScheduleRuleTemplate {
    private static final Logger logger = Logger.getLogger(WarningRule.class);
    private static MonitorDataSourceMapper monitorDataSourceMapper = SpringContextUtil.getBean(MonitorDataSourceMapper.class);

    /**
     * Declared before the static block, so it is already set when initSecondDev and updateWarnWay
     * run; serverMachineMapper, declared further down, is still unset at that point.
     */
    private static WarnOptionMapper warnOptionMapper = SpringContextUtil.getBean(WarnOptionMapper.class);

    static {
        //初始化自定义开发告警方式
        initSecondDev();
        // mergeModuleManager is declared later without an initializer, so the value assigned here
        // is the one that stays.
        mergeModuleManager = MergeModuleManager.getInstance();
    }

    /**
     * Syncs custom warning ways in two phases: updateWarnWay upserts one row per scanned jar, then
     * rows outside ids 1 to 6 whose class name is not among the scanned main classes are deleted
     * and their ids stripped from warn options. It catches Exception and logs, so a failed sync
     * does not make the static initializer throw.
     */
    private static void initSecondDev() {
        try {
            List<SecondevJarParseResult> secondevJarParseResults = SecondDevManager.getAllWarnWay();
            WarnWayMapper warnWayMapper = SpringContextUtil.getBean(WarnWayMapper.class);
            //更新
            updateWarnWay(secondevJarParseResults, warnWayMapper);
            //删除
            LambdaQueryWrapper<WarnWayInfo> wrapper = new LambdaQueryWrapper<WarnWayInfo>()
                    .notIn(WarnWayInfo::getId, CollectionUtil.newArrayList("1", "2", "3", "4", "5", "6"));
            // With no scanned jars the class-name filter is not added, so every row outside ids 1
            // to 6 matches and is removed.
            if(secondevJarParseResults.size()>0){
                wrapper.notIn(WarnWayInfo::getClassName,
                        secondevJarParseResults.stream().map(secondevJarParseResult -> secondevJarParseResult.getMainClasses().getName()).collect(Collectors.toList()));
            }

            // This reuses the exact condition of the delete below. Each row it returns has its id
            // stripped from every warn option's comma-separated warn way list.
            List<WarnWayInfo> willDel = warnWayMapper.selectList(wrapper);

            // The delete has its own try, so a failed delete still lets the option cleanup below
            // run for the rows already selected.
            try {
                warnWayMapper.delete(wrapper);
            } catch (Exception e) {
                logger.error("清理历史自定义告警方式异常", e);
            }
            for (WarnWayInfo warnWayInfo : willDel) {
                try{
                    // like() matches the id anywhere in the comma-separated string, so an option
                    // can match on a substring; the split and filter below drop only whole entries
                    // equal to the id, ignoring case. Example: removing "abc" from "2,abc,5" gives
                    // "2,5".
                    List<WarnOption> warnOptions = warnOptionMapper.selectList(new LambdaQueryWrapper<WarnOption>()
                            .like(WarnOption::getWarnWayId, warnWayInfo.getId())
                    );

                    for (WarnOption warnOption : warnOptions) {
                        String warnWayId = new ArrayList<>(Arrays.asList(warnOption.getWarnWayId().split(","))).stream()
                                .filter(wi -> !StringUtils.equalsIgnoreCase(wi, warnWayInfo.getId()))
                                .collect(Collectors.joining(","));
                        warnOption.setWarnWayId(warnWayId);
                        // Each matched option is written back, including one where no whole entry
                        // was removed.
                        warnOptionMapper.updateById(warnOption);
                    }
                } catch (Exception e) {
                    // A failure for one removed way is logged and the loop moves on to the next
                    // way.
                    logger.error("清理历史自定义告警方式异常", e);
                }

            }
        } catch (Exception e) {
            logger.error("加载二开告警方式异常", e);
        }

    }

    /**
     * Upserts one warn way row per scanned jar, keyed by its main class name. An existing row gets
     * only its name and show name refreshed. A new row gets a random UUID id and is then appended
     * to the warn way list of default options, so links are made only on first insert and later
     * scans leave option links as they are. Each jar has its own try, so one bad jar is logged and
     * skipped.
     */
    private static void updateWarnWay(List<SecondevJarParseResult> secondevJarParseResults,WarnWayMapper warnWayMapper) {

        for (SecondevJarParseResult secondevJarParseResult : secondevJarParseResults) {
            try{
                WarnWayInfo warnWayInfo = warnWayMapper.selectOne(new LambdaQueryWrapper<WarnWayInfo>()
                        .eq(WarnWayInfo::getClassName, secondevJarParseResult.getMainClasses().getName())
                );
                if (warnWayInfo != null) {
                    warnWayInfo.setName(secondevJarParseResult.getWarnWayName());
                    warnWayInfo.setShowName(secondevJarParseResult.getWarnWayName());
                    warnWayMapper.updateById(warnWayInfo);
                    logger.info("更新扫描到的自定义开发告警方式：{}", secondevJarParseResult);
                    logger.info("更新自定义开发告警方式：{}", warnWayInfo);
                } else {
                    warnWayInfo = WarnWayInfo.builder().id(UUID.randomUUID().toString())
                            .name(secondevJarParseResult.getWarnWayName())
                            .className(secondevJarParseResult.getMainClasses().getName())
                            .description("自定义告警方式" + secondevJarParseResult.getWarnWayName())
                            .showName(secondevJarParseResult.getWarnWayName())
                            .build();
                    // The row is inserted before any option refers to its id; if the insert
                    // throws, no option is touched.
                    warnWayMapper.insert(warnWayInfo);

                    // A non-empty list of default option names takes precedence over the
                    // all-defaults flag; only enabled, non-deleted options with those warn names
                    // are linked.
                    if (secondevJarParseResult.getCusDefaultWarnOption() != null && secondevJarParseResult.getCusDefaultWarnOption().size() > 0) {
                        List<WarnOption> warnOptions = warnOptionMapper.selectList(new LambdaQueryWrapper<WarnOption>()
                                .in(WarnOption::getWarnName, CollectionUtil.newArrayList(secondevJarParseResult.getCusDefaultWarnOption()))
                                .notLike(WarnOption::getWarnWayId, warnWayInfo.getId())
                                .eq(WarnOption::getEnable, 1)
                                .eq(WarnOption::getDeleted, 0)
                        );
                        for (WarnOption warnOption : warnOptions) {
                            // Appends the id only when it is not already in the string in any
                            // case. Example: "2,5" with new id u becomes "2,5,u".
                            if (!StringUtils.containsIgnoreCase(warnOption.getWarnWayId(), warnWayInfo.getId())) {
                                List<String> warnWayIds = new ArrayList<>(Arrays.asList(warnOption.getWarnWayId().split(",")));
                                warnWayIds.add(warnWayInfo.getId());
                                String warnWayId = String.join(",", warnWayIds);
                                warnOption.setWarnWayId(warnWayId);
                                warnOptionMapper.updateById(warnOption);
                            }
                        }
                    } else if (secondevJarParseResult.isAllDefaultWarnOption()) {
                        // Only enabled, non-deleted options whose list begins with "2," are
                        // picked; an option whose list is exactly "2" does not match this prefix.
                        List<WarnOption> warnOptions = warnOptionMapper.selectList(new LambdaQueryWrapper<WarnOption>()
                                .notLike(WarnOption::getWarnWayId, warnWayInfo.getId())
                                .likeRight(WarnOption::getWarnWayId, "2,")
                                .eq(WarnOption::getEnable, 1)
                                .eq(WarnOption::getDeleted, 0)
                        );
                        for (WarnOption warnOption : warnOptions) {
                            if (!StringUtils.containsIgnoreCase(warnOption.getWarnWayId(), warnWayInfo.getId())) {
                                // Appends to the stored string, e.g. "2,4" becomes "2,4," followed
                                // by the new id.
                                warnOption.setWarnWayId(warnOption.getWarnWayId() + "," + warnWayInfo.getId());
                                warnOptionMapper.updateById(warnOption);
                            }
                        }
                    }
                    logger.info("新增扫描到的自定义开发告警方式：{}", secondevJarParseResult);
                    logger.info("新增自定义开发告警方式：{}", warnWayInfo);
                }
            }
            catch (Exception e)
            {
                logger.error("加载二开告警方式异常:"+secondevJarParseResult, e);
            }
        }
    }

    /**
     * Base address that sendEmMessage extends with a query string and calls by GET.
     */
    private static final String url = "https://em.example/apply/cs/CreateEMGroup.jsp";

    /**
     * Set only after the static block has run; only sendEmMessage uses it.
     */
    private static ServerMachineMapper serverMachineMapper = SpringContextUtil.getBean(ServerMachineMapper.class);


    /**
     * Starts empty; each updateUpServerIdCache call replaces the whole list, and the server-level
     * builder reads it from scan threads.
     */
    private static List<String> upgradingServerIds = new ArrayList<>();
    private static MergeModuleManager mergeModuleManager;

    /**
     * Runs one scan cycle. In a new container deploy it first sets the deleted flag on the options
     * ContainerUtil lists for deletion and clears it on those listed for cancel, so
     * buildWarnInfos, which reads only non-deleted options, sees the adjusted set. It then starts
     * the two consumers, refreshes the upgrading ids and queues the scans.
     */
    public void process() {

        if(ContainerUtil.isNewContainerDeploy()){

            for (ContainerUtil.ContainerDeleteWarnOption containerDeletedWarnOption : ContainerUtil.ContainerDeleteWarnOption.containerDeletedWarnOptions) {
                // An empty entity plus set() makes the update write only the deleted column of the
                // row with that id.
                warnOptionMapper.update(new WarnOption(),
                        new LambdaUpdateWrapper<WarnOption>()
                                .set(WarnOption::getDeleted, 1)
                                .eq(WarnOption::getId, containerDeletedWarnOption.getId()));
            }
            for (ContainerUtil.ContainerDeleteWarnOption containerDeletedWarnOption : ContainerUtil.ContainerDeleteWarnOption.containerCancelDeleteWarnOptions) {
                warnOptionMapper.update(new WarnOption(),
                        new LambdaUpdateWrapper<WarnOption>()
                                .set(WarnOption::getDeleted, 0)
                                .eq(WarnOption::getId, containerDeletedWarnOption.getId()));
            }
        }


        // The consumer instance is submitted on every run to the executor that ExecutorFactory
        // returns for this name.
        ExecutorFactory.getSingleDiscardPolicyThreadExecutor("WarningDataPushConsumer").execute(WarningDataPushConsumer.getInstance());

        ExecutorFactory.getSingleDiscardPolicyThreadExecutor("WarningAfterOperationConsumer").execute(WarningAfterOperationConsumer.getInstance());

        // Runs before the scans are queued, so the scan tasks read this run's list.
        updateUpServerIdCache();

        buildWarnInfos();

    }

    /**
     * Rebuilds upgradingServerIds from the upgrade task manager. It calls the static getAllTask,
     * and when the returned set is not empty it calls getRunningSelectServerIds on the first task
     * of that set only. The field is reset to an empty list first, so a failure at any step leaves
     * no server marked as upgrading.
     */
    public void updateUpServerIdCache() {
        upgradingServerIds = new ArrayList<>();
        try {
            String classname ="weaver.monitor.upgrade.microup.TaskManager";
            Set<Object> taskSet = null;
            // The class is resolved through the latest "rule-ui" rule's class loader, so it is
            // reached by reflection rather than a direct call.
            Class<?> classInstance = RuleRecorder.getInstance().getLatestRule("rule-ui").getRuleClassloader().loadClass(classname);
            try{
                Method method = classInstance.getMethod("getAllTask");
                // invoke with a null target needs getAllTask to be static.
                Object result = method.invoke(null);
                taskSet = (Set<Object>)result;
            }catch (Exception e){
                e.printStackTrace();
            }
            List list = new ArrayList<Object>(taskSet);

            // An empty task set leaves the list empty.
            if (list.size() > 0) {
                String upTaskClassname= "weaver.monitor.upgrade.domain.UpTask";
                List<String> serverIds = new ArrayList<>();
                Class<?> upTaskClass = null;
                try{
                    upTaskClass = RuleRecorder.getInstance().getLatestRule("rule-ui").getRuleClassloader().loadClass(upTaskClassname);
                    Method method = upTaskClass.getMethod("getRunningSelectServerIds");
                    // The set's iteration order decides which task counts as first.
                    Object result = method.invoke(list.get(0));
                    serverIds = (List<String>)result;
                }catch (Exception e){
                    e.printStackTrace();
                }
                upgradingServerIds = serverIds;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Queues one task per enabled, non-deleted option on the executor ExecutorFactory returns for
     * "wc-" plus the option id. Each task looks up the option's data source and picks targets by
     * category. It queries and grades the data for each target, and only after all targets pushes
     * every collected warning to WarningSharedResource.
     */
    private void buildWarnInfos() {
        List<WarnOption> warnOptions = warnOptionMapper.selectList(new LambdaQueryWrapper<WarnOption>()
                .eq(WarnOption::getEnable, 1)
                .eq(WarnOption::getDeleted, 0)
        );


        for (WarnOption warnOption : warnOptions) {
            //针对每一所有需要扫描类型，扫描所有服务
            ExecutorService executorService = ExecutorFactory.getSingleDiscardPolicyThreadExecutor("wc-" + warnOption.getId());
            executorService.execute(() -> {
                List<WarnInfoDTO> warnInfoDTOS = new ArrayList<>();
                WarnRawDataList warnData = null;
                // Looked up on every run, so edits to the data source apply from the next cycle.
                MonitorDataSource monitorDataSource = monitorDataSourceMapper.selectById(warnOption.getDatasourceId());
                // Category 1 scans servers of type "E10_MICRO", 2 enabled machines, 3 servers of
                // any other type, 4 all servers, and 0 one query with no target key; any other
                // value produces no warnings.
                if (warnOption.getCategory() == 1) {
                    List<ServerInfo> serverInfos = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByType("E10_MICRO");
                    for (ServerInfo serverInfo : serverInfos) {
                        try {
                            Map<String, Object> conditions = new HashMap<>();
                            // The data source's condition field name is the key and the server id
                            // its value; putCidition then adds the thresholds.
                            conditions.put(monitorDataSource.getConditionFields(), serverInfo.getId());
                            putCidition(warnOption, monitorDataSource, conditions);
                            warnData = MonitorDataSourceOperating.getData(monitorDataSource, conditions);
                            List<WarnInfoDTO> warnInfoDTOList = buildWarnInfoBywarnRule(monitorDataSource.getResultType(), warnOption,
                                    serverInfo,
                                    warnData);
                            if (warnInfoDTOList != null) {
                                warnInfoDTOS.addAll(warnInfoDTOList);
                            }
                        } catch (Exception e) {
                            // A failure for one server is logged and the loop moves on to the
                            // next.
                            logger.error("扫描告警数据异常:" + warnOption.getId() + "," + serverInfo.getId(), e);
                        }
                    }
                } else if (warnOption.getCategory() == 2) {
                    List<MachineInfo> machineInfos = MachineInfoManager.getInstance().getEnableMachineInfo();
                    for (MachineInfo machineInfo : machineInfos) {
                        try {
                            Map<String, Object> conditions = new HashMap<>();
                            // A condition field whose trimmed, lower-cased name contains "ip" gets
                            // the machine IP, otherwise the machine id, but the key stays the
                            // field name as stored. Example: field "host_IP" gets the IP.
                            if (monitorDataSource.getConditionFields().trim().toLowerCase().contains("ip")) {
                                conditions.put(monitorDataSource.getConditionFields(), machineInfo.getIp());
                            } else {
                                conditions.put(monitorDataSource.getConditionFields(), machineInfo.getId());
                            }
                            putCidition(warnOption, monitorDataSource, conditions);
                            warnData = MonitorDataSourceOperating.getData(monitorDataSource, conditions);
                            List<WarnInfoDTO> warnInfoDTOList = buildWarnInfoBywarnRule(monitorDataSource.getResultType(), warnOption, machineInfo, warnData);
                            if (warnInfoDTOList != null) {
                                warnInfoDTOS.addAll(warnInfoDTOList);
                            }
                        } catch (Exception e) {
                            // A failure for one machine is logged and the loop moves on.
                            logger.error("扫描告警数据异常:" + warnOption.getId() + "," + machineInfo.getId(), e);
                        }
                    }
                } else if (warnOption.getCategory() == 3) {
                    // Same per-server flow as category 1, over every server whose type is not
                    // "E10_MICRO".
                    List<ServerInfo> serverInfos = ServerInfoManager.getInstance(ActionType.OTHER).getAllServerInfos().stream().filter(serverInfo -> !serverInfo.getServertype().equals("E10_MICRO")).collect(Collectors.toList());
                    for (ServerInfo serverInfo : serverInfos) {
                        try {
                            Map<String, Object> conditions = new HashMap<>();
                            conditions.put(monitorDataSource.getConditionFields(), serverInfo.getId());
                            putCidition(warnOption, monitorDataSource, conditions);
                            warnData = MonitorDataSourceOperating.getData(monitorDataSource, conditions);
                            List<WarnInfoDTO> warnInfoDTOList = buildWarnInfoBywarnRule(monitorDataSource.getResultType(), warnOption,
                                    serverInfo,
                                    warnData);
                            if (warnInfoDTOList != null) {
                                warnInfoDTOS.addAll(warnInfoDTOList);
                            }
                        } catch (Exception e) {
                            logger.error("扫描告警数据异常:" + warnOption.getId() + "," + serverInfo.getId(), e);
                        }
                    }
                } else if (warnOption.getCategory() == 0) {
                    // No target key is set, so the query receives only the threshold values. This
                    // branch has no per-target try, so an exception here ends the task before
                    // anything is pushed.
                    Map<String, Object> conditions = new HashMap<>();
                    putCidition(warnOption, monitorDataSource, conditions);

                    warnData = MonitorDataSourceOperating.getData(monitorDataSource, conditions);
                    // The global builder returns null only when the data list object is null.
                    List<WarnInfoDTO> warnInfoDTOList = buildWarnInfoBywarnRule(monitorDataSource.getResultType(), warnOption,
                            warnData);
                    if (warnInfoDTOList != null) {
                        warnInfoDTOS.addAll(warnInfoDTOList);
                    }
                } else if (warnOption.getCategory() == 4) {
                    // Every server regardless of type, each with the same per-server flow.
                    List<ServerInfo> serverInfos = ServerInfoManager.getInstance(ActionType.OTHER).getAllServerInfos();
                    for (ServerInfo serverInfo : serverInfos) {
                        try {
                            Map<String, Object> conditions = new HashMap<>();
                            conditions.put(monitorDataSource.getConditionFields(), serverInfo.getId());
                            putCidition(warnOption, monitorDataSource, conditions);
                            warnData = MonitorDataSourceOperating.getData(monitorDataSource, conditions);
                            List<WarnInfoDTO> warnInfoDTOList = buildWarnInfoBywarnRule(monitorDataSource.getResultType(), warnOption,
                                    serverInfo,
                                    warnData);
                            if (warnInfoDTOList != null) {
                                warnInfoDTOS.addAll(warnInfoDTOList);
                            }
                        } catch (Exception e) {
                            logger.error("扫描告警数据异常:" + warnOption.getId() + "," + serverInfo.getId(), e);
                        }
                    }
                }
                // Clears the scan helper's thread-local on this pooled thread, so a value left by
                // this scan is not seen by the next task run on the same thread.
                OshiScanHelper.osProcessThreadLocal.remove();
                // Warnings are pushed only after every target of this option has been scanned.
                warnInfoDTOS.forEach(warnInfoDTO -> WarningSharedResource.pushMsg(warnInfoDTO));
            });

        }
    }

    /**
     * Adds the option's thresholds to the query conditions as highLimitValue, middleLimitValue and
     * lowLimitValue, each a BigDecimal rounded half-up to two places. Each has its own try, so a
     * null or non-numeric threshold is left out while the others are still added. Example: high
     * "90.456" becomes 90.46; high "yes" adds no highLimitValue key.
     */
    private static void putCidition(WarnOption warnOption, MonitorDataSource monitorDataSource, Map<String, Object> conditions) {
        try {
            BigDecimal highLimitValue = new BigDecimal(Double.parseDouble(warnOption.getHigh())).setScale(2, RoundingMode.HALF_UP);
            conditions.put("highLimitValue", highLimitValue);
        } catch (Exception e) {
        }
        try {
            BigDecimal middleLimitValue = new BigDecimal(Double.parseDouble(warnOption.getMiddle())).setScale(2, RoundingMode.HALF_UP);
            conditions.put("middleLimitValue", middleLimitValue);
        } catch (Exception e) {
        }
        try {
            BigDecimal lowLimitValue = new BigDecimal(Double.parseDouble(warnOption.getLow())).setScale(2, RoundingMode.HALF_UP);
            conditions.put("lowLimitValue", lowLimitValue);
        } catch (Exception e) {
        }
    }

    /**
     * Grades one server's raw data into warnings and returns null when there is none, so callers
     * test for null before adding. Type 1 values are compared against high, then middle, then low
     * with strict greater-than, giving at most one warning per value. Type 2 Boolean and type 3
     * String data raise one warning when true or non-empty, at the level of the first non-null
     * threshold from high down. An exception stops the loop, and the warnings built so far are
     * returned.
     */
    private List<WarnInfoDTO> buildWarnInfoBywarnRule(Integer resultType, WarnOption warnOption, ServerInfo serverInfo, WarnRawDataList warnRawDataList) {
        List<WarnInfoDTO> rs = new ArrayList<>();
        try {
            if (warnRawDataList == null || warnRawDataList.getWarnRawDataList().isEmpty()) {
                return null;
            }
            boolean upgrading = false;
            // Messages for a server in the cached upgrading list get the 升级中 mark beside the
            // address.
            if (serverInfo != null && serverInfo.getId() != null) {
                upgrading = upgradingServerIds.contains(serverInfo.getId());
            }

            for (WarnRawData warnRawData : warnRawDataList.getWarnRawDataList()) {
                    // k8s deployments are shown by machine name, others by ip:port
                    String address = ContainerUtil.isNewContainerDeploy() && ServiceUtil.isK8sDeploy(serverInfo.getServerName())?serverInfo.getMachineInfo().getMachineName():serverInfo.getMachineInfo().getIp()+":"+serverInfo.getServerport();
                    if (resultType == 1) {
                        // String.valueOf then parsing accepts a Number or a numeric String; null
                        // data becomes "null" and throws.
                        Double data = Double.parseDouble(String.valueOf(warnRawData.getData()));
                        // new BigDecimal(double) keeps the exact binary value, so a visible .5 can
                        // round down: 2.675 is stored just below that and becomes 2.67.
                        BigDecimal maxWarnValue = new BigDecimal(data.doubleValue()).setScale(2, RoundingMode.HALF_UP);
                        BigDecimal lowLimitValue = new BigDecimal(Double.parseDouble(warnOption.getLow())).setScale(2, RoundingMode.HALF_UP);
                        BigDecimal middleLimitValue = new BigDecimal(Double.parseDouble(warnOption.getMiddle())).setScale(2, RoundingMode.HALF_UP);
                        BigDecimal highLimitValue = new BigDecimal(Double.parseDouble(warnOption.getHigh())).setScale(2, RoundingMode.HALF_UP);
                        // Example: low 60, middle 80, high 90 and data 85.004 give 85.00, which is
                        // not above 90.00 but above 80.00, so MID with "(85.00),超中危阈值80". A value
                        // of exactly 90.00 stays MID, and 60.00 or less gives no warning.
                        if (maxWarnValue.compareTo(highLimitValue) > 0) {
                            // Message: server name, address and upgrading mark in parentheses,
                            // short warn name, value in parentheses, the threshold label with the
                            // option's threshold text as stored, then the detail when present.
                            String warnContent = serverInfo.getServerName() + "(" + address + (upgrading ? "升级中" : "") + ")" + WarnOptionSimpleContent.simpleName(warnOption.getWarnName()) + "(" + maxWarnValue + "),超高危阈值" + warnOption.getHigh() + (warnRawData.getDetail() != null ? warnRawData.getDetail() : "");
                            rs.add(WarnInfoDTO.builder().serverInfo(serverInfo).warnLevel(WarnLevel.HIGH).warnOption(warnOption).warnContent(warnContent).exceptionStackTrace(warnRawData.getStackTrace()).build());
                        } else if (maxWarnValue.compareTo(middleLimitValue) > 0) {
                            String warnContent = serverInfo.getServerName() + "(" + address + (upgrading ? "升级中" : "") + ")" + WarnOptionSimpleContent.simpleName(warnOption.getWarnName()) + "(" + maxWarnValue + "),超中危阈值" + warnOption.getMiddle() + (warnRawData.getDetail() != null ? warnRawData.getDetail() : "");
                            rs.add(WarnInfoDTO.builder().serverInfo(serverInfo).warnLevel(WarnLevel.MID).warnOption(warnOption).warnContent(warnContent).exceptionStackTrace(warnRawData.getStackTrace()).build());
                        } else if (maxWarnValue.compareTo(lowLimitValue) > 0) {
                            String warnContent = serverInfo.getServerName() + "(" + address + (upgrading ? "升级中" : "") + ")" + WarnOptionSimpleContent.simpleName(warnOption.getWarnName()) + "(" + maxWarnValue + "),超预警阈值" + warnOption.getLow() + (warnRawData.getDetail() != null ? warnRawData.getDetail() : "");
                            rs.add(WarnInfoDTO.builder().serverInfo(serverInfo).warnLevel(WarnLevel.LOW).warnOption(warnOption).warnContent(warnContent).exceptionStackTrace(warnRawData.getStackTrace()).build());
                        }
                    } else if (resultType == 2) {
                        // The cast needs Boolean data; a null Boolean throws on unboxing and ends
                        // the loop.
                        Boolean warnData = (Boolean) warnRawData.getData();
                        if (warnData) {
                            // For Boolean results the threshold fields serve as message text: the
                            // first non-null of high, middle, low gives both level and text.
                            // Example: high null and middle "disk full" give MID with ",disk full"
                            // after the address.
                            if (warnOption.getHigh() != null) {
                                String warnContent = serverInfo.getServerName() + "(" + address + (upgrading ? "升级中" : "") + ")," + warnOption.getHigh() + (warnRawData.getDetail() != null ? warnRawData.getDetail() : "");
                                rs.add(WarnInfoDTO.builder().serverInfo(serverInfo).warnLevel(WarnLevel.HIGH).warnOption(warnOption).warnContent(warnContent).exceptionStackTrace(warnRawData.getStackTrace()).build());
                            } else if (warnOption.getMiddle() != null) {
                                String warnContent = serverInfo.getServerName() + "(" + address + (upgrading ? "升级中" : "") + ")," + warnOption.getMiddle() + (warnRawData.getDetail() != null ? warnRawData.getDetail() : "");
                                rs.add(WarnInfoDTO.builder().serverInfo(serverInfo).warnLevel(WarnLevel.MID).warnOption(warnOption).warnContent(warnContent).exceptionStackTrace(warnRawData.getStackTrace()).build());
                            } else if (warnOption.getLow() != null) {
                                String warnContent = serverInfo.getServerName() + "(" + address + (upgrading ? "升级中" : "") + ")," + warnOption.getLow() + (warnRawData.getDetail() != null ? warnRawData.getDetail() : "");
                                rs.add(WarnInfoDTO.builder().serverInfo(serverInfo).warnLevel(WarnLevel.LOW).warnOption(warnOption).warnContent(warnContent).exceptionStackTrace(warnRawData.getStackTrace()).build());
                            }

                        }
                    } else if (resultType == 3) {
                        // For string results the data itself is the message; null or empty data
                        // gives no warning.
                        String warnData = (String) warnRawData.getData();
                        if (StringUtils.isNotEmpty(warnData)) {
                            if (warnOption.getHigh() != null) {
                                String warnContent = serverInfo.getServerName() + "(" + address + (upgrading ? "升级中" : "") + ")" + warnData + (warnRawData.getDetail() != null ? warnRawData.getDetail() : "");
                                rs.add(WarnInfoDTO.builder().serverInfo(serverInfo).warnLevel(WarnLevel.HIGH).warnOption(warnOption).warnContent(warnContent).exceptionStackTrace(warnRawData.getStackTrace()).build());
                            } else if (warnOption.getMiddle() != null) {
                                String warnContent = serverInfo.getServerName() + "(" + address + (upgrading ? "升级中" : "") + ")" + warnData + (warnRawData.getDetail() != null ? warnRawData.getDetail() : "");
                                rs.add(WarnInfoDTO.builder().serverInfo(serverInfo).warnLevel(WarnLevel.MID).warnOption(warnOption).warnContent(warnContent).exceptionStackTrace(warnRawData.getStackTrace()).build());
                            } else if (warnOption.getLow() != null) {
                                String warnContent = serverInfo.getServerName() + "(" + address + (upgrading ? "升级中" : "") + ")" + warnData + (warnRawData.getDetail() != null ? warnRawData.getDetail() : "");
                                rs.add(WarnInfoDTO.builder().serverInfo(serverInfo).warnLevel(WarnLevel.LOW).warnOption(warnOption).warnContent(warnContent).exceptionStackTrace(warnRawData.getStackTrace()).build());
                            }
                        }
                    }
                }

        } catch (Exception e) {
            // Logged through errorOneDay with the message only, under a key distinct to this
            // variant.
            logger.errorOneDay("buildWarnInfoBywarnRule error!", "buildWarnInfoBywarnRule2", e.getMessage());
        }
        return rs;
    }


    /**
     * Same grading as the server variant but tied to a machine, with messages carrying no name or
     * address prefix; for type 3 the message is the raw string alone, without detail. It returns
     * null when there is no data.
     */
    private List<WarnInfoDTO> buildWarnInfoBywarnRule(Integer resultType, WarnOption warnOption, MachineInfo machineInfo, WarnRawDataList warnRawDataList) {

        List<WarnInfoDTO> rs = new ArrayList<>();
        try {
            if (warnRawDataList == null || warnRawDataList.getWarnRawDataList().isEmpty()) {
                return null;
            }

            for (WarnRawData warnRawData : warnRawDataList.getWarnRawDataList()) {
                if (resultType == 1) {
                    Double data = Double.parseDouble(String.valueOf(warnRawData.getData()));
                    BigDecimal maxWarnValue = new BigDecimal(data.doubleValue()).setScale(2, RoundingMode.HALF_UP);
                    BigDecimal lowLimitValue = new BigDecimal(Double.parseDouble(warnOption.getLow())).setScale(2, RoundingMode.HALF_UP);
                    BigDecimal middleLimitValue = new BigDecimal(Double.parseDouble(warnOption.getMiddle())).setScale(2, RoundingMode.HALF_UP);
                    BigDecimal highLimitValue = new BigDecimal(Double.parseDouble(warnOption.getHigh())).setScale(2, RoundingMode.HALF_UP);
                    if (maxWarnValue.compareTo(highLimitValue) > 0) {
                        // Example: value 95.50 against high 90 gives "95.50,超高危阈值90" followed by
                        // any detail.
                        String warnContent = maxWarnValue + ",超高危阈值" + warnOption.getHigh() + (warnRawData.getDetail() != null ? warnRawData.getDetail() : "");
                        rs.add(WarnInfoDTO.builder().machineInfo(machineInfo).warnLevel(WarnLevel.HIGH).warnOption(warnOption).warnContent(warnContent).exceptionStackTrace(warnRawData.getStackTrace()).build());
                    } else if (maxWarnValue.compareTo(middleLimitValue) > 0) {
                        String warnContent = maxWarnValue + ",超中危阈值" + warnOption.getMiddle() + (warnRawData.getDetail() != null ? warnRawData.getDetail() : "");
                        rs.add(WarnInfoDTO.builder().machineInfo(machineInfo).warnLevel(WarnLevel.MID).warnOption(warnOption).warnContent(warnContent).exceptionStackTrace(warnRawData.getStackTrace()).build());
                    } else if (maxWarnValue.compareTo(lowLimitValue) > 0) {
                        String warnContent = maxWarnValue + ",超预警阈值" + warnOption.getLow() + (warnRawData.getDetail() != null ? warnRawData.getDetail() : "");
                        rs.add(WarnInfoDTO.builder().machineInfo(machineInfo).warnLevel(WarnLevel.LOW).warnOption(warnOption).warnContent(warnContent).exceptionStackTrace(warnRawData.getStackTrace()).build());
                    }
                } else if (resultType == 2) {
                    // As in the server variant, the cast needs Boolean data and the first non-null
                    // threshold text becomes the message.
                    Boolean warnData = (Boolean) warnRawData.getData();
                    if (warnData) {
                        if (warnOption.getHigh() != null) {
                            String warnContent = warnOption.getHigh() + (warnRawData.getDetail() != null ? warnRawData.getDetail() : "");
                            rs.add(WarnInfoDTO.builder().machineInfo(machineInfo).warnLevel(WarnLevel.HIGH).warnOption(warnOption).warnContent(warnContent).exceptionStackTrace(warnRawData.getStackTrace()).build());
                        } else if (warnOption.getMiddle() != null) {
                            String warnContent = warnOption.getMiddle() + (warnRawData.getDetail() != null ? warnRawData.getDetail() : "");
                            rs.add(WarnInfoDTO.builder().machineInfo(machineInfo).warnLevel(WarnLevel.MID).warnOption(warnOption).warnContent(warnContent).exceptionStackTrace(warnRawData.getStackTrace()).build());
                        } else if (warnOption.getLow() != null) {
                            String warnContent = warnOption.getLow() + (warnRawData.getDetail() != null ? warnRawData.getDetail() : "");
                            rs.add(WarnInfoDTO.builder().machineInfo(machineInfo).warnLevel(WarnLevel.LOW).warnOption(warnOption).warnContent(warnContent).exceptionStackTrace(warnRawData.getStackTrace()).build());
                        }

                    }
                } else if (resultType == 3) {
                    String warnData = (String) warnRawData.getData();
                    if (StringUtils.isNotEmpty(warnData)) {
                        if (warnOption.getHigh() != null) {
                            rs.add(WarnInfoDTO.builder().machineInfo(machineInfo).warnLevel(WarnLevel.HIGH).warnOption(warnOption).warnContent(warnData).exceptionStackTrace(warnRawData.getStackTrace()).build());
                        } else if (warnOption.getMiddle() != null) {
                            rs.add(WarnInfoDTO.builder().machineInfo(machineInfo).warnLevel(WarnLevel.MID).warnOption(warnOption).warnContent(warnData).exceptionStackTrace(warnRawData.getStackTrace()).build());
                        } else if (warnOption.getLow() != null) {
                            rs.add(WarnInfoDTO.builder().machineInfo(machineInfo).warnLevel(WarnLevel.LOW).warnOption(warnOption).warnContent(warnData).exceptionStackTrace(warnRawData.getStackTrace()).build());
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Logged under this variant's own errorOneDay key; the warnings built before the
            // failure are still returned.
            logger.errorOneDay("buildWarnInfoBywarnRule error!", "buildWarnInfoBywarnRule4", e.getMessage());

        }
        return rs;
    }

    /**
     * Grades data from a category 0 query that has no target. Unlike the other variants it returns
     * null only when the list object is null, returns an empty list when the inner list is null or
     * empty, and copies each raw entry's ip into otherIp.
     */
    private List<WarnInfoDTO> buildWarnInfoBywarnRule(Integer resultType, WarnOption warnOption, WarnRawDataList warnRawDataList) {
        List<WarnInfoDTO> rs = new ArrayList<>();
        try {
            if (warnRawDataList == null) {
                return null;
            }

            List<WarnRawData> warnRawDatas = warnRawDataList.getWarnRawDataList();
            if (warnRawDatas == null || warnRawDatas.size() == 0) {
                return rs;
            }

            for (WarnRawData warnRawData : warnRawDatas) {

                if (resultType == 1) {
                    // Casting the Object data to double needs it to be a Double; an Integer or
                    // numeric String throws ClassCastException here, which ends the loop, whereas
                    // the other variants parse its string form.
                    BigDecimal maxWarnValue = new BigDecimal((double) warnRawData.getData()).setScale(2, RoundingMode.HALF_UP);
                    BigDecimal lowLimitValue = new BigDecimal(Double.parseDouble(warnOption.getLow())).setScale(2, RoundingMode.HALF_UP);
                    BigDecimal middleLimitValue = new BigDecimal(Double.parseDouble(warnOption.getMiddle())).setScale(2, RoundingMode.HALF_UP);
                    BigDecimal highLimitValue = new BigDecimal(Double.parseDouble(warnOption.getHigh())).setScale(2, RoundingMode.HALF_UP);
                    if (maxWarnValue.compareTo(highLimitValue) > 0) {
                        String warnContent = maxWarnValue + ",超高危阈值" + warnOption.getHigh() + (warnRawData.getDetail() != null ? warnRawData.getDetail() : "");
                        rs.add(WarnInfoDTO.builder().warnLevel(WarnLevel.HIGH).warnOption(warnOption).warnContent(warnContent).otherIp(warnRawData.getIp()).exceptionStackTrace(warnRawData.getStackTrace()).build());
                    } else if (maxWarnValue.compareTo(middleLimitValue) > 0) {
                        String warnContent = maxWarnValue + ",超中危阈值" + warnOption.getMiddle() + (warnRawData.getDetail() != null ? warnRawData.getDetail() : "");
                        rs.add(WarnInfoDTO.builder().warnLevel(WarnLevel.MID).warnOption(warnOption).warnContent(warnContent).otherIp(warnRawData.getIp()).exceptionStackTrace(warnRawData.getStackTrace()).build());
                    } else if (maxWarnValue.compareTo(lowLimitValue) > 0) {
                        String warnContent = maxWarnValue + ",超预警阈值" + warnOption.getLow() + (warnRawData.getDetail() != null ? warnRawData.getDetail() : "");
                        rs.add(WarnInfoDTO.builder().warnLevel(WarnLevel.LOW).warnOption(warnOption).warnContent(warnContent).otherIp(warnRawData.getIp()).exceptionStackTrace(warnRawData.getStackTrace()).build());
                    }
                } else if (resultType == 2) {
                    Boolean warnData = (Boolean) warnRawData.getData();
                    if (warnData) {
                        if (warnOption.getHigh() != null) {
                            String warnContent = warnOption.getHigh() + (warnRawData.getDetail() != null ? warnRawData.getDetail() : "");
                            rs.add(WarnInfoDTO.builder().warnLevel(WarnLevel.HIGH).warnOption(warnOption).warnContent(warnContent).otherIp(warnRawData.getIp()).exceptionStackTrace(warnRawData.getStackTrace()).build());
                        } else if (warnOption.getMiddle() != null) {
                            String warnContent = warnOption.getMiddle() + (warnRawData.getDetail() != null ? warnRawData.getDetail() : "");
                            rs.add(WarnInfoDTO.builder().warnLevel(WarnLevel.MID).warnOption(warnOption).warnContent(warnContent).otherIp(warnRawData.getIp()).exceptionStackTrace(warnRawData.getStackTrace()).build());
                        } else if (warnOption.getLow() != null) {
                            String warnContent = warnOption.getLow() + (warnRawData.getDetail() != null ? warnRawData.getDetail() : "");
                            rs.add(WarnInfoDTO.builder().warnLevel(WarnLevel.LOW).warnOption(warnOption).warnContent(warnContent).otherIp(warnRawData.getIp()).exceptionStackTrace(warnRawData.getStackTrace()).build());
                        }
                    }
                } else if (resultType == 3) {
                    String warnData = (String) warnRawData.getData();
                    if (StringUtils.isNotEmpty(warnData)) {
                        // For string results the raw entry's own warn level, when set, takes
                        // precedence over the option thresholds.
                        if (warnRawData.getWarnLevel() != null) {
                            rs.add(WarnInfoDTO.builder().warnLevel(warnRawData.getWarnLevel()).warnOption(warnOption).warnContent(warnData).otherIp(warnRawData.getIp()).exceptionStackTrace(warnRawData.getStackTrace()).build());
                        } else if (warnOption.getHigh() != null) {
                            rs.add(WarnInfoDTO.builder().warnLevel(WarnLevel.HIGH).warnOption(warnOption).warnContent(warnData).otherIp(warnRawData.getIp()).exceptionStackTrace(warnRawData.getStackTrace()).build());
                        } else if (warnOption.getMiddle() != null) {
                            rs.add(WarnInfoDTO.builder().warnLevel(WarnLevel.MID).warnOption(warnOption).warnContent(warnData).otherIp(warnRawData.getIp()).exceptionStackTrace(warnRawData.getStackTrace()).build());
                        } else if (warnOption.getLow() != null) {
                            rs.add(WarnInfoDTO.builder().warnLevel(WarnLevel.LOW).warnOption(warnOption).warnContent(warnData).otherIp(warnRawData.getIp()).exceptionStackTrace(warnRawData.getStackTrace()).build());
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Logged under this variant's own errorOneDay key.
            logger.errorOneDay("buildWarnInfoBywarnRule error!", "buildWarnInfoBywarnRule6", e.getMessage());

        }
        return rs;
    }

    /**
     * Sends the message by GET to the address in url, once per target name. Targets come from
     * server machine rows whose machine_id equals the event's server names value; each row's
     * server name is replaced by the service names of its merge modules when it has any. With no
     * matching rows the event's value itself is expanded the same way. The remark is this host's
     * label in brackets followed by the message.
     */
    static void sendEmMessage(EventInfo eventInfo, String message) {
        Map<String, Object> mapService = new HashMap<>();
        mapService.put("machine_id", eventInfo.getServerNammes());
        List<ServerMachine> serverMachines = serverMachineMapper.selectByMap(mapService);
        Map<String, String> map = new HashMap<>();
        // Ties known local host addresses to fixed labels; an address not listed gets a label
        // built from the address itself and a fixed port.
        map.put("10.12.102.10", "环境名称：test:mysql,运维平台地址：10.12.102.10:9081");
        map.put("10.12.106.120", "环境名称：test:sqlserver环境,运维平台地址：10.12.106.120:9081");
        map.put("10.12.106.110", "环境名称：test:Oracle环境,运维平台地址：10.12.106.110:9081");
        map.put("10.12.105.120", "环境名称：test:PG环境,运维平台地址：10.12.105.120:9081");
        map.put("10.12.107.60", "环境名称：test:ST环境,运维平台地址：10.12.107.60:9081");
        map.put("10.12.107.50", "环境名称：test:DM环境,运维平台地址：10.12.107.50:9081");
        map.put("10.12.107.33", "环境名称：test:单体环境,运维平台地址：10.12.107.33:9081");
        map.put("10.12.107.147", "环境名称：test:组合环境,运维平台地址：10.12.107.147:9081");
        map.put("10.12.102.101", "环境名称：release:mysql环境,运维平台地址：10.12.102.101:9081");
        map.put("10.12.106.141", "环境名称：release:sqlserver环境,运维平台地址：10.12.106.141:9081");
        map.put("10.12.106.131", "环境名称：release:Oracle环境,运维平台地址：10.12.106.131:9081");
        map.put("10.12.106.151", "环境名称：release:PG环境,运维平台地址：10.12.106.151:9081");
        map.put("10.12.106.171", "环境名称：release:ST环境,运维平台地址：10.12.106.171:9081");
        map.put("10.12.106.161", "环境名称：release:DM环境,运维平台地址：10.12.106.161:9081");
        map.put("10.12.107.22", "环境名称：release:单体环境,运维平台地址：10.12.107.22:9081");
        map.put("10.12.106.50", "环境名称：release:模块合体环境,运维平台地址：10.12.106.50:9081");
        map.put("10.12.105.66", "环境名称：release:mysql组合环境,运维平台地址：10.12.105.66:9081");
        // Stays empty if the local host cannot be resolved, which leaves "[]" at the start of the
        // remark.
        String address = "";
        try {
            InetAddress localHost = InetAddress.getLocalHost();
            String hostAddress = localHost.getHostAddress();
            address = map.get(hostAddress);
            // The project's own StringUtils is used here, not the commons one imported above.
            if (weaver.monitor.rule.common.util.StringUtils.isEmpty(address)) {
                address = "运维平台地址：" + hostAddress + ":9081";
            }
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }


        // This branch and the loop below never both send: the loop has work only when rows were
        // found.
        if (CollectionUtils.isEmpty(serverMachines)) {
            List<MergeModule> mergeModuleList = mergeModuleManager.queryByServiceName(eventInfo.getServerNammes());
            if (!CollectionUtils.isEmpty(mergeModuleList)) {
                for (MergeModule mergeModule : mergeModuleList) {
                    StringBuilder stringUrl = new StringBuilder();
                    stringUrl.append(url);
                    stringUrl.append("?");
                    stringUrl.append("code=YOUR_EM_CODE&operation=emonitorServerRemind&groupname=test&remark=");
                    stringUrl.append("[" + address + "]" + message);
                    stringUrl.append("&isnogroup=1&creator=1&serverName=");
                    stringUrl.append(mergeModule.getServiceName());

                    // Each call's result is logged with the name it was sent for.
                    String result = HttpClient.doGet(stringUrl.toString(), "utf-8");
                    logger.info(mergeModule.getServiceName() + "em消息推送结果！" + result);
                }
            } else {
                StringBuilder stringUrl = new StringBuilder();
                stringUrl.append(url);
                stringUrl.append("?");
                stringUrl.append("code=YOUR_EM_CODE&operation=emonitorServerRemind&groupname=test&remark=");
                stringUrl.append("[" + address + "]" + message);
                stringUrl.append("&isnogroup=1&creator=1&serverName=");
                stringUrl.append(eventInfo.getServerNammes());

                String result = HttpClient.doGet(stringUrl.toString(), "utf-8");
                logger.info(eventInfo.getServerNammes() + "em消息推送结果！" + result);
            }

        }


        // Example: one row with server name "A" whose merge modules are "A1" and "A2" gives two
        // calls, with serverName A1 and A2; with no modules, one call with serverName A.
        for (ServerMachine serverMachine : serverMachines) {
            List<MergeModule> mergeModuleList = mergeModuleManager.queryByServiceName(serverMachine.getServerName());
            if (!CollectionUtils.isEmpty(mergeModuleList)) {
                for (MergeModule mergeModule : mergeModuleList) {
                    StringBuilder stringUrl = new StringBuilder();
                    stringUrl.append(url);
                    stringUrl.append("?");
                    stringUrl.append("code=YOUR_EM_CODE&operation=emonitorServerRemind&groupname=test&remark=");
                    stringUrl.append("[" + address + "]" + message);
                    stringUrl.append("&isnogroup=1&creator=1&serverName=");
                    stringUrl.append(mergeModule.getServiceName());


                    String result = HttpClient.doGet(stringUrl.toString(), "utf-8");
                    logger.info(mergeModule.getServiceName() + "em消息推送结果！" + result);
                }
            } else {
                StringBuilder stringUrl = new StringBuilder();
                stringUrl.append(url);
                stringUrl.append("?");
                stringUrl.append("code=YOUR_EM_CODE&operation=emonitorServerRemind&groupname=test&remark=");
                stringUrl.append("[" + address + "]" + message);
                stringUrl.append("&isnogroup=1&creator=1&serverName=");
                stringUrl.append(serverMachine.getServerName());


                String result = HttpClient.doGet(stringUrl.toString(), "utf-8");
                logger.info(serverMachine.getServerName() + "em消息推送结果！" + result);

            }

        }

    }
}
