/*
 * Produces and stores AI interpretations of warning messages. warnAiAnalyse checks for a stored
 * result first. If there is none, it builds a prompt from the warning, the collected data and its
 * conditions, and streams the AI answer to a websocket target. The collected data and the answer
 * are saved as files under warn-ai/<date>/, and the answer also goes into the result table.
 * download zips those same two files into the download area. generateTodayReport runs both steps
 * concurrently for the first warning of each type on a server or IP. The service is a lazily built
 * singleton whose mappers come from the Spring context.
 */
package weaver.monitor.rule.common.ui.services.warn;

import cn.hutool.core.date.DateUtil;
import cn.hutool.core.io.FileUtil;
import cn.hutool.core.thread.ThreadUtil;
import cn.hutool.core.util.ZipUtil;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;

import java.io.File;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import weaver.monitor.common.ActionType;
import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.log.Logger;
import weaver.monitor.log.LoggerType;
import weaver.monitor.log.LoggerUtil;
import weaver.monitor.rule.common.ai.AIChat;
import weaver.monitor.rule.common.ai.constant.AIAppUniqueKey;
import weaver.monitor.rule.common.ai.util.AIConnector;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.entity.warn.WarnAIAnalyseResult;
import weaver.monitor.rule.common.entity.warn.WarnOption;
import weaver.monitor.rule.common.entity.warn.WarningMessage;
import weaver.monitor.rule.common.mapper.WarnAIAnalyseResultMapper;
import weaver.monitor.rule.common.mapper.WarnOptionMapper;
import weaver.monitor.rule.common.mapper.WarningMessageMapper;
import weaver.monitor.rule.common.service.WarnOptionSolutionService;
import weaver.monitor.rule.common.ui.vo.warn.WarnAIAnalyseResultVO;
import weaver.monitor.rule.common.warn.ai.conditions.PromptsConditions;
import weaver.monitor.rule.common.warn.ai.format.ChatInputFormat;
import weaver.monitor.rule.common.warn.ai.group.DataCollectorManager;
import weaver.monitor.util.SpringContextUtil;
import weaver.monitor.websocket.WebSocketSender;

public class WarnAIService {
	
	
	private static Logger logger = LoggerUtil.createNewTypeLog(LoggerType.WARN_LOGGER);

    private WarnAIService(){
    }
    
    // 1.静态内部类
    private static class WarnAIServiceHolder{
        /**
         * The JVM builds this instance the first time getInstance touches the holder class, so
         * creation is lazy and happens once, without explicit locking.
         */
        private static final WarnAIService HOLDER=new WarnAIService();
    }
    
    // 2.getInstance方法
    public static WarnAIService getInstance(){
        return WarnAIServiceHolder.HOLDER;
    }
    
    /**
     * Resolved once, when the singleton is constructed on the first getInstance call.
     */
    private WarnAIAnalyseResultMapper warnAIAnalyseResultMapper = SpringContextUtil.getBean(WarnAIAnalyseResultMapper.class);
	
    private WarningMessageMapper warningMessageMapper =SpringContextUtil.getBean(WarningMessageMapper.class);
	
	
	/*
	 * AI解读
	 */
	public WarnAIAnalyseResultVO warnAiAnalyse(String messageId, String targetId) {
		// The result row uses the warning message id as its key, so a message analysed before
		// skips the AI call entirely.
		WarnAIAnalyseResult resulted = warnAIAnalyseResultMapper.selectById(messageId);
		if(resulted!=null) {
			// Waits one second, then pushes the stored answer as a single StreamResult already
			// marked closed, so the client gets the whole text in one frame.
			ThreadUtil.sleep(1000);
			WebSocketSender.getInstance().send(AIConnector.StreamResult.builder()
					.close(true)
					.message(resulted.getResult())
					.thoughts(null)
					.build(), targetId);
			// generating=false tells the caller the full answer is in this response.
			return WarnAIAnalyseResultVO.builder().generating(false).result(resulted.getResult()).build();
		}
		
		
		WarningMessageMapper warningMessageMapper = SpringContextUtil.getBean(WarningMessageMapper.class);
		WarningMessage warningMessage = warningMessageMapper.selectById(messageId);
		warningMessage = WarnOptionSolutionService.getInstance().setContactsAndSolution(warningMessage);
		String warnInfo = DateUtil.formatDateTime(warningMessage.getTime())+","+warningMessage.getIp()+warningMessage.getTitle();
		// Replaces every 超 with 超过 in the assembled text.
		warnInfo = warnInfo.replace("超", "超过");
		//收集数据
		String data = DataCollectorManager.collect(warningMessage);

		String input = ChatInputFormat.format(warnInfo, data,PromptsConditions.getCondition(warningMessage));
		
		// A fresh random UUID is passed on every call, so no two analyses share that identifier.
		AIChat aiChat = new AIChat(UUID.randomUUID().toString(),AIAppUniqueKey.SAAS_APPUNIQUEKEY_AKARNSOLUTION);
		// Streams to targetId; the returned result may be null, and the file and table writes
		// below handle that case separately.
		AIConnector.StreamResult streamResult = aiChat.chatAsyncAndSend(input, targetId);
		Date msgTime = warningMessage.getTime();
		//保存数据
		CompletableFuture.supplyAsync(() -> {
			try {
				// download rebuilds these exact paths from the message time and id, so the two
				// path formats must stay identical.
				FileUtil.writeString(data, new File(RuntimeUtil.getAppDataPath(), "warn-ai/" + DateUtil.formatDate(msgTime) + "/" + messageId + ".txt" ), "UTF-8");
				if(streamResult!=null) {
					FileUtil.writeString(streamResult.getMessage(), new File(RuntimeUtil.getAppDataPath(), "warn-ai/" + DateUtil.formatDate(msgTime) + "/" + messageId + ".html" ), "UTF-8");
				}
			}catch(Exception e) {
				logger.error("",e);
				return false;
			}
			return true;
		}).join();
		if(streamResult!=null) {
			// Inserting under messageId is what later calls find at the cache check above.
			warnAIAnalyseResultMapper.insert(WarnAIAnalyseResult.builder().id(messageId).result(streamResult.getMessage()).build());
		}
		// generating=true means the answer went out over the websocket rather than in this return
		// value.
		return WarnAIAnalyseResultVO.builder().generating(true).build();
		
	}
	
