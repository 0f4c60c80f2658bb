package weaver.monitor.rule.common.middleware.fix;

import com.alibaba.fastjson.JSON;

import weaver.monitor.rule.common.middleware.MiddlewareContext;
import weaver.monitor.rule.common.ui.util.LogUtil;

/**
 * Quick fixes of the middleware (xc) deployment, called through the outside API with a type and
 * up to four arguments. Each type runs one operation of the middleware in use and answers its
 * result as text.
 */
public class XcQuickService {

    public String routing(String type, String arg01, String arg02, String arg03, String arg04) {
        LogUtil.writeLog("dockerInstall", "", "xcquick " + type + " " + arg01 + " " + arg02);
        if (type == null) {
            throw new IllegalArgumentException("未传入快捷修复类型");
        }
        switch (type) {
            // 重新下发服务文件 arg01: ip
            case "sendServiceFile":
                return String.valueOf(MiddlewareContext.sendServiceFile(arg01));
            // 检查授权 arg01: ip, arg02: 授权文件路径；空串为授权可用
            case "checkLicense":
                return MiddlewareContext.checkLicense(arg01, arg02);
            // 重启代理 arg01: ip
            case "restartRobot":
                return String.valueOf(MiddlewareContext.restartRobot(arg01));
            // 启动代理 arg01: ip, arg02: 代理目录
            case "startRobot":
                return JSON.toJSONString(MiddlewareContext.startRobot(arg01, arg02));
            // 重新准备安装包
            case "prepareInstallPacket":
                return String.valueOf(MiddlewareContext.prepareInstallPacket());
            // 重启运维平台
            case "restartEmonitor":
                MiddlewareContext.restartEmonitor();
                return "true";
            default:
                throw new IllegalArgumentException("不支持的快捷修复类型:" + type);
        }
    }
}
