/*
 * Samples the nginx stub-status page on each cron run and stores one NginxData row. The first
 * entry that AroundServerManager returns for type nginx supplies the host IP and port, and a
 * non-empty nginxPort system setting overrides that port. When MachineInfoManager reports the IP
 * as handled by the master monitor, the page is fetched directly from 127.0.0.1. Otherwise the
 * status URL is sent to that IP through HttpClient.doPostSecurityByIp under the NGINXSTATUS type.
 * Both branches parse the same text layout by fixed line and token positions.
 */
package weaver.monitor.rule.common.scanRobot;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

import weaver.monitor.common.SystemSetting;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.entity.NginxData;
import weaver.monitor.rule.common.mapper.NginxDataMapper;
import weaver.monitor.rule.common.template.CronScheduleRuleTemplate;
import weaver.monitor.rule.common.ui.manage.AroundServerManager;
import weaver.monitor.util.SpringContextUtil;

public class ScanNginxData extends CronScheduleRuleTemplate {

    private static NginxDataMapper nginxDataMapper = SpringContextUtil.getBean(NginxDataMapper.class);


    @Override
    public void process() {

        List<Map<String, Object>> mapList = AroundServerManager.getInstance().queryByType("nginx");
        // With no nginx entry registered there is nothing to sample, and only the first entry is
        // used when there are several.
        if (ObjectUtils.isEmpty(mapList)) {
            return;
        }
        String ip = (String) mapList.get(0).get("ip");
        String port = (String) mapList.get(0).get("port");
        String nginxPort = SystemSetting.getProperty("nginxPort");

        // The setting wins over the registered port; for example, registered 80 with nginxPort
        // 8080 gives port 8080.
        if (!StringUtils.isEmpty(nginxPort)) {
            port = nginxPort;
        }
        boolean monitor_byIp = MachineInfoManager.getInstance().isMasterMonitor_ByIp(ip);
        if (monitor_byIp) {
            // The URL always targets loopback; the looked-up ip only decides which branch runs.
            String url = "http://127.0.0.1:" + port + "/nginx_status";
            Map<String, Object> map = HttpClient.doGetAndTimeOut(url, "utf-8", "9999", 5000);
            String content = (String) map.get("content");
            String[] statusArr = content.split("\n");
            String[] activeNumArr = statusArr[0].split(":");
            String activeNum = activeNumArr[1];
            String[] arr = statusArr[2].split(" ");
            String shakeHands = arr[1];
            String requestNum = arr[2];
            String dealResNum = arr[3];
            String requestTime = "";
            // A fifth token exists only when the page has an extra request-time column. Otherwise
            // the index exception is swallowed and requestTime stays empty.
            try {
                requestTime = arr[4];
            } catch (Exception e) {

            }
            // For "Reading: 6 Writing: 179 Waiting: 106", the values sit at indexes 1, 3 and 5.
            String[] readGuideArr = statusArr[3].split(" ");

            String readNum = readGuideArr[1];
            String writeNum = readGuideArr[3];
            String linkNum = readGuideArr[5];

            // activeConn is trimmed because the split on ':' keeps the space around the number.
            nginxDataMapper.insert(NginxData.builder().
                    activeConn(activeNum.trim()).
                    accepts(shakeHands).
                    handled(requestNum).
                    requests(dealResNum).
                    requestTime(requestTime).
                    reading(readNum).
                    waiting(linkNum).
                    writing(writeNum).
                    build());

        } else {
            Map<String,Object> req = new HashMap<>();
            req.put("url","http://127.0.0.1:"+port+"/nginx_status");
            // The request map carries only the loopback status URL, and the returned body text is
            // parsed exactly like the direct branch.
            String content =  HttpClient.doPostSecurityByIp("NGINXSTATUS", ip, req, 6000000, 60000);
            String[] statusArr = content.split("\n");
            String[] activeNumArr = statusArr[0].split(":");
            String activeNum = activeNumArr[1];
            String[] arr = statusArr[2].split(" ");
            String shakeHands = arr[1];
            String requestNum = arr[2];
            String dealResNum = arr[3];
            // 请求耗时列只在部分nginx版本的状态页中存在
            String requestTime = arr.length > 4 ? arr[4] : "";

            String[] readGuideArr = statusArr[3].split(" ");

            String readNum = readGuideArr[1];
            String writeNum = readGuideArr[3];
            String linkNum = readGuideArr[5];
            nginxDataMapper.insert(NginxData.builder().
                    activeConn(activeNum.trim()).
                    accepts(shakeHands).
                    handled(requestNum).
                    requests(dealResNum).
                    requestTime(requestTime).
                    reading(readNum).
                    waiting(linkNum).
                    writing(writeNum).
                    build());
        }

    }
}
