/*
 * Serves the monitor-agent management page by dispatching on the `operation` name. Most branches
 * convert the request map into a request object through a fastjson round-trip, call
 * `MonitorAgentService`, `CreateServerService` or `XcShellUtils`, and wrap the outcome with
 * `HttpResponse.createInstance`. The paged agent list is also filtered by the caller's Spring
 * Security permissions: matching menu rows from `MonitorMenuMapper` are attached to every agent
 * row so the UI knows which actions to offer. Shared static state lives in
 * `MonitorAgentService.cpShell`, which every request makes sure exists before dispatching. Unknown
 * operations return `null`.
 */
package weaver.monitor.rule.common.ui.control;

import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.util.CollectionUtils;

import weaver.monitor.bean.MonitorInfo;
import weaver.monitor.bean.PageInfo;
import weaver.monitor.bean.PermissionDTO;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.model.HttpResponse;
import weaver.monitor.rule.common.cluster.CreateServerService;
import weaver.monitor.rule.common.cluster.MonitorAgentService;
import weaver.monitor.rule.common.entity.MonitorMenu;
import weaver.monitor.rule.common.mapper.MonitorMenuMapper;
import weaver.monitor.rule.common.request.BatchAgentDTO;
import weaver.monitor.rule.common.request.BatchAgentReq;
import weaver.monitor.rule.common.request.BatchUpdateReq;
import weaver.monitor.rule.common.request.DeleteAgentMachineIp;
import weaver.monitor.rule.common.request.MonitorConfigOptionsDTO;
import weaver.monitor.rule.common.request.UpdateConnectionReq;
import weaver.monitor.rule.common.ui.BaseControl;
import weaver.monitor.rule.common.util.XcShellUtils;
import weaver.monitor.springSecrity.LoginUser;
import weaver.monitor.util.SpringContextUtil;

/**
 * @description 监控代理控制器
 */
public class MonitorAgentControl extends BaseControl {

    /**
     * One service instance per controller, reused by every operation below.
     */
    private MonitorAgentService server = new MonitorAgentService();
    /**
     * Fetched from the Spring context when the controller is constructed, so the context must
     * already hold a bean named `monitorMenuMapper`.
     */
    private MonitorMenuMapper monitorMenuMapper = SpringContextUtil.getBean("monitorMenuMapper", MonitorMenuMapper.class);