	/**
	 * 下载ai解读报告
	 * @param warnMessageId
	 */
	public String download(String warnMessageId) {
		WarningMessageMapper warningMessageMapper =SpringContextUtil.getBean(WarningMessageMapper.class);
		WarnOptionMapper warnOptionMapper = SpringContextUtil.getBean(WarnOptionMapper.class);
		WarningMessage warningMessage = warningMessageMapper.selectById(warnMessageId);
		// The warning option is the row whose id equals the message's msgType.
		WarnOption warnOption = warnOptionMapper.selectOne(new LambdaQueryWrapper<WarnOption>().eq(WarnOption::getId, warningMessage.getMsgType()));
		
		Date msgTime = warningMessage.getTime();
		File dataFile = new File(RuntimeUtil.getAppDataPath(),"warn-ai/" + DateUtil.formatDate(msgTime) + "/"+warnMessageId+".txt");
		File htmlFile = new File(RuntimeUtil.getAppDataPath(),"warn-ai/" + DateUtil.formatDate(msgTime) + "/"+warnMessageId+".html");
		
		String downloadFileName;
		// For any category other than 2, the path gets an extra folder named after the first
		// ServerInfo for the message's server id. Category 2 omits that folder.
		if(warnOption.getCategory()!=2) {
			ServerInfo serverInfo = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByID(warningMessage.getServerId()).get(0);
			downloadFileName = "/"+warningMessage.getIp()+"-"+DateUtil.format(msgTime, DateTimeFormatter.ofPattern("yyyy-MM-dd"))+"/"+serverInfo.getIpPortServerName()+
					"/"+warnOption.getWarnName()+"/AI-Report-"+DateUtil.formatDateTime(msgTime).replace(" ", "_")+".zip";
		}else {
			downloadFileName = "/"+warningMessage.getIp()+"-"+DateUtil.format(msgTime, DateTimeFormatter.ofPattern("yyyy-MM-dd"))+
					"/"+warnOption.getWarnName()+"/AI-Report-"+DateUtil.formatDateTime(msgTime).replace(" ", "_")+".zip";
		}
		
		
		// The name is relative to the download directory, and that relative name is what the
		// method returns.
		File zipFile = new File(RuntimeUtil.getAppDownLoadPath(), downloadFileName);
		if(!zipFile.getParentFile().exists()) {
			zipFile.getParentFile().mkdirs();
		}
		ZipUtil.zip(zipFile, true, dataFile, htmlFile);
		return downloadFileName;
	}
	
	/**
	 * 生成ai报告，ip和serverId二选一
	 * @param date yyyy-MM-dd
	 * @param serverId
	 * @param ip
	 */
	public void generateTodayReport(String date,String serverId,String ip) {
		
		
		// The two branches are independent: passing both a serverId and an ip generates reports
		// for both lists.
		if(serverId!=null) {
			List<WarningMessage> warningMessageList = warningMessageMapper.queryFirstByServerIdAndDateGroupByMsgType(serverId, date);
			genReport(warningMessageList);
		}
		if(ip!=null) {
			List<WarningMessage> warningMessageList = warningMessageMapper.queryFirstByIpAndDateGroupByMsgType(ip, date);
			genReport(warningMessageList);
		}
		
	}
	
	private void genReport(List<WarningMessage> warningMessageList) {
		List<Future> futureList = new ArrayList<Future>();
		for(WarningMessage warningMessage:warningMessageList) {
			// Each message is analysed and then zipped on the common pool. download runs after
			// warnAiAnalyse so that the files it zips have been written. targetId is passed as
			// null.
			Future future = CompletableFuture.supplyAsync(()->{
				warnAiAnalyse(warningMessage.getId(),null);
				download(warningMessage.getId());
				return null;
			});
			futureList.add(future);
		}
		for(Future future:futureList) {
			try {
				// The futures are awaited one after another, each for up to five minutes. Because
				// the tasks run concurrently, later waits often return at once.
				future.get(5, TimeUnit.MINUTES);
			} catch (TimeoutException e) {
				logger.error("等待ai返回超时");
				future.cancel(true);
			} catch (InterruptedException | ExecutionException e) {
				logger.error("",e);
			}finally {
				future.cancel(false);
			}
		}
	}

}
