/*
 * Cron-scheduled rule that archives nginx logs through NginxLogArchiver.archiveNginxLog. It skips
 * Windows hosts and container deployments with an info log, and writes a log line at the start and
 * end of each run.
 */
package weaver.monitor.rule.common.ui.arthas;

import java.io.IOException;

import org.apache.commons.lang3.SystemUtils;

import weaver.monitor.log.Logger;
import weaver.monitor.rule.common.template.CronScheduleRuleTemplate;
import weaver.monitor.rule.common.ui.services.performance.NginxLogArchiver;
import weaver.monitor.rule.common.util.ContainerUtil;

public class NginxLogArchiverByTimeSchedule extends CronScheduleRuleTemplate
{

	
	private static final Logger logger = Logger.getLogger(NginxLogArchiverByTimeSchedule.class);
	
	
	@Override
	public void process()
	{
		logger.info("nginx \u65e5\u5fd7\u538b\u7f29\u5f00\u59cb");
		
		if(SystemUtils.IS_OS_WINDOWS)
		{
			logger.info("windows\u73af\u5883\u4e0d\u5904\u7406");
			return;
		}
		
		if (ContainerUtil.isContainerDeploy())
		{
			logger.info("\u5bb9\u5668\u5316\u73af\u5883\u4e0d\u5904\u7406");
			return;
		}
		
		// An IOException is logged and swallowed so the end log line still runs, while other
		// exceptions propagate out of process.
		try
		{
			NginxLogArchiver.archiveNginxLog();
		}
		catch (IOException e)
		{
			logger.error(e.getMessage(), e);
		}
		
		logger.info("nginx \u65e5\u5fd7\u538b\u7f29\u7ed3\u675f");
	}
	
}
