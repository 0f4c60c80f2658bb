/*
 * Stores warnings in warning_message and pushes each one through the warn ways passed to message,
 * picking per way among message center channels, web hooks, reflective custom senders and the
 * WeChat relay. message always calls save first, so the row and its white list flag exist before
 * any way runs. Each way is tried on its own: a thrown exception becomes a failed SendMsgRs and
 * the rest still run. The white list is the in_white_list column itself: addWhiteList and
 * delWhiteList set it on every row sharing a stored warning's ip, title and type, and
 * checkWhiteList counts rows set to 1.
 */
package weaver.monitor.rule.common.weixinEvnent.util;

import com.alibaba.fastjson.JSON;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.conditions.update.LambdaUpdateWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.springframework.jdbc.core.BeanPropertyRowMapper;

import weaver.monitor.bean.JdbcTemplate;
import weaver.monitor.common.SystemSetting;
import weaver.monitor.log.Logger;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.entity.warn.WarnCustomLicense;
import weaver.monitor.rule.common.entity.warn.WarnWayEmployee;
import weaver.monitor.rule.common.entity.warn.WarnWayInfo;
import weaver.monitor.rule.common.entity.warn.WarningMessage;
import weaver.monitor.rule.common.mapper.WarningMessageMapper;
import weaver.monitor.rule.common.ui.services.mc.MCHelper;
import weaver.monitor.rule.common.ui.services.warn.WarnWebHookHelper;
import weaver.monitor.rule.common.warn.WarnLevel;
import weaver.monitor.rule.common.warn.entity.WarnMessageResult;
import weaver.monitor.rule.common.warnCenter.manager.WarnCustomLicenseManager;
import weaver.monitor.rule.secondev.common.SendMsgRs;
import weaver.monitor.util.SpringContextUtil;

/**
 * Sends the warnings through their warn ways and keeps them in warning_message, with the white
 * list of warnings that are no longer sent (in_white_list 1: the same ip, text and type).
 * <p>
 * Warn ways: the message center channels (ids 3, 4, 5, to the employees of the way), the web
 * hooks (a way named webhook), the custom ways (named class*, whose className has a
 * sendMessage(WarningMessage, String) giving a SendMsgRs) and WeChat (weixin). WeChat messages go
 * through the relay of the setting weixin.custom.url (the account service of the customer's
 * licence); without it they are not sent.
 */
public class SentMessage {

    private static final Logger logger = Logger.getLogger(SentMessage.class);

    /**
     * One shared instance; the only other field is the static logger, so every caller works on the
     * same database state through the mapper.
     */
    private static final SentMessage INSTANCE = new SentMessage();

    private SentMessage() {
    }

    public static SentMessage getInstance() {
        return INSTANCE;
    }

    /**
     * Resolved from the Spring context on each call rather than held in a field, which lets the
     * static checkWhiteList use the same lookup.
     */
    private static WarningMessageMapper mapper() {
        return SpringContextUtil.getBean(WarningMessageMapper.class);
    }

    // ---------------------------------------------------------------- sending

    /**
     * Keeps the warning (once per id) and sends it through each way; the result of each way.
     */
    public List<WarnMessageResult> message(WarningMessage warningMessage, String filterKey, WarnWayInfo... warnWays) {
        // Runs before any way, so the warning is stored even when every way fails or none is
        // given; save catches its own errors, so a failed save does not stop the sending.
        save(warningMessage);
        List<WarnMessageResult> rs = new ArrayList<>();
        // An empty warnWays gives an empty result list; otherwise there is one result per way, in
        // the given order.
        for (WarnWayInfo warnWay : warnWays) {
            SendMsgRs sendMsgRs;
            try {
                // Any exception of one way is logged and turned into a failed result carrying its
                // message, so the remaining ways still run.
                sendMsgRs = send(warningMessage, filterKey, warnWay);
            } catch (Exception e) {
                logger.error("告警推送失败:" + warnWay.getName(), e);
                sendMsgRs = new SendMsgRs(false, "推送异常:" + e.getMessage());
            }
            logger.info("告警推送 {} {}:{}", warnWay.getName(), warningMessage.getTitle(), sendMsgRs);
            rs.add(WarnMessageResult.builder().warnWayInfo(warnWay).sendMsgRs(sendMsgRs).build());
        }
        return rs;
    }

