/*
 * Runs as a cron-scheduled rule that executes arthas_kill.sh from the web app's cmd folder through
 * UtilShell. It logs a start line, an error when the script is missing or the shell returns empty
 * output, and an end line. killTimeoutProcess has an empty body.
 */
package weaver.monitor.rule.common.ui.arthas;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.rule.common.template.CronScheduleRuleTemplate;
import weaver.monitor.util.UtilShell;

public class ArthasTimeoutProcessKillSchedule extends CronScheduleRuleTemplate
{
	@Override
	public void process()
	{
		logger.info("ArthasTimeoutProcessKillSchedule\u5f00\u59cb\u6267\u884c");
		
		String shellPath = String.format("%s%s%s%s%s",RuntimeUtil.getWebAppRootPath(), File.separator,"cmd",File.separator,"arthas_kill.sh");
		// A missing script is only logged, and the sh command is still run.
		if(!(new File(shellPath).exists())){
			logger.error("kill arthas process error , shellPath not exists : {} ",shellPath);
		}
		List<String> cmds = new ArrayList<>();
		cmds.clear();
		cmds.add("sh");
		cmds.add(shellPath);
		String line = UtilShell.getInstance().doLinuxShell(cmds,null, "", 3000L, "kill timeout arthas process");
		if(StringUtils.isEmpty(line)){
			logger.error("ArthasTimeoutProcessKillSchedule\u6267\u884c\u5f02\u5e38");
		}
		
		logger.info("ArthasTimeoutProcessKillSchedule\u6267\u884c\u7ed3\u675f");
	}
	
	public void killTimeoutProcess(){
	}
}
