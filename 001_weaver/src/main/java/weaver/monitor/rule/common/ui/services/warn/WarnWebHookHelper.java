/*
 * Pushes warning messages to the HTTP webhooks stored in the database. When the class loads, a
 * background thread copies indexed entries from warn-webhook.properties into that table, matching
 * rows by URL. sendMessage resolves a title and applies throttling and whitelist checks. It
 * optionally swaps the IP for the host name, then posts a filled-in template to every enabled
 * webhook.
 */
package weaver.monitor.rule.common.ui.services.warn;

import cn.hutool.http.HttpUtil;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.conditions.update.LambdaUpdateWrapper;

import java.io.File;
import java.util.List;
import java.util.Properties;

import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.common.SystemSetting;
import weaver.monitor.log.Logger;
import weaver.monitor.log.LoggerType;
import weaver.monitor.log.LoggerUtil;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.constant.warn.WarnWebHookType;
import weaver.monitor.rule.common.entity.warn.WarnOption;
import weaver.monitor.rule.common.entity.warn.WarnWebHookConfig;
import weaver.monitor.rule.common.entity.warn.WarningMessage;
import weaver.monitor.rule.common.mapper.WarnOptionMapper;
import weaver.monitor.rule.common.mapper.WarnWebHookConfigMapper;
import weaver.monitor.rule.common.weixinEvnent.util.SentMessage;
import weaver.monitor.rule.common.weixinEvnent.util.SentMessageUtil;
import weaver.monitor.rule.secondev.common.SendMsgRs;
import weaver.monitor.util.PropUtil;
import weaver.monitor.util.SpringContextUtil;

/**
 * 告警WebHook消息推送
 *
 */
public class WarnWebHookHelper {

    private static Logger logger = LoggerUtil.createNewTypeLog(LoggerType.WARN_LOGGER);


    /**
     * Static initialisers run in text order, so both mappers are resolved before the static block
     * starts the sync thread.
     */
    private static WarnOptionMapper warnOptionMapper = SpringContextUtil.getBean(WarnOptionMapper.class);



    private static WarnWebHookConfigMapper warnWebHookConfigMapper = SpringContextUtil.getBean(WarnWebHookConfigMapper.class);
    
    static {
    	// The sync runs on its own thread, so class loading does not wait for the file read or the
    	// database writes.
    	new Thread(WarnWebHookHelper::updateByConfig).start();
    }
    
    private static void updateByConfig() {
    	//从配置文件同步WebHook配置到数据库
    	Properties properties = PropUtil.getProperties(new File(RuntimeUtil.getMonitorAppConf(),"warn-webhook.properties"));
    	// Reads indices 0 to 99 and stops at the first missing URL. If url.0 and url.2 are set but
    	// url.1 is not, only entry 0 is synced.
    	for(int i=0;i<100;i++) {
    		String webHookUrl = properties.getProperty("webhook.url."+i);
    		String msName = properties.getProperty("webhook.msName."+i);
    		String webHookContentTemplate = properties.getProperty("webhook.webHookContentTemplate."+i);
    		// Timeout defaults to 10000 and enable to 1. A non-numeric value throws
    		// NumberFormatException, which ends the sync thread at that entry.
    		Integer timeout = Integer.parseInt(properties.getProperty("webhook.timeout."+i,"10000"));
    		Integer enable = Integer.parseInt(properties.getProperty("webhook.enable."+i,"1"));
    		if(webHookUrl==null) {
    			return;
    		}
    		// The URL is the identity: an existing row with the same URL is updated, otherwise a
    		// new one is inserted.
    		WarnWebHookConfig warnWebHookConfig = warnWebHookConfigMapper.selectOne(new LambdaQueryWrapper<WarnWebHookConfig>().eq(WarnWebHookConfig::getWebHookUrl, webHookUrl));
    		boolean newConfig = warnWebHookConfig==null;
    		if(newConfig) {
    			warnWebHookConfig = new WarnWebHookConfig();
    		}
    		// valueOf throws when msName is missing or names no WarnWebHookType constant, stopping
    		// the sync at that entry.
    		warnWebHookConfig.setMsName(WarnWebHookType.valueOf(msName));
    		warnWebHookConfig.setWebHookUrl(webHookUrl);
    		warnWebHookConfig.setWebHookContentTemplate(webHookContentTemplate);
    		warnWebHookConfig.setTimeout(timeout);
    		warnWebHookConfig.setEnable(enable);
    		if(newConfig) {
    			warnWebHookConfigMapper.insert(warnWebHookConfig);
    		}else {
    			// Only name, template, timeout and enable are overwritten on the row whose URL
    			// matches.
    			warnWebHookConfigMapper.update(new WarnWebHookConfig(), new LambdaUpdateWrapper<WarnWebHookConfig>()
    					.set(WarnWebHookConfig::getMsName, warnWebHookConfig.getMsName())
    					.set(WarnWebHookConfig::getWebHookContentTemplate, warnWebHookConfig.getWebHookContentTemplate())
    					.set(WarnWebHookConfig::getTimeout, warnWebHookConfig.getTimeout())
    					.set(WarnWebHookConfig::getEnable, enable)
    					.eq(WarnWebHookConfig::getWebHookUrl, webHookUrl)
    					);
    		}
    	}
    }

