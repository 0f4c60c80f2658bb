/*
 * Sends warning messages to the weaver-mc-service message center and reads external URL settings
 * from Nacos. sendMessage runs a fixed chain of checks: recipients present, frequency filter,
 * optional IP-to-hostname swap, whitelist, a running service instance, and a non-blank JSON
 * template. It returns a failed SendMsgRs at the first check that does not pass. Otherwise it
 * fills the template with text, recipients, channels and per-channel blocks. It then posts the
 * result, either to a localhost port in container deployments or directly to the instance's host
 * and port. Both post helpers treat only a response code of 200 as success.
 */
package weaver.monitor.rule.common.ui.services.mc;

import cn.hutool.core.io.FileUtil;
import cn.hutool.http.HttpResponse;
import cn.hutool.http.HttpUtil;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

import weaver.monitor.common.ActionType;
import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.common.SystemSetting;
import weaver.monitor.k8s.kubectl.KubectlTools;
import weaver.monitor.log.Logger;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.bus.complexOpe.ServerAction;
import weaver.monitor.rule.common.connect.HttpClientWithEnv;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.entity.warn.WarnOption;
import weaver.monitor.rule.common.entity.warn.WarnWayEmployee;
import weaver.monitor.rule.common.entity.warn.WarnWayInfo;
import weaver.monitor.rule.common.entity.warn.WarningMessage;
import weaver.monitor.rule.common.mapper.WarnOptionMapper;
import weaver.monitor.rule.common.mapper.WarnWayMapper;
import weaver.monitor.rule.common.ui.util.NacosUtil;
import weaver.monitor.rule.common.weixinEvnent.util.SentMessage;
import weaver.monitor.rule.common.weixinEvnent.util.SentMessageUtil;
import weaver.monitor.rule.secondev.common.SendMsgRs;
import weaver.monitor.util.ContainerUtil;
import weaver.monitor.util.SpringContextUtil;
import weaver.monitor.vo.output.SystemOutOptVO;

public class MCHelper {
    private static Logger logger = Logger.getLogger(MCHelper.class);
    /**
     * Path of the JSON template in an mc folder under the web app root. The file is read on every
     * send, not cached.
     */
    private static String messageTemp = RuntimeUtil.getWebAppRootPath() +File.separator +"mc" +File.separator +"mc.json";

    /**
     * Both mappers are fetched from the Spring context when the class is loaded, so the context
     * must be ready before MCHelper is first used.
     */
    private static WarnWayMapper warnWayMapper = SpringContextUtil.getBean(WarnWayMapper.class);
    private static WarnOptionMapper warnOptionMapper = SpringContextUtil.getBean(WarnOptionMapper.class);

    /**
     * Maps a warning-way id to a message-center channel number: "3" gives 4, "4" gives 1, "5"
     * gives 3, and any other id gives null. A null id throws NullPointerException because equals
     * is called on it.
     */
    public static Integer getWarnWayMapMCParames(String warnWayId) {
        if (warnWayId.equals("3")) {
            return 4;
        } else if (warnWayId.equals("4")) {
            return 1;
        } else if (warnWayId.equals("5")) {
            return 3;
        }
        return null;
    }

