/*
 * A cron-scheduled rule whose process returns early on Windows hosts or container deployments, and
 * does nothing in any other case.
 */
package weaver.monitor.rule.common.ui.arthas;

import weaver.monitor.log.Logger;
import weaver.monitor.rule.common.template.CronScheduleRuleTemplate;
import weaver.monitor.rule.common.util.ContainerUtil;

public class NginxLogArchiverBySizeSchedule extends CronScheduleRuleTemplate
{
    private static final Logger logger = Logger.getLogger(NginxLogArchiverBySizeSchedule.class);

    private static String nginxLogFile = "";





    /**最大日志文件的大小，500M大小*/
    private static final long MAX_LOG_SIZE = 500 * 1024 * 1024;


    @Override
    public void process()
    {
        // os.name is lowercased so the windows prefix check ignores case, so that Windows Server
        // becomes windows server and matches.
        String osname = System.getProperty("os.name").toLowerCase();
        if (osname.toLowerCase().startsWith("windows"))
        {
            return;
        }


        if (ContainerUtil.isContainerDeploy())
        {
            return;
        }




    }








}
