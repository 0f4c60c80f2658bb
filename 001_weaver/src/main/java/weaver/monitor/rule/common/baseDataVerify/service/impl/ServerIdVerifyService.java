/*
 * Flags monitored servers whose id has the wrong length. A server with isInstalled equal to 1 must
 * have a 32-character id, while any other server may have 32 or 36 characters. All offending
 * servers go into one failure whose data lists each formatted server with ":" and its id,
 * separated by commas. An exception instead adds a single error result with no table name or data.
 */
package weaver.monitor.rule.common.baseDataVerify.service.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.common.ActionType;
import weaver.monitor.log.Logger;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.baseDataVerify.service.BaseDataVerifyService;
import weaver.monitor.rule.common.baseDataVerify.service.BaseVerify;
import weaver.monitor.rule.common.baseDataVerify.vo.VerifyResultVO;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.util.SpringContextUtil;

/**
 * @Description: 检查监控服务(server_info)的服务id长度是否符合规范
 */
@SuppressWarnings("all")
public class ServerIdVerifyService extends BaseVerify implements BaseDataVerifyService {
  /**
   * 单例
   */
  private ServerIdVerifyService() {
  }

  private static class SMSISymmetryServiceHolder {
    private static final ServerIdVerifyService HOLDER = new ServerIdVerifyService();
  }

  public static ServerIdVerifyService getInstance() {
    return ServerIdVerifyService.SMSISymmetryServiceHolder.HOLDER;
  }


  private static final Logger logger = Logger.getLogger(ServerIdVerifyService.class);
  private final JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);
  private static final String VERIFY_MESSAGE = "服务id不符合规范(必须是去除\"-\"的32位小写uuid)";

  private static final String VERIFY_MESSAGE_ERROR = "服务id，检查异常，请联系管理员处理！";

  @Override
  public List<VerifyResultVO> verify() {
    List<VerifyResultVO> rs = new ArrayList<>();
    try {
      List<ServerInfo> serverInfos = ServerInfoManager.getInstance(ActionType.OTHER).getAllServerInfos();
      // Only the id's length is tested, not its characters or case. A null id would throw and be
      // reported through the catch below.
      List<ServerInfo> errIdServers = serverInfos.stream().filter(serverInfo -> {
        if (serverInfo.getIsInstalled() != null && serverInfo.getIsInstalled() == 1) {
          // A hyphenated 36-character UUID fails here when isInstalled is 1. The same id passes
          // the other branch when isInstalled is null or any other value.
          return serverInfo.getId().length() != 32;
        } else {
          return serverInfo.getId().length() != 32 && serverInfo.getId().length() != 36;
        }
      }).collect(Collectors.toList());
      if (errIdServers.size() > 0) {
        List<String> ids = errIdServers.stream().map(serverInfo -> formatServerInfo(serverInfo) + ":" + serverInfo.getId()).collect(Collectors.toList());
        rs.add(VerifyResultVO.builder()
          .verifyPassed(false)
          .verifyMessage(VERIFY_MESSAGE)
          .tableName("server_info")
          .data(String.join(",", ids))
          .build());
      }
    } catch (Exception e) {
      e.printStackTrace();
      // An error result replaces the check; it carries only the error message, with no table name
      // or data.
      rs.add(VerifyResultVO.builder()
        .verifyPassed(false)
        .verifyMessage(VERIFY_MESSAGE_ERROR)
        .build());

    }
    return rs;
  }
}