    public static SendMsgRs sendMessage(WarningMessage warningMessage, String filterKey, List<Integer> channels, List<WarnWayEmployee> warnWayEmployees) {
        //消息内容
        String text = warningMessage.getTitle();
        //消息ip
        String ip = warningMessage.getIp();
        //消息类型
        String type = warningMessage.getMsgType();
        //消息标题
        String title;
        // The title prefers the warn option's name, looked up using msgType as the id. It falls
        // back to the message title when msgType is null or no option matches. The title only
        // feeds the email subject and the dynamic type below.
        if (warningMessage.getMsgType() != null){
            WarnOption warnOption = warnOptionMapper.selectById(warningMessage.getMsgType());
            if (warnOption != null){
                title = warnOption.getWarnName();
            }else {
                title = warningMessage.getTitle();
            }
        }else {
            title = warningMessage.getTitle();
        }
        //检查接收人
        if (warnWayEmployees.size() == 0) {
            logger.info("消息中心:{},未设置接收人!", text);
            return new SendMsgRs(false, "系统限制，未设置接收人");
        }
        //消息过滤(匹配即不告警)
        if (!new SentMessageUtil().isSentMenssage(text, filterKey)) {
            logger.info("消息中心:{},消息发送过于频繁!", text);
            return new SendMsgRs(false, "系统限制，消息发送过于频繁");
        }
        //按配置将IP替换为主机名
        if (SystemSetting.getRealProperty("warning-show-hostname", "0").equals("1")) {
            ip = MachineInfoManager.getInstance().getMachineInfoByIp(ip).getMachineName();
        }
        //白名单消息检查
        if (SentMessage.getInstance().checkWhiteList(ip, text, type)) {
            logger.info("消息中心:{},消息白名单!", text);
            return new SendMsgRs(false, "系统限制，消息发送过于频繁");
        }
        //组装接收人信息
        String reciver = warnWayEmployees.stream().map(warnWayEmployee -> {
            WarnWayInfo warnWayInfo = warnWayMapper.selectById(warnWayEmployee.getWarnWayId());
            return warnWayInfo.getShowName();
        }).collect(Collectors.joining(","));

        //发送信息
        //消息内容前加上IP
        if (ip != null) {
            // The prefix is added after all filtering, so the checks above compared the bare text.
            // For example, ip db01 with text "disk full" becomes "IP:db01,disk full".
            text = "IP:" + ip + "," + text;
        }

        //获取消息中心微服务信息
        List<ServerInfo> serverInfos = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfoByServerNameOrServerInclude("weaver-mc-service");
        //检查当前是否有消息中心微服务
        if (serverInfos.size() == 0) {
            return new SendMsgRs(false, "未部署消息中心服务weaver-mc-service");
        }
        //遍历查找到在运行的服务
        ServerInfo serverInfo = null;
        // Picks the first instance, in the order the manager returned them, whose reported server
        // status equals 6. If none matches, the send is refused.
        for (ServerInfo si : serverInfos) {
            int serverstatus = ServerAction.getInstance().getStatus(si).getServerstatus();
            if (serverstatus == 6) {
                serverInfo = si;
                break;
            }
        }
        //检查消息中心微服务是否启动
        if (serverInfo == null) {
            return new SendMsgRs(false, "消息中心所在服务weaver-mc-service未启动");
        }
        //拼接消息中心推送api
        String host = "http://" + serverInfo.getMachineInfo().getIp() + ":" + serverInfo.getServerport();
        //读取推送信息json模板
        String tempJson = FileUtil.readString(new File(messageTemp), "utf-8");
        // A missing-content or blank template stops the send, and the failure text includes the
        // template path.
        if (tempJson == null || tempJson.trim().equals("")){
            return new SendMsgRs(false, "未获取到推送模板消息json"+ messageTemp);
        }
        //填充json参数
        JSONObject jsonObject = JSONObject.parseObject(tempJson);
        //内容
        jsonObject.put("text", text);

        //接收者
        JSONArray reciversJson = new JSONArray();
        for (WarnWayEmployee warnWayEmployee : warnWayEmployees) {
            JSONObject reciverJson = new JSONObject();
            reciverJson.put("employeeId", warnWayEmployee.getEmployeeId());
            reciverJson.put("name", warnWayEmployee.getUsername());
            reciverJson.put("tenantKey", warnWayEmployee.getTenantKey());
            reciversJson.add(reciverJson);
        }
        jsonObject.put("recivers", reciversJson);
        //传渠道集合
        jsonObject.put("channels", channels);
        //设置channels和动态字段
        //动态消息定义
        if (channels.contains(4)){
            JSONObject dynamicParams = new JSONObject();
            dynamicParams.put("type", "示例运维平台告警消息"+ (title==null ? "" : "-" + title));
            dynamicParams.put("name", text);
            jsonObject.put("dynamicParams",dynamicParams);
        }
        //邮件的定义
        if (channels.contains(3)){
            JSONObject emailEntityVo = new JSONObject();
            emailEntityVo.put("emailContent", text);
            emailEntityVo.put("emailSubject", "示例运维平台告警消息" + (title==null ? "" : "-" + title));
            jsonObject.put("emailEntityVo",emailEntityVo);
        }
        String url = host + "/sapi/mc/msg/sendMsg";

        //判断是新容器还是老环境
        if (ContainerUtil.isNewContainerDeploy()){
            url = "http://127.0.0.1:" + KubectlTools.getPort(serverInfo.getServerName()) + "/sapi/mc/msg/sendMsg";
            return SendMsgContainer(jsonObject, serverInfo, url);
        }
        return SendMsgNormal(jsonObject, url);
    }

