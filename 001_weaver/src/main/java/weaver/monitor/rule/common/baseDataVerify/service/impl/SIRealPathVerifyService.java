/*
 * Reports monitored services whose root directory or server directory is blank, missing or empty.
 * verify gets every server record from ServerInfoManager and drops four excluded service names. It
 * then runs isRealROOTPath and isRealServerPath over the same list and keeps only the failing
 * results, with root-path failures first. Each check reads the local disk when the service's
 * machine is the master monitor. Otherwise it asks the agent on that machine over HTTP whether the
 * path holds any files. Servers of any non-null type other than E10_MICRO pass both checks without
 * being inspected.
 */
package weaver.monitor.rule.common.baseDataVerify.service.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;

import weaver.monitor.common.ActionType;
import weaver.monitor.log.Logger;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.baseDataVerify.service.BaseDataVerifyService;
import weaver.monitor.rule.common.baseDataVerify.service.BaseVerify;
import weaver.monitor.rule.common.baseDataVerify.vo.VerifyResultVO;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.entity.ServerInfo;

/**
 * @Description: 服务代码路径和服务路径,是否存在且不为空
 */
@SuppressWarnings("all")
public class SIRealPathVerifyService extends BaseVerify implements BaseDataVerifyService {
  /**
   * 单例
   */
  private SIRealPathVerifyService() {
  }

  /**
   * Holder class delays building the single instance until getInstance is first called, and JVM
   * class initialization makes that construction happen once.
   */
  private static class SMSISymmetryServiceHolder {
    private static final SIRealPathVerifyService HOLDER = new SIRealPathVerifyService();
  }

  public static SIRealPathVerifyService getInstance() {
    return SIRealPathVerifyService.SMSISymmetryServiceHolder.HOLDER;
  }


  private static final Logger logger = Logger.getLogger(SIRealPathVerifyService.class);

  /**
   * 校验服务代码路径异常信息
   */
  private static final String VERIFY_MESSAGE = "服务代码路径（root_dir）异常";
  /**
   * The _ERROR messages are used when a check throws, as distinct from the path itself being bad;
   * such results carry no table name.
   */
  private static final String VERIFY_MESSAGE_ERROR = "服务代码路径（root_dir）检查异常，请联系管理员处理！";

  /**
   * 校验服务路径异常信息
   */
  private static final String VERIFY_MESSAGE_1 = "服务路径（server_dir）异常";
  private static final String VERIFY_MESSAGE_1_ERROR = "服务路径（server_dir）检查异常，请联系管理员处理！";

  /**
   * 校验root_dir是否为空
   */
  private static final String VERIFY_MESSAGE_2 = "服务代码路径（root_dir）为空";

  /**
   * 校验server_dir是否为空
   */
  private static final String VERIFY_MESSAGE_3 = "服务路径（server_dir）为空";

  @Override
  public List<VerifyResultVO> verify() {
    // Only failures are collected and passing results are discarded, so an empty list means every
    // remaining service passed both checks.
    List<VerifyResultVO> rs = new ArrayList<>();
    //获取监控服务
    List<ServerInfo> serverInfos = ServerInfoManager.getInstance(ActionType.OTHER).getAllServerInfos()
      .stream()
      //排除im、serverless、ecode-ide服务
      .filter(serverInfo -> (!serverInfo.getServerName().equals("weaver-im") && !"weaver-im-leveldb".equalsIgnoreCase(serverInfo.getServerName()) && !"weaver-serverless".equalsIgnoreCase(serverInfo.getServerName()) && !"ecode-ide".equalsIgnoreCase(serverInfo.getServerName())))
      .collect(Collectors.toList());
    //校验根路径
    rs.addAll(serverInfos.stream()
      .map(this::isRealROOTPath)
      .filter(verifyResultVO -> !verifyResultVO.isVerifyPassed())
      .collect(Collectors.toList()));
    //校验服务路径
    rs.addAll(serverInfos.stream()
      .map(this::isRealServerPath)
      .filter(verifyResultVO -> !verifyResultVO.isVerifyPassed())
      .collect(Collectors.toList()));
    return rs;
  }