    /**
     * Synchronized on the singleton, so within this process two threads saving the same id cannot
     * both find it missing and both insert it.
     */
    private synchronized void save(WarningMessage warningMessage) {
        try {
            // A warning without a time is stamped with now; the lists order by this time.
            if (warningMessage.getTime() == null) {
                warningMessage.setTime(new Date());
            }
            // Computed from rows already stored, before this one is inserted, so a new warning
            // takes the white list state of earlier ones with the same ip, title and type; a null
            // field drops its condition in checkWhiteList.
            warningMessage.setInWhiteList(checkWhiteList(warningMessage.getIp(), warningMessage.getTitle(), warningMessage.getMsgType()) ? "1" : "0");
            // Inserted only when it has no id or its id is not yet in the table; a warning whose
            // id is already stored leaves that row unchanged.
            if (warningMessage.getId() == null || mapper().selectById(warningMessage.getId()) == null) {
                mapper().insert(warningMessage);
            }
        } catch (Exception e) {
            // Logged only, so message goes on to send.
            logger.error("保存告警失败", e);
        }
    }

    /**
     * The order of the checks picks the way: a way whose id maps to a message center channel goes
     * there even if its name contains webhook. Example: a way named "WebHook-ops" with no channel
     * goes to WarnWebHookHelper, since that test ignores case, while "classMail" needs the exact
     * lowercase prefix "class".
     */
    private SendMsgRs send(WarningMessage warningMessage, String filterKey, WarnWayInfo warnWay) throws Exception {
        String name = StringUtils.defaultString(warnWay.getName());
        // A way without an id is never treated as a channel.
        Integer channel = warnWay.getId() == null ? null : MCHelper.getWarnWayMapMCParames(warnWay.getId());
        if (channel != null) {
            // Only employees of this way with enable = 1 receive it, on the single mapped channel.
            List<WarnWayEmployee> employees = SpringContextUtil.getBean(JdbcTemplate.class).query(
                    "select * from warn_way_employee where warn_way_id = ? and enable = 1",
                    new BeanPropertyRowMapper<>(WarnWayEmployee.class), warnWay.getId());
            return MCHelper.sendMessage(warningMessage, filterKey, Collections.singletonList(channel), employees);
        }
        if (name.toLowerCase().contains("webhook")) {
            return WarnWebHookHelper.sendMessage(warningMessage, filterKey);
        }
        if (name.startsWith("class")) {
            // The class named by the way's className is loaded here; a missing class or method
            // throws, and message reports that as a failed result.
            Class<?> clazz = Class.forName(warnWay.getClassName());
            Method method = clazz.getMethod("sendMessage", WarningMessage.class, String.class);
            // A static sendMessage is called without an instance; otherwise a new instance is made
            // through the no-argument constructor on every send.
            Object target = java.lang.reflect.Modifier.isStatic(method.getModifiers()) ? null : clazz.getDeclaredConstructor().newInstance();
            // A method returning something other than SendMsgRs throws ClassCastException, which
            // message also reports as a failed result.
            return (SendMsgRs) method.invoke(target, warningMessage, filterKey);
        }
        if ("weixin".equalsIgnoreCase(name)) {
            return sendWeiXin(warningMessage, filterKey);
        }
        // An unknown name gives a failed result naming the way instead of an exception.
        return new SendMsgRs(false, "不支持的告警方式:" + name);
    }

