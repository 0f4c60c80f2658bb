/*
 * Drains queued warnings on a polling thread, throttles each one per delivery way, and hands the
 * rest to per-way thread pools for sending. run pulls WarnInfoDTO items from WarningSharedResource
 * every 500 ms and builds a throttle key with getCacheKey. filterSendWays then keeps only the ways
 * whose last dispatch under that key is old enough for the warning's level. The static
 * messageCache links these steps: run writes the dispatch time per key and way, and filterSendWays
 * reads it for later warnings. Each kept way gets a WarningMessage whose title depends on the
 * datasource's result type, and sendMsg sends it through SentMessage with a key from getFilterKey.
 */
package weaver.monitor.rule.common.warn;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.incrementer.DefaultIdentifierGenerator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;

import org.apache.commons.lang3.StringUtils;

import weaver.monitor.common.ActionType;
import weaver.monitor.common.SystemSetting;
import weaver.monitor.executor.ExecutorFactory;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.entity.MonitorDataSource;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.entity.warn.WarnOption;
import weaver.monitor.rule.common.entity.warn.WarnWayInfo;
import weaver.monitor.rule.common.entity.warn.WarningMessage;
import weaver.monitor.rule.common.mapper.MonitorDataSourceMapper;
import weaver.monitor.rule.common.warn.context.WarnOptionContent;
import weaver.monitor.rule.common.warn.context.WarnOptionSimpleContent;
import weaver.monitor.rule.common.weixinEvnent.util.SentMessage;
import weaver.monitor.util.ContainerUtil;
import weaver.monitor.util.IPUtil;
import weaver.monitor.util.SpringContextUtil;

public class WarningDataPushConsumer extends WarningConsumer implements Runnable {

    private WarningDataPushConsumer() {
    }

    /**
     * Holder idiom: the JVM creates the single instance only on the first getInstance call, and
     * class initialization makes that creation happen once across threads.
     */
    private static class WarningDataPushConsumerHolder {
        private static final WarningDataPushConsumer HOLDER = new WarningDataPushConsumer();
    }

    public static WarningDataPushConsumer getInstance() {
        return WarningDataPushConsumerHolder.HOLDER;
    }

    /**
     * 报警跟上一次的时间缓存
     */
    private static ConcurrentHashMap<String, Long> messageCache = new ConcurrentHashMap<>();

    /**
     * Resolved once, when this class initializes, so the Spring context must already be available
     * by then.
     */
    private static MonitorDataSourceMapper monitorDataSourceMapper = SpringContextUtil.getBean(MonitorDataSourceMapper.class);

    private static final DefaultIdentifierGenerator ID_GENERATOR = new DefaultIdentifierGenerator();

    @Override
    public void run() {
        // Never exits; each pass sleeps, then empties the shared queue before sleeping again.
        while (true) {
            try {
                Thread.sleep(500);
            } catch (Exception e) {
                // ignore;
            }
            WarnInfoDTO warnInfoDTO = WarningSharedResource.getMsg();
            // The finally block fetches the next message, so a continue or an exception still
            // moves on and cannot spin on the same warning.
            while (warnInfoDTO != null) {
                try {
                    Long now = System.currentTimeMillis();
                    WarnOption warnOption = warnInfoDTO.getWarnOption();

                    // warnInfoDto ---> 唯一key
                    String cacheKey = getCacheKey(warnInfoDTO, warnOption);

                    // 根据唯一key和报警方式，过滤出来要发送的方式
                    // 同时将不发送的排除下，不阻塞本线程。
                    List<WarnWayInfo> sendWays = filterSendWays(warnInfoDTO, warnOption, cacheKey, now);
                    if (sendWays.size() > 0) {
                        // This runs before the upgrade filter below, so a warning with any
                        // sendable way is pushed here even if it is then skipped as an upgrade
                        // message.
                        WarningSharedResource.pushOp(warnInfoDTO);
                    }
                    if (SystemSetting.getProperty("warning.filter.upgrade","0").equals("1") && warnInfoDTO.getWarnContent().contains("升级中")) {
                        logger.info("升级中消息不发送：{}", warnInfoDTO);
                        continue;
                    }
                    String serverId = warnInfoDTO.getServerInfo() == null ? null : warnInfoDTO.getServerInfo().getId();
                    WarningMessage warningMessage = WarningMessage.builder()
                            .id(String.valueOf(ID_GENERATOR.nextId(null)))
                            .ip(warnInfoDTO.getIp())
                            .title(warnInfoDTO.getWarnContent())
                            .msgType(warnInfoDTO.getWarnOption().getId())
                            .time(new Date(now))
                            .level(warnInfoDTO.getWarnLevel().getLevelMark())
                            .stackTrace(warnInfoDTO.getExceptionStackTrace())
                            .serverId(serverId)
                            .build();

                    MonitorDataSource monitorDataSource = monitorDataSourceMapper.selectById(warnOption.getDatasourceId());
                    // 数字类型加简化名称前缀，其他类型只用原始标题
                    String message = WarnOptionSimpleContent.simpleName(warnOption.getWarnName()) + "," + warningMessage.getTitle();
                    // The machine-name swap only happens in new-container deployments with a
                    // non-blank server id, and it uses the first ServerInfo found for that id.
                    if(ContainerUtil.isNewContainerDeploy() && warningMessage.getServerId() != null && StringUtils.isNotBlank(warningMessage.getServerId())){
                        List<ServerInfo> serverInfos = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByID(warningMessage.getServerId());
                        if (!serverInfos.isEmpty()) {
                            message = IPUtil.replaceIpPort(message, serverInfos.get(0).getMachineInfo().getMachineName());
                        }
                    }
                    // For result types above RESULT_TYPE_NUMBER this throws away both the name
                    // prefix and any machine-name swap, leaving the original title.
                    if (monitorDataSource.getResultType() > WarnOptionContent.RESULT_TYPE_NUMBER) {
                        message = warningMessage.getTitle();
                    }
                    warningMessage.setTitle(message);
                    for (WarnWayInfo warnWay : sendWays) {
                        // Ways that share a name share one pool of two threads, so at most two
                        // sends per way name run at once.
                        ExecutorService executorService = ExecutorFactory.getFixedThreadPool("ww-" + warnWay.getName(), 2);
                        // 缓存
                        messageCache.put(cacheKey + "_" + warnWay.getId(), now);
                        executorService.execute(() -> {
                            try {
                                sendMsg(warningMessage, now, warnOption, cacheKey, warnWay);
                            } catch (Exception e) {
                                logger.error("推送消息失败01", e);
                            }
                        });
                    }
                } catch (Exception e) {
                    logger.error("推送消息失败02", e);
                } finally {
                    warnInfoDTO = WarningSharedResource.getMsg();
                }
            }
        }
    }