    private static SendMsgRs SendMsgContainer(JSONObject jsonObject, ServerInfo serverInfo, String url) {
        HttpClientWithEnv.HttpResponse httpResponse = null;
        try {
            // Posts the JSON together with the machine name and a timeout of 60000. Any exception
            // becomes a failed result that carries the URL.
            httpResponse = HttpClientWithEnv.post(url, serverInfo.getMachineInfo().getMachineName(), jsonObject.toJSONString(), 60000);
        }catch (Exception e){
            return new SendMsgRs(false,"推送异常:" + e.getMessage() + ",url:"+url);
        }

        if (!httpResponse.isOk()){
            return new SendMsgRs(false,"推送状态码:"+httpResponse.getCode() + ",url:"+url);
        }

        String responseBody = httpResponse.getContent();
        if (StringUtils.isEmpty(responseBody)){
            return new SendMsgRs(false,"推送返回内容:"+responseBody + ",url:"+url);
        }
        JSONObject responseBodyJson = JSONObject.parseObject(responseBody);
        // The body must be JSON with an integer code. Any code other than 200 fails, reporting the
        // code and msg joined together. On 200, the msg text becomes the success message.
        if ((Integer)responseBodyJson.get("code") != 200){
            return new SendMsgRs(false,"接口返回错误:"+responseBodyJson.get("code")+responseBodyJson.get("msg") + ",url:"+url);
        }
        return new SendMsgRs(true,String.valueOf(responseBodyJson.get("msg")));
    }

    private static SendMsgRs SendMsgNormal(JSONObject jsonObject, String url) {
        //httpClient去推送请求
        HttpResponse httpResponse = null;
        try {
            // The plain path posts JSON with hutool's 5000 ms timeout and then applies the same
            // status, empty-body and code checks as the container path.
            httpResponse = HttpUtil.createPost(url).timeout(5000).body(jsonObject.toJSONString(), "application/json").execute();
        }catch (Exception e){
            return new SendMsgRs(false,"推送异常:" + e.getMessage() + ",url:"+url);
        }
        if (!httpResponse.isOk()){
            return new SendMsgRs(false,"推送状态码:"+httpResponse.getStatus() + ",url:"+url);
        }

        String responseBody = httpResponse.body();
        if (StringUtils.isEmpty(responseBody)){
            return new SendMsgRs(false,"推送返回内容:"+responseBody + ",url:"+url);
        }
        JSONObject responseBodyJson = JSONObject.parseObject(responseBody);
        if ((Integer)responseBodyJson.get("code") != 200){
            return new SendMsgRs(false,"接口返回错误:"+responseBodyJson.get("code")+responseBodyJson.get("msg") + ",url:"+url);
        }
        return new SendMsgRs(true,String.valueOf(responseBodyJson.get("msg")));
    }


    /**
     * 获取外网信息
     * @return
     */
    public static SystemOutOptVO getSystemOut() {
        //获取外网地址
        String oaOnlineURL = NacosUtil.getSingleConfigByDataId("weaver-common-cas-core.properties", "weaver.cas.private.single.custom.domains");
        // Both values come from the weaver-common-cas-core.properties data id. The custom domains
        // key becomes the online URL, and the base host URL key becomes the private URL.
        String oaPrivateURL = NacosUtil.getSingleConfigByDataId("weaver-common-cas-core.properties", "weaver.cas.base.host.url");

        return SystemOutOptVO.builder().oaOnlineURL(oaOnlineURL).oaPrivateURL(oaPrivateURL).build();
    }
}
