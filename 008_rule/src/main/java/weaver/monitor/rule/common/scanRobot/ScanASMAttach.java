/*
 * Cron-scheduled rule whose process step has an empty body; creating it still fetches a server
 * info mapper from the Spring context, builds an ASM service and a string-to-count map, and it
 * shares a static pid map.
 */
package weaver.monitor.rule.common.scanRobot;

import java.util.HashMap;

import weaver.monitor.rule.common.mapper.ServerInfoMapper;
import weaver.monitor.rule.common.template.CronScheduleRuleTemplate;
import weaver.monitor.rule.common.ui.services.ASMService;
import weaver.monitor.util.SpringContextUtil;

public class ScanASMAttach extends CronScheduleRuleTemplate {

    private  ServerInfoMapper serverInfoMapper = SpringContextUtil.getBean(ServerInfoMapper.class);

    private ASMService asmService=new ASMService();
    private HashMap<String,Integer> attachCount=new HashMap<>();

    public static HashMap<String, String> pidMap = new HashMap<>();
    public void process() {
    }
}