    private SendMsgRs sendWeiXin(WarningMessage warningMessage, String filterKey) {
        // The frequency limit is checked first: when SentMessageUtil refuses this title and
        // filterKey, the relay is not contacted.
        if (!new SentMessageUtil().isSentMenssage(warningMessage.getTitle(), filterKey)) {
            return new SendMsgRs(false, "系统限制，消息发送过于频繁");
        }
        // Checked here because send itself applies no white list test before choosing a way.
        if (checkWhiteList(warningMessage.getIp(), warningMessage.getTitle(), warningMessage.getMsgType())) {
            return new SendMsgRs(false, "消息白名单");
        }
        // With false, only the licence and the url are read; the relay is not called.
        Map<String, Object> custom = getCustomKey(false);
        String url = (String) custom.get("url");
        if (StringUtils.isBlank(url)) {
            return new SendMsgRs(false, "未配置微信推送服务地址(weixin.custom.url)");
        }
        // Only these six fields go to the relay, together with the licence's customer.
        Map<String, Object> body = new HashMap<>();
        body.put("crmid", custom.get("crmid"));
        body.put("crmname", custom.get("crmname"));
        body.put("ip", warningMessage.getIp());
        body.put("title", warningMessage.getTitle());
        body.put("msgType", warningMessage.getMsgType());
        body.put("level", warningMessage.getLevel());
        // Only a null response counts as a failure; any other body is returned as a success
        // carrying that body as its message.
        String response = HttpClient.doPost(url, body);
        return response == null ? new SendMsgRs(false, "微信推送服务无响应") : SendMsgRs.success(response);
    }

    /**
     * The customer of the licence (crmid, crmname) and the WeChat relay (url); with post, the
     * relay's answer for the customer (postRs, its receivers in list).
     */
    public Map<String, Object> getCustomKey(boolean post) {
        Map<String, Object> rs = new HashMap<>();
        WarnCustomLicense license = WarnCustomLicenseManager.getInstance().getWarnCustomLicense();
        // crmid and crmname stay null when no licence is known.
        rs.put("crmid", license == null ? null : license.getCrmId());
        rs.put("crmname", license == null ? null : license.getCompanyName());
        String url = SystemSetting.getProperty("weixin.custom.url", "");
        rs.put("url", url);
        // The relay is called only with post and a non-blank url, sending just the crmid; a null
        // answer puts an empty map under postRs, otherwise the answer parsed as a JSON object.
        if (post && StringUtils.isNotBlank(url)) {
            Map<String, Object> rq = new HashMap<>();
            rq.put("crmid", rs.get("crmid"));
            String response = HttpClient.doPost(url, rq);
            rs.put("postRs", response == null ? new HashMap<>() : JSON.parseObject(response));
        }
        return rs;
    }

    // ---------------------------------------------------------------- white list

    /** Whether a warning of the same ip, text and type was put on the white list. */
    public static boolean checkWhiteList(String ip, String title, String msgType) {
        // Each null argument removes its condition, so checkWhiteList(null, null, null) is true as
        // soon as any row is flagged.
        return mapper().selectCount(new LambdaQueryWrapper<WarningMessage>()
                .eq(WarningMessage::getInWhiteList, "1")
                .eq(ip != null, WarningMessage::getIp, ip)
                .eq(title != null, WarningMessage::getTitle, title)
                .eq(msgType != null, WarningMessage::getMsgType, msgType)) > 0;
    }

    /**
     * Flags every row with the stored warning's ip and title, and its type when it has one, not
     * only the row of this id; false when the id is unknown or no row changed.
     */
    public boolean addWhiteList(String id) {
        WarningMessage warningMessage = getMessageById(id);
        if (warningMessage == null) {
            return false;
        }
        return mapper().update(new WarningMessage(), new LambdaUpdateWrapper<WarningMessage>().set(WarningMessage::getInWhiteList, "1")
                .eq(WarningMessage::getIp, warningMessage.getIp()).eq(WarningMessage::getTitle, warningMessage.getTitle())
                .eq(warningMessage.getMsgType() != null, WarningMessage::getMsgType, warningMessage.getMsgType())) > 0;
    }

