/*
 * Checks whether the server_machine table (status=4, deleted=0, enable=1) and the server list from
 * ServerInfoManager describe the same services, looking in both directions. The class is a lazily
 * built singleton, and the JdbcTemplate comes from the Spring context when that single instance is
 * constructed. verify() collects the unmatched entries on each side and reduces them to small maps
 * through filterColumn or filterServerInfo. It then joins their ids into a failed VerifyResultVO
 * for the side concerned. The caller receives an empty list when nothing mismatched and no
 * exception occurred.
 */
package weaver.monitor.rule.common.baseDataVerify.service.impl;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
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
 * @Description: 安装服务(server_machine)和监控服务(server_info)两个表的数据是否对称
 */
@SuppressWarnings("all")
public class SMSISymmetryService extends BaseVerify implements BaseDataVerifyService {
  /**
   * 单例
   */
  private SMSISymmetryService() {
  }

  /**
   * The holder idiom defers construction until the first getInstance call, and the JVM's class
   * initialisation guarantees only one instance is created even under concurrent first calls.
   */
  private static class SMSISymmetryServiceHolder {
    private static final SMSISymmetryService HOLDER = new SMSISymmetryService();
  }

  public static SMSISymmetryService getInstance() {
    return SMSISymmetryService.SMSISymmetryServiceHolder.HOLDER;
  }


  private static final Logger logger = Logger.getLogger(SMSISymmetryService.class);
  /**
   * This is looked up once, when the singleton is built, so the Spring context must already be
   * available before getInstance is first called.
   */
  private final JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);
  private static final String VERIFY_MESSAGE = "安装服务数据(server_machine)和监控服务(server_info)数据不一致，请检查";
  private static final String VERIFY_MESSAGE_ERROR = "安装服务数据(server_machine)和监控服务(server_info)数据，检查异常，请联系管理员处理！";

  /**
   * This compares both directions. It finds server_machine rows (status=4, deleted=0, enable=1)
   * with no matching server_info entry, and server_info entries with no matching row. A match
   * needs equal absolute paths (install_path against server_dir) and equal ports under
   * Object.equals, so both port values must have the same type. Redis is skipped on each side by
   * its own name. Each direction adds at most one result, whose data is the ids joined with
   * commas. An exception is printed and adds a failed result to whatever was collected so far.
   */
  @Override
  public List<VerifyResultVO> verify() {
    // Results accumulate here in order: at most one server_machine entry, then at most one
    // server_info entry, or an error entry appended after either.
    List<VerifyResultVO> rs = new ArrayList<>();
    try {
      //安装服务集合
      List<Map<String, Object>> smList = jdbcTemplate.queryForList("select * from server_machine where status=4 and deleted=0 and enable=1");
      //监控服务集合
      List<ServerInfo> serverInfos = ServerInfoManager.getInstance(ActionType.OTHER).getAllServerInfos();
      //排除redis服务
      List<Map<String, Object>> smDif = smList
        .stream()
        .filter(stringObjectMap -> !stringObjectMap.get("server_name").equals("redis"))
        .filter(stringObjectMap -> serverInfos.stream().noneMatch(serverInfo -> new File((String) stringObjectMap.get("install_path")).getAbsolutePath().equals(new File(serverInfo.getServerDir()).getAbsolutePath()) && stringObjectMap.get("server_port").equals(serverInfo.getServerport())))
        .collect(Collectors.toList());
      // For example, if rows with ids "3" and "8" have no matching server entry, one failed result
      // is added with data "3,8" in stream order.
      if (smDif.size() > 0) {
        // Narrows each row to id, server_name, install_path and server_port, and the following
        // builder reads only id from these maps.
        smDif = filterColumn(smDif);
        rs.add(VerifyResultVO.builder()
          .verifyPassed(false)
          .verifyMessage(VERIFY_MESSAGE)
          .tableName("server_machine")
          .data(smDif.stream().map(obj -> (String) obj.get("id")).collect(Collectors.joining(",")))
          .build());
      }
      //排除redis服务
      List<ServerInfo> siDif = serverInfos
        .stream()
        .filter(serverInfo -> !serverInfo.getServerName().equals("redis"))
        .filter(serverInfo -> smList.stream().noneMatch(stringObjectMap -> new File((String) stringObjectMap.get("install_path")).getAbsolutePath().equals(new File(serverInfo.getServerDir()).getAbsolutePath()) && stringObjectMap.get("server_port").equals(serverInfo.getServerport())))
        .collect(Collectors.toList());
      if (siDif.size() > 0) {
        // Turns the unmatched ServerInfo objects into maps keyed like the server_machine branch,
        // so the ids can be joined the same way.
        List<Map<String, Object>> siDifMap = filterServerInfo(siDif);
        rs.add(VerifyResultVO.builder()
          .verifyPassed(false)
          .verifyMessage(VERIFY_MESSAGE)
          .tableName("server_info")
          .data(siDifMap.stream().map(obj -> (String) obj.get("id")).collect(Collectors.joining(",")))
          .build());
      }
    } catch (Exception e) {
      // The exception is only printed, not passed to the class logger, and the method still
      // returns normally with the partial results plus the error entry.
      e.printStackTrace();
      rs.add(VerifyResultVO.builder()
        .verifyPassed(false)
        .verifyMessage(VERIFY_MESSAGE_ERROR)
        .build());
    }
    return rs;
  }

  /**
   * Builds a new HashMap per row holding four keys; if a column is absent from the query result,
   * its key is stored with a null value.
   */
  private static List<Map<String, Object>> filterColumn(List<Map<String, Object>> smDif) {
    return smDif.stream().map(stringObjectMap -> {
      Map<String, Object> newMap = new HashMap<>();
      newMap.put("id", stringObjectMap.get("id"));
      newMap.put("server_name", stringObjectMap.get("server_name"));
      newMap.put("install_path", stringObjectMap.get("install_path"));
      newMap.put("server_port", stringObjectMap.get("server_port"));
      return newMap;
    }).collect(Collectors.toList());
  }

  /**
   * Same reduction as filterColumn but taken from ServerInfo getters, with server_dir in place of
   * install_path.
   */
  private static List<Map<String, Object>> filterServerInfo(List<ServerInfo> siDif) {
    return siDif.stream().map(serverInfo -> {
      Map<String, Object> newMap = new HashMap<>();
      newMap.put("id", serverInfo.getId());
      newMap.put("server_name", serverInfo.getServerName());
      newMap.put("server_dir", serverInfo.getServerDir());
      newMap.put("server_port", serverInfo.getServerport());
      return newMap;
    }).collect(Collectors.toList());
  }
}