    public static SendMsgRs sendMessage(WarningMessage warningMessage, String filterKey) {
        // The message title serves as the text. The displayed title becomes the option's warn name
        // when msgType points to an existing option.
        String text = warningMessage.getTitle();
        String ip = warningMessage.getIp();
        String type=warningMessage.getMsgType();
        String title;
        
        if(warningMessage.getMsgType()!=null) {
        	WarnOption warnOption = warnOptionMapper.selectById(warningMessage.getMsgType());
        	if(warnOption!=null) {
        		title = warnOption.getWarnName();
        	}else {
        		title = warningMessage.getTitle();
        	}
        }else {
        	 title = warningMessage.getTitle();
		}
        //消息发送过于频繁,不进行发送
        if (!new SentMessageUtil().isSentMenssage(text,filterKey)) {
        	logger.info("消息中心:{},消息发送过于频繁!",text);
            return new SendMsgRs(false, "系统限制，消息发送过于频繁");
        }
        //查看是否显示主机名
        if(SystemSetting.getRealProperty("warning-show-hostname", "0").equals("1")) {
        	ip = MachineInfoManager.getInstance().getMachineInfoByIp(ip).getMachineName();
		}
        
        SentMessage sentMessage = SentMessage.getInstance();
        // A whitelist match also returns the same failure text as throttling.
        if(sentMessage.checkWhiteList(ip, text, type)){
        	logger.info("消息中心:{},消息白名单!",text);
        	return new SendMsgRs(false, "系统限制，消息发送过于频繁");
        }
       
        // Only configs with enable = 1 are sent to.
        List<WarnWebHookConfig> warnWebHookConfigs = warnWebHookConfigMapper.selectList(new LambdaQueryWrapper<WarnWebHookConfig>().eq(WarnWebHookConfig::getEnable,1));
        for(WarnWebHookConfig warnWebHookConfig:warnWebHookConfigs) {
        	try {
	        	String webHookUrl = warnWebHookConfig.getWebHookUrl();
	        	String webHookContentTemplate = warnWebHookConfig.getWebHookContentTemplate();
	        	Integer timeout = warnWebHookConfig.getTimeout();
	        	String content = webHookContentTemplate.replace("${title}", title)
	        			.replace("${text}", text)
	        			.replace("${ip}", ip);
	        	// The body is posted to the webhook URL, using the config's timeout in
	        	// milliseconds.
	        	String resp = HttpUtil.post(webHookUrl, content, timeout);
	        	logger.info("webhook推送:{},消息发送到WebHook:{}", text, resp);
	            System.out.println("webhook推送:" + text + ",消息发送到WebHook:" + resp);
        	}catch(Exception e) {
        		logger.error("",e);
        		e.printStackTrace();
        	}
        }
        // Returns success whatever each webhook returned, including when no config is enabled.
        return SendMsgRs.success("");
    }

}