    /**
     * The reverse of addWhiteList; afterwards new warnings of that ip, title and type are saved
     * with 0 and WeChat sends them again.
     */
    public boolean delWhiteList(String id) {
        WarningMessage warningMessage = getMessageById(id);
        if (warningMessage == null) {
            return false;
        }
        return mapper().update(new WarningMessage(), new LambdaUpdateWrapper<WarningMessage>().set(WarningMessage::getInWhiteList, "0")
                .eq(WarningMessage::getIp, warningMessage.getIp()).eq(WarningMessage::getTitle, warningMessage.getTitle())
                .eq(warningMessage.getMsgType() != null, WarningMessage::getMsgType, warningMessage.getMsgType())) > 0;
    }

    /**
     * Null when no row has that id.
     */
    public WarningMessage getMessageById(String id) {
        return mapper().selectById(id);
    }

    // ---------------------------------------------------------------- lists

    /**
     * The warnings, newest first: of the level, containing the text, of the ips, sent by the ways
     * (the ways of their warn option), on the white list or not (inWhiteList 1 or 0).
     */
    public IPage<WarningMessage> getNew10Msg(Integer currentPage, Integer pageSize, Integer level, String searchInput,
                                             List<String> ips, List<String> warnWays, Integer inWhiteList) {
        // Each filter applies only when given: level when non-null, searchInput as a substring of
        // the title when not blank, ips when non-empty, inWhiteList when non-null, compared as
        // text so 1 matches "1".
        LambdaQueryWrapper<WarningMessage> query = new LambdaQueryWrapper<WarningMessage>()
                .eq(level != null, WarningMessage::getLevel, level)
                .like(StringUtils.isNotBlank(searchInput), WarningMessage::getTitle, searchInput)
                .in(ips != null && !ips.isEmpty(), WarningMessage::getIp, ips)
                .eq(inWhiteList != null, WarningMessage::getInWhiteList, String.valueOf(inWhiteList))
                .orderByDesc(WarningMessage::getTime);
        // A warning matches when its msg_type is the id of a warn option whose warn_way_id
        // contains any given way as a substring. The "1 = 0" seed lets each condition begin with "
        // or "; the ways bind as {0}, {1} and so on. Example: ways ["3", "5"] give "where 1 = 0 or
        // warn_way_id like concat('%', {0}, '%') or warn_way_id like concat('%', {1}, '%')".
        // Because it is a substring test, way 1 also matches an option listing 13.
        if (warnWays != null && !warnWays.isEmpty()) {
            StringBuilder sql = new StringBuilder("select id from warn_center_option where 1 = 0");
            for (int i = 0; i < warnWays.size(); i++) {
                sql.append(" or warn_way_id like concat('%', {").append(i).append("}, '%')");
            }
            query.apply("msg_type in (" + sql + ")", warnWays.toArray());
        }
        return mapper().selectPage(new Page<>(currentPage, pageSize), query);
    }

    /**
     * Only flagged rows, filtered by level and text, with no ip or way filter.
     */
    public IPage<WarningMessage> getMsgWhiteListData(Integer currentPage, Integer pageSize, Integer level, String searchInput) {
        return getNew10Msg(currentPage, pageSize, level, searchInput, null, null, 1);
    }

    /** The number of warnings of each level (high, middle, low) and in all. */
    public Map<String, Long> getMsgCount() {
        // LinkedHashMap keeps the keys in the order high, middle, low, total; total counts every
        // row, so it exceeds the sum of the three when other levels are stored.
        Map<String, Long> rs = new LinkedHashMap<>();
        rs.put("high", mapper().selectCount(new LambdaQueryWrapper<WarningMessage>().eq(WarningMessage::getLevel, WarnLevel.HIGH.getLevelMark())));
        rs.put("middle", mapper().selectCount(new LambdaQueryWrapper<WarningMessage>().eq(WarningMessage::getLevel, WarnLevel.MID.getLevelMark())));
        rs.put("low", mapper().selectCount(new LambdaQueryWrapper<WarningMessage>().eq(WarningMessage::getLevel, WarnLevel.LOW.getLevelMark())));
        rs.put("total", mapper().selectCount(null));
        return rs;
    }
}