    /**
     * The throttle time is stored when the way is dispatched, before the task runs. It
     * stores the dispatch time "now", not the send time.
     */
    private void sendMsg(WarningMessage warningMessage, Long now, WarnOption warnOption, String cacheKey, WarnWayInfo warnWay) {
        String filterKey = getFilterKey(warnWay.getId(), warningMessage, warnOption, warningMessage.getMsgType());
        logger.info("消息：" + warningMessage.getTitle());
        SentMessage.getInstance().message(warningMessage, filterKey, warnWay);
    }

    /**
     * A category of 1, 3 or 4 needs a non-null ServerInfo; a null one, or a null category, throws,
     * and run's catch then drops the warning.
     */
    private static String getCacheKey(WarnInfoDTO warnInfoDTO, WarnOption warnOption) {
        MonitorDataSource monitorDataSource = monitorDataSourceMapper.selectById(warnOption.getDatasourceId());
        Integer resultType = monitorDataSource.getResultType();
        String cacheKey;
        if (warnOption.getCategory().intValue() == 1 ||
                warnOption.getCategory().intValue() == 4 ||
                warnOption.getCategory().intValue() == 3) {
            cacheKey = warnOption.getId() + warnInfoDTO.getServerInfo().getIpPortServer();
        } else {
            cacheKey = warnOption.getId() + warnInfoDTO.getIp();
        }
        // 字符类型使用msg
        if (resultType.equals(WarnOptionContent.RESULT_TYPE_CHAR)) {
            cacheKey += warnInfoDTO.getWarnContent();
        }
        return cacheKey;
    }

    /**
     * Returns the configured ways that may be used now; repeated ids in the comma list are merged
     * by the IN query.
     */
    private List<WarnWayInfo> filterSendWays(WarnInfoDTO warnInfoDTO, WarnOption warnOption, String cacheKey, Long now) {
        List<WarnWayInfo> sendWays = new ArrayList<>();
        List<String> ways = new ArrayList<>(Arrays.asList(warnOption.getWarnWayId().split(",")));
        List<WarnWayInfo> warnWays = warnWayMapper.selectList(new LambdaQueryWrapper<WarnWayInfo>().in(WarnWayInfo::getId, ways));
        for (WarnWayInfo warnWay : warnWays) {
            String cacheWayKey = cacheKey + "_" + warnWay.getId();
            Long lastTime = messageCache.get(cacheWayKey);
            // A way with no recorded time under this key is always sent.
            if (lastTime != null) {
                // The 10-second allowance lowers the threshold. For example, with a frequency of
                // 60 s and a last dispatch 55 s ago, the interval is 55000 + 10000 = 65000 ms,
                // which exceeds 60000, so the way is sent.
                Long interval = now - lastTime + 10 * 1000L;
                Long highFrequency = warnOption.getHighFrequency();
                Long middleFrequency = warnOption.getMiddleFrequency();
                Long lowFrequency = warnOption.getLowFrequency();
                // A null frequency for the warning's level means no throttling; a level other than
                // HIGH, MID or LOW is never re-sent once a time is cached.
                if (warnInfoDTO.getWarnLevel() == WarnLevel.HIGH && (highFrequency == null || interval > highFrequency * 1000L)) {
                    sendWays.add(warnWay);
                } else if (warnInfoDTO.getWarnLevel() == WarnLevel.MID && (middleFrequency == null || interval > middleFrequency * 1000L)) {
                    sendWays.add(warnWay);
                } else if (warnInfoDTO.getWarnLevel() == WarnLevel.LOW && (lowFrequency == null || interval > lowFrequency * 1000L)) {
                    sendWays.add(warnWay);
                }
            } else {
                sendWays.add(warnWay);
            }
        }
        return sendWays;
    }

    private static String getFilterKey(String warnWayId, WarningMessage warningMessage, WarnOption warnOption, String type) {
        String filterKey = type;
        if (warnOption.getCategory() != null) {
            if (warnOption.getCategory().intValue() == 1 ||
                    warnOption.getCategory().intValue() == 3 ||
                    warnOption.getCategory().intValue() == 4) {
                if (warningMessage.getServerId() != null) {
                    filterKey = filterKey + warningMessage.getServerId();
                }
            }
        }
        if (warnOption.getCategory() != null) {
            if (warnOption.getCategory().intValue() == 2) {
                filterKey = filterKey + warningMessage.getIp();
            }
        }
        filterKey = filterKey + "_" + warnWayId;
        return filterKey;
    }
}
