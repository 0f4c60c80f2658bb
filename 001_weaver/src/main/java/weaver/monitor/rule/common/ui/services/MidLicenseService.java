package weaver.monitor.rule.common.ui.services;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;

import weaver.monitor.core.PlatformConfigHelper;
import weaver.monitor.bean.MachineInfo;
import weaver.monitor.log.Logger;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.model.HttpResponse;
import weaver.monitor.rule.common.middleware.Middleware;
import weaver.monitor.rule.common.middleware.MiddlewareContext;
import weaver.monitor.rule.common.middleware.pojo.LicenseInfo;
import weaver.monitor.rule.common.ui.manage.MicroServerManager;
import weaver.monitor.rule.common.util.FileUtil;
import weaver.monitor.rule.common.util.XcShellUtils;
import weaver.monitor.util.ResponseUtil;

/**
 * The licences of the application servers (middleware) the platform and its robots run in, as
 * read from their licence files by the middleware classes. Tomcat needs none.
 */
public class MidLicenseService {
    private static final Logger logger = Logger.getLogger(MidLicenseService.class);

    /**
     * Whether the middleware of the machine of ip holds a licence that is not expired. A licence
     * that cannot be read counts as not valid.
     */
    public boolean checkLicenseInfo(String ip) {
        if (PlatformConfigHelper.isTomcat()) {
            return true;
        }
        Middleware middleware = MiddlewareContext.getMiddlewarebymidtype(PlatformConfigHelper.midTypeEnum);
        if (middleware == null) {
            return false;
        }
        LicenseInfo info = MiddlewareContext.getMidLicenseInfo(ip);
        String reason = middleware.checkLicenseExpiryDate(info == null ? null : info.getExpiryDate());
        if (!reason.isEmpty()) {
            logger.info("middleware licence of " + ip + ": " + reason);
        }
        return reason.isEmpty();
    }

    /** The middleware licences of the enabled machines. */
    public List<LicenseInfo> getAllLicenseInfo() {
        List<LicenseInfo> all = new ArrayList<>();
        if (PlatformConfigHelper.isTomcat()) {
            return all;
        }
        for (MachineInfo machine : MachineInfoManager.getInstance().getEnableMachineInfo()) {
            try {
                all.addAll(MiddlewareContext.getMidLicenseInfoList(machine.getIp()));
            } catch (Exception e) {
                logger.error("middleware licence of " + machine.getIp(), e);
                all.add(LicenseInfo.builder().ip(machine.getIp()).expiryDate("err").build());
            }
        }
        return all;
    }

    /** Same, filtered by ip (body key ip, optional). */
    public HttpResponse<List<LicenseInfo>> getLicenseInfoList(Map<String, Object> params) {
        String ip = params == null ? null : (String) params.get("ip");
        List<LicenseInfo> all = getAllLicenseInfo();
        if (StringUtils.isNotBlank(ip)) {
            all.removeIf(info -> !ip.equals(info.getIp()));
        }
        return HttpResponse.createInstance(all);
    }
    /**
     * Copies the local licence file to remote (a file path) on the machine ip; on the platform's
     * own machine a remote path that is the local file itself needs no copy.
     */
    private static boolean send(String ip, String local, String remote) {
        java.io.File remoteFile = new java.io.File(remote);
        if (MachineInfoManager.getInstance().isMasterMonitor_ByIp(ip)
                && java.nio.file.Paths.get(local).toAbsolutePath().normalize().equals(remoteFile.toPath().toAbsolutePath().normalize())) {
            return true;
        }
        String localName = new java.io.File(local).getName();
        if (!XcShellUtils.sendFileRemoteWithResult(ip, local, remoteFile.getParent(), "pushMidLicense").isSuccess()) {
            return false;
        }
        return remoteFile.getName().equals(localName) || XcShellUtils.doLinuxShellRemote2(ip,
                "mv -f '" + remoteFile.getParent() + "/" + localName + "' '" + remote + "'").isSuccess();
    }

    /** Sends the platform's middleware licence file to the licence path of the middleware on ip. */
    public HttpResponse<Boolean> pushMidLicense(String ip) {
        String local = MiddlewareContext.getLicensePath();
        String remote = MiddlewareContext.getLicensePathByIp(ip);
        if (StringUtils.isBlank(local) || !new java.io.File(local).isFile() || StringUtils.isBlank(remote)) {
            return HttpResponse.createInstance(false);
        }
        return HttpResponse.createInstance(send(ip, local, remote));
    }

    /**
     * Sends the services' middleware licence to the middleware of each micro service placed by
     * the task (only those on ip when it is given). False when one could not be sent.
     */
    public boolean pushMicroLicense(String taskId, String ip) {
        String local = MiddlewareContext.getLicensePath();
        if (StringUtils.isBlank(local) || !new java.io.File(local).isFile()) {
            logger.info("no middleware licence file at " + local);
            return false;
        }
        boolean all = true;
        for (Map<String, Object> placement : MicroServerManager.getInstance().queryAllByTaskIdAndType(taskId, "E10_MICRO")) {
            String host = (String) placement.get("ip");
            String installPath = (String) placement.get("install_path");
            if (StringUtils.isBlank(host) || StringUtils.isBlank(installPath) || (StringUtils.isNotBlank(ip) && !ip.equals(host))) {
                continue;
            }
            all &= send(host, local, MiddlewareContext.getLicensePathInMiddleware(installPath));
        }
        return all;
    }

    /**
     * Saves the middleware licence file the customer uploaded as the platform's middleware licence
     * (the one pushMidLicense sends). It is kept only when the middleware accepts it (not expired);
     * else the previous file is put back and the reason is the answer.
     */
    public HttpResponse<?> uploadLiceseFile(HttpServletRequest request, Map<String, Object> params) {
        String target = MiddlewareContext.getLicensePath();
        Middleware middleware = MiddlewareContext.getMiddlewarebymidtype(PlatformConfigHelper.ServicesMidTypeEnum);
        if ( middleware == null || StringUtils.isBlank(target)) {
            return ResponseUtil.failMessage("当前中间件无需license");
        }
        java.io.File staging = new java.io.File(new java.io.File(target).getParentFile(), ".upload");
        FileUtil.createDirs(staging.getPath());
        java.io.File[] old = staging.listFiles(java.io.File::isFile);
        if (old != null) {
            for (java.io.File f : old) {
                f.delete();
            }
        }
        java.io.File[] uploaded = FileUtil.uploadFile(request, staging.getPath()) ? staging.listFiles(java.io.File::isFile) : null;
        if (uploaded == null || uploaded.length != 1) {
            return ResponseUtil.failMessage("请上传一个license文件");
        }
        java.io.File current = new java.io.File(target);
        java.io.File bak = new java.io.File(target + "_bak");
        if (current.exists()) {
            bak.delete();
            current.renameTo(bak);
        }
        if (!uploaded[0].renameTo(current)) {
            bak.renameTo(current);
            return ResponseUtil.failMessage("保存license文件失败");
        }
        String reason = middleware.checkLicense(target);
        if (!reason.isEmpty()) {
            current.delete();
            bak.renameTo(current);
            return ResponseUtil.failMessage(reason);
        }
        return HttpResponse.createInstance(true);
    }
}