  /**
   * Produces a pass or fail result for one server's root_dir. It tests for a blank value first,
   * then does the local or remote existence check. Any E10_MICRO case that is not explicitly
   * passed ends at the generic VERIFY_MESSAGE failure.
   */
  private VerifyResultVO isRealROOTPath(ServerInfo serverInfo) {
    try {
      if (serverInfo.getServertype().equals("E10_MICRO")) {
        // StringUtils.isEmpty is true only for null or a zero-length string, so a whitespace-only
        // path is not caught here and goes on to the file check.
        if (StringUtils.isEmpty(serverInfo.getRootdir())) {
          return VerifyResultVO.builder()
            .verifyPassed(false)
            .tableName("server_info")
            .verifyMessage(VERIFY_MESSAGE_2)
            .data(formatServerInfo(serverInfo))
            .build();
        }
        //安装服务器是否为master机器
        if (MachineInfoManager.getInstance().isMasterMonitor(serverInfo.getMachineInfo().getId())) {
          // On the master the path is resolved against this process's own file system. It passes
          // only if it exists and lists at least one entry.
          File rootFile = new File(serverInfo.getRootdir());
          if (rootFile.exists() && rootFile.listFiles().length > 0) {
            return VerifyResultVO.builder().verifyPassed(true).build();
          }
        } else {
          // Other machines are asked through their agent: the path is sent under the key "path" to
          // the listFileLengthGt0 action at the machine's IP.
          Map<String, Object> paramMap = new HashMap<>();
          paramMap.put("path", serverInfo.getRootdir());
          // The last two arguments each evaluate to 30 * 60 * 1000 = 1,800,000, which is thirty
          // minutes if read as milliseconds, so one slow agent can hold this check for that long.
          String response = HttpClient.doPostSecurity("listFileLengthGt0", "e-monitor-robot-server", serverInfo.getMachineInfo().getIp(), paramMap, 30 * 60 * 1000, 30 * 60 * 1000);

          // A non-empty reply is parsed as JSON. Status 1 with data true passes; status 1 with
          // data false falls through to the root_dir failure below.
          if (StringUtils.isNotEmpty(response)) {
            JSONObject result = JSON.parseObject(response);
            Integer status = (Integer) result.get("status");
            if (status == 1) {
              Boolean resultDatas = (Boolean) result.get("data");
              if (resultDatas) {
                return VerifyResultVO.builder().verifyPassed(true).build();
              }
            } else if (status == 0) {
              // Status 0 with exactly this "not supported" message is logged and treated as a pass
              // instead of a failure. Any other status-0 message, or any other status, falls
              // through to the failure below.
              String msg = (String) result.get("msg");
              if (msg != null && msg.equals("The Action : listFileLengthGt0 is not supported")) {
                logger.error("SIRealPathVerifyService,代理代码未更新！！");
                return VerifyResultVO.builder().verifyPassed(true).build();
              }
            }

          } else {
            // An empty reply is reported as a lost agent, naming the machine IP in the message.
            // Its data is the formatted server followed by ":" and the root path.
            return VerifyResultVO.builder()
              .verifyPassed(false)
              .tableName("server_info")
              .verifyMessage(serverInfo.getMachineInfo().getIp() + "代理失联！检查失败")
              .data(formatServerInfo(serverInfo) + ":" + serverInfo.getRootdir())
              .build();
          }

        }
        // Reached when the local directory is missing or has no entries, or when the agent's reply
        // was neither a pass nor the not-supported notice.
        return VerifyResultVO.builder()
          .verifyPassed(false)
          .tableName("server_info")
          .verifyMessage(VERIFY_MESSAGE)
          .data(formatServerInfo(serverInfo) + ":" + serverInfo.getRootdir())
          .build();
      }
    } catch (Exception e) {
      // Any exception becomes a failure, including a JSON parse error or a reply value of an
      // unexpected type failing its cast. Its data holds the formatted server only, without the
      // path.
      e.printStackTrace();
      return VerifyResultVO.builder()
        .verifyPassed(false)
        .verifyMessage(VERIFY_MESSAGE_ERROR)
        .data(formatServerInfo(serverInfo))
        .build();
    }
    // Servers whose type is not E10_MICRO reach this line and pass.
    return VerifyResultVO.builder().verifyPassed(true).build();
  }

  /**
   * Same flow as isRealROOTPath but for server_dir. An empty agent reply has no branch of its own
   * here, so it ends in the generic VERIFY_MESSAGE_1 failure rather than a lost-agent message.
   */
  private VerifyResultVO isRealServerPath(ServerInfo serverInfo) {
    try {
      if (serverInfo.getServertype().equals("E10_MICRO")) {

        if (StringUtils.isEmpty(serverInfo.getServerDir())) {
          return VerifyResultVO.builder()
            .verifyPassed(false)
            .tableName("server_info")
            .verifyMessage(VERIFY_MESSAGE_3)
            .data(formatServerInfo(serverInfo))
            .build();
        }

        if (MachineInfoManager.getInstance().isMasterMonitor(serverInfo.getMachineInfo().getId())) {
          File rootFile = new File(serverInfo.getServerDir());
          if (rootFile.exists() && rootFile.listFiles().length > 0) {
            return VerifyResultVO.builder().verifyPassed(true).build();
          }
        } else {
          Map<String, Object> paramMap = new HashMap<>();
          paramMap.put("path", serverInfo.getServerDir());
          String response = HttpClient.doPostSecurity("listFileLengthGt0", "e-monitor-robot-server", serverInfo.getMachineInfo().getIp(), paramMap, 30 * 60 * 1000, 30 * 60 * 1000);
          if (StringUtils.isNotEmpty(response)) {
            JSONObject result = JSON.parseObject(response);
            Integer status = (Integer) result.get("status");
            if (status == 1) {
              Boolean resultDatas = (Boolean) result.get("data");
              if (resultDatas) {
                return VerifyResultVO.builder().verifyPassed(true).build();
              }
            } else if (status == 0) {
              String msg = (String) result.get("msg");
              if (msg != null && msg.equals("The Action : listFileLengthGt0 is not supported")) {
                logger.error("SIRealPathVerifyService,代理代码未更新！！");
                return VerifyResultVO.builder().verifyPassed(true).build();
              }
            }
          }


        }

        // Covers a missing or empty local directory, an empty agent reply, and any agent answer
        // other than a pass or the not-supported notice.
        return VerifyResultVO.builder()
          .verifyPassed(false)
          .tableName("server_info")
          .verifyMessage(VERIFY_MESSAGE_1)
          .data(formatServerInfo(serverInfo) + ":" + serverInfo.getServerDir())
          .build();
      }
    } catch (Exception e) {
      e.printStackTrace();
      return VerifyResultVO.builder()
        .verifyPassed(false)
        .verifyMessage(VERIFY_MESSAGE_1_ERROR)
        .data(formatServerInfo(serverInfo))
        .build();
    }
    return VerifyResultVO.builder().verifyPassed(true).build();
  }
}