    @Override
    @SuppressWarnings("unchecked")
    public Object doPost(String operation, HttpServletRequest request, HttpServletResponse response, Map<String, Object> map) {
        // Creates the static `cpShell` map on first use, so service code can rely on it being
        // non-null whatever operation arrives first.
        if (MonitorAgentService.cpShell == null) MonitorAgentService.cpShell = new HashMap<>();

        if ("getMonitorAgentPage.json".equals(operation)) {
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            String monitorstatus = null;
            // `monitorStatus` is optional; any non-null value is turned into a string and `null`
            // means no status filter is passed.
            if (map.get("monitorStatus") != null) {
                monitorstatus = map.get("monitorStatus") + "";
            }
            String targetPage = (String) map.get("targetPage");
            // Paging values are cast straight to `Integer`; a value of any other JSON type throws
            // `ClassCastException` here.
            Integer size = (Integer) map.get("pageSize");
            Integer page = (Integer) map.get("currentPage");
            PageInfo<MonitorInfo> pageMS = server.getPageMSForNewContainerDeploy(monitorstatus, page, size);
            // The status check runs on the page's own content list, which is the same list that
            // receives permissions below.
            server.checkAgentStatusForMonitor(pageMS.getContent(), targetPage);
            List<MonitorInfo> content = pageMS.getContent();
            //数据鉴权
            //获取当前用户身份
            Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
            //获取用户信息，用于查询用户对应机器权限
            LoginUser loginUser = (LoginUser) authentication.getPrincipal();
            List<String> principal = loginUser.getPermissions();
                //获取权限
                List<String> proxyPermissions = principal.stream().filter((x) -> x.contains("system:proxyManage")).collect(Collectors.toList());
                if (proxyPermissions.isEmpty()) {
                    return HttpResponse.createInstance(pageMS);
                }
                //将该用户身份下拥有的权限给到sql中
                //查询拥有权限对应的操作集合
                QueryWrapper<MonitorMenu> query = new QueryWrapper<>();
                // Finds the menu rows whose `perms` value equals one of the user's matching
                // permissions; if none match, the page again goes back without permissions.
                query.in("perms",proxyPermissions);
                List<MonitorMenu> menu = monitorMenuMapper.selectList(query);
                if (CollectionUtils.isEmpty(menu)){
                    return HttpResponse.createInstance(pageMS);
                }else{
                    for (MonitorInfo monitorInfo : content) {
                        // Each agent row gets its own list, but every list has the same entries
                        // because the menus do not depend on the row.
                        List<PermissionDTO> result = new ArrayList<>();
                        for (MonitorMenu monitorMenu : menu) {
                            // The short permission is the last colon-separated part of `perms`;
                            // for example "system:proxyManage:start" gives "start", and a value
                            // without a colon is kept whole.
                            result.add(PermissionDTO.builder().permissionName(monitorMenu.getMenuName()).permission(monitorMenu.getPerms().split(":")[monitorMenu.getPerms().split(":").length-1]).build());
                        }
                        monitorInfo.setPermissions(result);
                    }
                }


            return HttpResponse.createInstance(pageMS);
        } else if ("getMonitorAgentList.json".equals(operation)) {
            List<Map<String, Object>> agents = server.getAllMS();
            for (Map<String, Object> map1 : agents) {
                // Every agent is sent back with a placeholder status; the real status comes from a
                // separate `checkAgentStatus.json` call.
                map1.put("agentStatus", "正在检查,请稍等...");
            }
            return HttpResponse.createInstance(agents);
        } else if ("checkAgentStatus.json".equals(operation)) {
            return HttpResponse.createInstance(server.checkAgentStatus());
        } else if ("updateMonitorAgent.json".equals(operation)) {
            // A boolean outcome is mapped to "1" on success or `failed("0")`.
            return server.updateData(map) ? HttpResponse.createInstance("1") : failed("0");

        } else if ("register.json".equals(operation)) {
            return finished(server.register(map), map.get("ip"));
        } else if ("unregister.json".equals(operation)) {
            Map<String, Object> rq = new HashMap<>();
            // The IP is used both to find the machine id for logout and to find the agent
            // directory that holds `stop.sh`.
            String ip = map.get("ip") + "";
            rq.put("machineId", MachineInfoManager.getInstance().getMachineIdByIp(ip));
            String monitorDir = MachineInfoManager.getInstance().getMonitorDir(ip);
            String chmodCommond = "bash " + monitorDir + "/stop.sh";
            new CreateServerService();
            // The remote stop script runs before the logout request, so the agent is told to stop
            // before its registration is removed.
            CreateServerService.remoteExeShell(map.get("ip") + "", chmodCommond, "stopAgent");
            // The logout result is sent back as its string form.
            return HttpResponse.createInstance(new CreateServerService().rcLogoutServer(rq) + "");
        } else if ("batchUnregister.json".equals(operation)) {
            List<Map<String, Object>> data = (List<Map<String, Object>>) map.get("data");
            return HttpResponse.createInstance(server.batchUnregister(data));
        } else if ("startAgent.json".equals(operation)) {
            return HttpResponse.createInstance(server.startAgent(map.get("ip") + ""));
        } else if ("batchStartAgent.json".equals(operation)) {
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // The raw map is serialized and parsed again so fastjson can bind its fields onto
            // `BatchAgentReq`; the batch stop and restart branches do the same.
            BatchAgentReq batchStartReq = JSONObject.parseObject(JSONObject.toJSONString(map), BatchAgentReq.class);
            return HttpResponse.createInstance(server.batchStartAgent(batchStartReq));
        } else if ("batchStopAgent.json".equals(operation)) {
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            BatchAgentReq batchStartReq = JSONObject.parseObject(JSONObject.toJSONString(map), BatchAgentReq.class);
            return HttpResponse.createInstance(server.batchStopAgent(batchStartReq));
        } else if ("batchReStartAgent.json".equals(operation)) {
            BatchAgentReq batchStartReq = JSONObject.parseObject(JSONObject.toJSONString(map), BatchAgentReq.class);
            return HttpResponse.createInstance(server.batchReStartAgent(batchStartReq));
        } else if ("stopAgent.json".equals(operation)) {
            String ip = map.get("ip") + "";
            return HttpResponse.createInstance(server.stopAgent(ip));
        } else if ("checkAgentStartStatus.json".equals(operation)) {
            String ip = map.get("ip") + "";
            return HttpResponse.createInstance(server.checkAgentStartStatus(ip));
        } else if ("updateAlias.json".equals(operation)) {
            return server.updateAliasByIp(map) ? HttpResponse.createInstance("1") : failed("0");
        } else if ("findAgentZip.json".equals(operation)) {
            return HttpResponse.createInstance(server.findAgentZip());
        } else if ("updateAgent.json".equals(operation)) {
            // Single update delegates to `updateAgent` with the fixed argument "1/1:".
            return HttpResponse.createInstance(server.updateAgent(map, "1/1:"));
        } else if ("batchUpdateAgent.json".equals(operation)) {
            BatchUpdateReq batchUpdateReq = JSONObject.parseObject(JSONObject.toJSONString(map), BatchUpdateReq.class);
            List<BatchAgentDTO> batchAgentDTOS = new ArrayList<>();
            // A `null` ipList throws `NullPointerException` in this loop.
            for (String ip : batchUpdateReq.getIpList()) {
                batchAgentDTOS.add(BatchAgentDTO.builder().ip(ip).build());
            }
            // The IP list is rebuilt from the DTOs in the same order, so the service gets the same
            // addresses it was sent.
            batchUpdateReq.setIpList(batchAgentDTOS.stream().map(BatchAgentDTO::getIp).collect(Collectors.toList()));
            server.batchUpdateAgent(batchUpdateReq);
            // The batch update's own return value is not used; the reply is always the fixed text
            // "已更新".
            return HttpResponse.createInstance("已更新");
        } else if ("getVersionDataByIp.json".equals(operation)) {
            return HttpResponse.createInstance(server.getVersionDataByIp((String) map.get("ip")));
        } else if ("getVersionData.json".equals(operation)) {
            return HttpResponse.createInstance(server.getVersionData());
        } else if ("getConnectionHosts.json".equals(operation)) {
            UpdateConnectionReq updateConnectionReq = JSONObject.parseObject(JSONObject.toJSONString(map), UpdateConnectionReq.class);
            // Only the `ip` field of the bound request is used to look up connection details.
            return HttpResponse.createInstance(XcShellUtils.getServerInfo(updateConnectionReq.getIp()));
        } else if ("getConnectionHostsForInstall.json".equals(operation)) {
            return HttpResponse.createInstance(XcShellUtils.getServerInfoList());
        } else if ("updateConnectionHosts.json".equals(operation)) {
            UpdateConnectionReq updateConnectionReq = JSONObject.parseObject(JSONObject.toJSONString(map), UpdateConnectionReq.class);
            // The update branch passes the whole bound request to `XcShellUtils`, unlike the
            // lookup above.
            return HttpResponse.createInstance(XcShellUtils.updateConnectionHost(updateConnectionReq));
        } else if ("deleteAgentMachineIp.json".equals(operation)) {
            DeleteAgentMachineIp deleteAgentMachineIp = JSONObject.parseObject(JSONObject.toJSONString(map), DeleteAgentMachineIp.class);

            return HttpResponse.createInstance(server.deleteAgentMachineIp(deleteAgentMachineIp));
        } else if ("getMonitorConfigOptions.json".equals(operation)) {
            MonitorConfigOptionsDTO monitorConfigOptionsDTO = JSONObject.parseObject(JSONObject.toJSONString(map), MonitorConfigOptionsDTO.class);
            //可重复的配置类使用返回用到的cookie
            String ssoToken = request.getHeader("token");
            monitorConfigOptionsDTO.setCookieValue(ssoToken);
            return HttpResponse.createInstance(server.getMonitorConfigOptions(monitorConfigOptionsDTO));
        } else if ("updateMonitorConfigOptions.json".equals(operation)) {
            MonitorConfigOptionsDTO monitorConfigOptionsDTO = JSONObject.parseObject(JSONObject.toJSONString(map), MonitorConfigOptionsDTO.class);
            //可重复的配置类使用返回用到的cookie
            String ssoToken = request.getHeader("token");
            monitorConfigOptionsDTO.setCookieValue(ssoToken);
            return HttpResponse.createInstance(server.updateMonitorConfigOptions(monitorConfigOptionsDTO));
        } else if ("addMonitorConfigOptions.json".equals(operation)) {
            MonitorConfigOptionsDTO monitorConfigOptionsDTO = JSONObject.parseObject(JSONObject.toJSONString(map), MonitorConfigOptionsDTO.class);
            // Unlike the get, update and delete branches, add does not copy the `token` header
            // into the DTO.
            return HttpResponse.createInstance(server.addMonitorConfigOptions(monitorConfigOptionsDTO));
        } else if ("deleteMonitorConfigOptions.json".equals(operation)) {
            MonitorConfigOptionsDTO monitorConfigOptionsDTO = JSONObject.parseObject(JSONObject.toJSONString(map), MonitorConfigOptionsDTO.class);
            //可重复的配置类使用返回用到的cookie
            String ssoToken = request.getHeader("token");
            monitorConfigOptionsDTO.setCookieValue(ssoToken);
            return HttpResponse.createInstance(server.deleteMonitorConfigOptions(monitorConfigOptionsDTO));
        }
        // Reached only when no branch matched the operation name.
        return null;
    }
}
