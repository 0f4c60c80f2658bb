/*
 * Checks the enabled and installed server_machine records returned by ServerMachineManager for
 * repeated ids and for several services sharing one install path on the same machine. Access goes
 * through a lazily built singleton. verify() first removes e10-front records when running on
 * Windows, then runs the id check and the path check on the same filtered list. Each check adds at
 * most one failed VerifyResultVO, and an exception adds an error entry.
 */
package weaver.monitor.rule.common.baseDataVerify.service.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.SystemUtils;
import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.log.Logger;
import weaver.monitor.rule.common.baseDataVerify.service.BaseDataVerifyService;
import weaver.monitor.rule.common.baseDataVerify.service.BaseVerify;
import weaver.monitor.rule.common.baseDataVerify.vo.VerifyResultVO;
import weaver.monitor.rule.common.entity.ServerMachine;
import weaver.monitor.rule.common.ui.manage.ServerMachineManager;
import weaver.monitor.util.SpringContextUtil;

/**
 * @Description: 检查基础服务表数据是否正确
 */
@SuppressWarnings("all")
public class ServerMachineDataVerifyService extends BaseVerify implements BaseDataVerifyService {
  /**
   * 单例
   */
  private ServerMachineDataVerifyService() {
  }

  /**
   * Lazy singleton holder; the JVM creates the instance once, on the first getInstance call.
   */
  private static class SMSISymmetryServiceHolder {
    private static final ServerMachineDataVerifyService HOLDER = new ServerMachineDataVerifyService();
  }

  public static ServerMachineDataVerifyService getInstance() {
    return ServerMachineDataVerifyService.SMSISymmetryServiceHolder.HOLDER;
  }


  private static final Logger logger = Logger.getLogger(ServerMachineDataVerifyService.class);
  private final JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);
  private static final String VERIFY_MESSAGE = "server_machine基础数据表存在相同主键数据";

  private static final String VERIFY_MESSAGE1 = "server_machine基础数据表存在服务路径相同数据";

  private static final String VERIFY_MESSAGE_ERROR = "基础服务表server_machine，检查异常，请联系管理员处理！";


  @Override
  public List<VerifyResultVO> verify() {
    // The path check groups by install path plus machine id, e.g. path "/opt/a" on machine "m1"
    // gives key "/opt/a(m1)". A group triggers failure only if it has more than one record and at
    // least one of them is neither e10-front nor nginx. Once triggered, the data lists every key
    // with more than one record.
    List<VerifyResultVO> rs = new ArrayList<>();
    try {
      // 获取所有启用状态且已安装的服务器数据
      List<ServerMachine> serverMachines = ServerMachineManager.getInstance().getAllEnableAndInstalledData();

      // 针对Windows系统，过滤掉名称为"e10-front"的节点
      if (SystemUtils.IS_OS_WINDOWS) {
        // Filtering here, before both checks, means on Windows e10-front records count toward
        // neither duplicate ids nor shared paths.
        serverMachines = serverMachines.stream()
          .filter(serverMachine -> !serverMachine.getServerName().equals("e10-front"))
          .collect(Collectors.toList());
      }

      // 统计每个ID出现的次数
      Map<String, Long> idCounts = serverMachines.stream()
        .collect(Collectors.groupingBy(ServerMachine::getId, Collectors.counting()));

      // 检查是否有ID出现超过1次（重复）
      boolean hasDuplicateIds = idCounts.values().stream().anyMatch(count -> count > 1);

      // 存在重复ID则记录校验结果
      if (hasDuplicateIds) {
        // With ids "7", "7" and "9", the counts are {7=2, 9=1}, so data is "7"; with several
        // repeated ids their order follows the grouping map and is not fixed.
        rs.add(VerifyResultVO.builder()
          .verifyPassed(false)
          .verifyMessage(VERIFY_MESSAGE)
          .tableName("server_machine")
          .data(idCounts.keySet().stream()
            .filter(key -> idCounts.get(key) > 1)
            .collect(Collectors.joining(",")))
          .build());
      }

      // 以installPath+machineId进行分组
      Map<String, List<ServerMachine>> installPathServers = serverMachines.stream()
        .collect(Collectors.groupingBy(serverMachine -> serverMachine.getInstallPath() + "(" + serverMachine.getMachineId() + ")", Collectors.toList()));
      // 检查是否有重复的
      boolean hasDuplicateInstallPath = installPathServers.values().stream()
        .anyMatch(servers -> servers.size() > 1 && !servers.stream()
          .allMatch(server -> server.getServerName().equals("e10-front") || server.getServerName().equals("nginx")));

      // 存在重复路径则记录校验结果
      if (hasDuplicateInstallPath) {
        // 记录路径相同的分组键
        rs.add(VerifyResultVO.builder()
          .verifyPassed(false)
          .verifyMessage(VERIFY_MESSAGE1)
          .tableName("server_machine")
          .data(installPathServers.keySet().stream()
            .filter(key -> installPathServers.get(key).size() > 1)
            .collect(Collectors.joining(",")))
          .build());
      }

    } catch (Exception e) {
      // Results added before the exception are kept, and the error entry has no table name or
      // data.
      e.printStackTrace();
      rs.add(VerifyResultVO.builder()
        .verifyPassed(false)
        .verifyMessage(VERIFY_MESSAGE_ERROR)
        .build());

    }
    return rs;
  }

}
