/*
 * For each registered rabbitmq server, runs two checks and appends the records to the caller's
 * list. The first checks whether its config file sets vm_memory_high_watermark.absolute to 2GB.
 * The second uses rabbitmqctl list_queues to find any queue with 10000 or more ready messages.
 * Each server adds one config record plus either one pass record or one failure per backlogged
 * queue.
 */
package weaver.monitor.rule.common.ui.check.service.rabbitmq;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.springframework.util.CollectionUtils;

import weaver.monitor.common.ActionType;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.ui.check.pojo.CheckResultEnum;
import weaver.monitor.rule.common.ui.check.pojo.EnvCheckInfo;
import weaver.monitor.rule.common.ui.check.service.BaseCheckService;

public class RabbitmqCheckService extends BaseCheckService {

    private static final String flag = "------";
    private ArrayList<String> checkTemplate = null;

    @Override
    public void check(List<EnvCheckInfo> envCheckInfoList) {
        List<ServerInfo> infoList = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName("rabbitmq");
        for (ServerInfo serverInfo : infoList) {
            String installPath = serverInfo.getInstallPath();
            String ip = serverInfo.getMachineInfo().getIp();
            // rabbitmq.config is read first, and rabbitmq.conf only when that read gives nothing.
            List<String> lineContend = getListByLine(ip, installPath + File.separator + "etc" + File.separator + "rabbitmq" + File.separator + "rabbitmq.config");
            if (CollectionUtils.isEmpty(lineContend)) {
                lineContend = getListByLine(ip, installPath + File.separator + "etc" + File.separator + "rabbitmq" + File.separator + "rabbitmq.conf");
            }

            if (CollectionUtils.isEmpty(lineContend)) {
                envCheckInfoList.add(EnvCheckInfo.builder()
                        .ip(ip)
                        .reason("未读取到rabbimq配置")
                        .result(CheckResultEnum.FALSE.getResult())
                        .type("rabbitmq")
                        .build());
            } else {
                // Spaces are removed from each line before the substring test, so
                // "vm_memory_high_watermark.absolute = 2GB" also passes.
                if (!lineContend.stream().anyMatch(s -> s.replace(" ", "").contains("vm_memory_high_watermark.absolute=2GB"))) {
                    envCheckInfoList.add(EnvCheckInfo.builder()
                            .ip(ip)
                            .reason("rabbimq配置未查询到vm_memory_high_watermark.absolute=2GB")
                            .result(CheckResultEnum.FALSE.getResult())
                            .fix("")
                            .type("rabbitmq")
                            .build());
                } else {
                    envCheckInfoList.add(EnvCheckInfo.builder()
                            .ip(ip)
                            .reason("vm_memory_high_watermark.absolute=2GB检查正常")
                            .result(CheckResultEnum.TRUE.getResult())
                            .fix("")
                            .type("rabbitmq")
                            .build());
                }

            }
            // Lists the queues on the server's host; each output line is expected to carry name,
            // ready count and unacknowledged count separated by tabs.
            String result = doLinuxShell(ip, installPath + File.separator + "sbin" + File.separator + "rabbitmqctl list_queues name messages_ready messages_unacknowledged");
            String[] split = result.split("\n");
            ArrayList<EnvCheckInfo> envCheckInfoListTemp = new ArrayList<>();
            // the first line of the output is a header and is skipped
            for (int i = 1; i < split.length; i++) {
                // For example, a line with columns orders, 12000 and 3 gives ready count 12000,
                // which reaches the threshold and is flagged, while orders, 9999 and 0 is not
                // flagged.
                String[] split1 = split[i].split("\t");
                // Lines with fewer than three tab-separated columns are ignored.
                if (split1.length >= 3) {
                    String name = split1[0];
                    String messages_ready = split1[1];
                    String messages_unacknowledged = split1[2];
                    // skip column header lines that carry no count
                    if (messages_ready.matches("\\d+") && Integer.parseInt(messages_ready) >= 10000) {
                        envCheckInfoListTemp.add(EnvCheckInfo.builder()
                                .ip(ip)
                                .reason(String.format("rabbitmq队列%s未消费消息达到一万条以上,当前未消费数量%s", name, messages_ready))
                                .result(CheckResultEnum.FALSE.getResult())
                                .fix("")
                                .type("rabbitmq")
                                .build());
                    }
                }

            }
            // Queue failures are collected first, so one pass record is written only when no queue
            // reached the threshold, including when the output had no data lines.
            if (envCheckInfoListTemp.size() == 0) {
                envCheckInfoList.add(EnvCheckInfo.builder()
                        .ip(ip)
                        .reason("rabbitmq队列未消费消息长度正常")
                        .result(CheckResultEnum.TRUE.getResult())
                        .fix("")
                        .type("rabbitmq")
                        .build());
            } else {
                envCheckInfoList.addAll(envCheckInfoListTemp);
            }
        }
    }
}
