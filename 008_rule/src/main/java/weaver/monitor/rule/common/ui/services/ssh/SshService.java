/*
 * Changes the SSH port and password recorded for a server that the operations platform already
 * knows. It checks that all three inputs are non-blank, looks up the stored user for the IP, and
 * proves the new port and password with a live login. Only then does it build a hosts entry, back
 * up connection_hosts and write the entry. Each failed step returns a "-2" fail response and
 * stops. A final remote `date` output is echoed in the success message.
 */
package weaver.monitor.rule.common.ui.services.ssh;

import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import weaver.monitor.model.HttpResponse;
import weaver.monitor.rule.common.cluster.CreateServerService;
import weaver.monitor.rule.common.entity.ConnResult;
import weaver.monitor.rule.common.util.XcShellUtils;
import weaver.monitor.util.ResponseUtil;

public class SshService {

    public HttpResponse updateSshInfo(String ip, String port, String passwd) {
        if (StringUtils.isBlank(ip)) {
            return ResponseUtil.fail("-2", "ip不能为空");
        }

        if (StringUtils.isBlank(port)) {
            return ResponseUtil.fail("-2", "端口不能为空");
        }

        if (StringUtils.isBlank(passwd)) {
            return ResponseUtil.fail("-2", "密码不能为空");
        }

        HashMap<String, String> serverInfo = XcShellUtils.getServerInfo(ip, false);
        String user = serverInfo.get("user");
        // A blank user means the IP has no stored entry, so there is no account to test the new
        // credentials with.
        if (StringUtils.isBlank(user)) {

            return ResponseUtil.fail("-2", "当前ip【" + ip + "】不存在于运维平台，请检查");

        }
        Integer oldPort = Integer.valueOf(serverInfo.get("port"));
        String old_passwd = serverInfo.get("pass");
        Integer new_port;
        try {
            new_port = Integer.valueOf(port);
        } catch (NumberFormatException e) {
            return ResponseUtil.fail("-2", "端口格式不正确");
        }


        // The login uses the new port and password before anything is written, so wrong
        // credentials never reach connection_hosts.
        ConnResult connResult = XcShellUtils.loginAccount(ip, user, new_port, passwd);
        if (!connResult.isSuccess()) {
            return ResponseUtil.fail("-2", "当前ip【" + ip + "】连接失败，报错信息【" + connResult.getErrmsg() + "】，请检查信息是否填写正确");

        }


        CreateServerService createServerService = new CreateServerService();

        // The port is passed as the original string; the parse above only checks that it is a
        // valid integer.
        List<String> hostsTxtList = createServerService.buildHostsTxt(ip, port, user, passwd);


        //如果备份失败，则不往下走
        if (createServerService.backup()) {
            return ResponseUtil.fail("-2", "备份connection_hosts失败，请检查");

        }

        //如果更改服务器失败，也不往下走
        if (createServerService.opServer(ip, hostsTxtList, false)) {
            return ResponseUtil.fail("-2", "服务器信息写入connection_hosts失败，请检查");
        }
        String date = XcShellUtils.doLinuxShellRemote(ip, "date");


        return HttpResponse.createInstance("修改密码成功,date命令测试结果【" + date + "】");
    }
}
