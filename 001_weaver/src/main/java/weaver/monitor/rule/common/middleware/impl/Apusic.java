/*
 * Fits a second middleware type to the Middleware contract and adds license checking on top of
 * path and package lookups. License data comes from one of two sources: output of asadmin version
 * that contains the word Expire, parsed as embedded JSON, or else a license.xml whose root
 * attributes give licensee, expiration and bound IP. checkLicense runs asadmin locally against a
 * helper copy unpacked under APP_DIR, while buildLicenseInfo runs it on the remote host and, when
 * needed, copies the remote license.xml into a per-IP temp folder. Both XML reads go through
 * createSAXReader, which turns off external entities and external DTD loading. The admin port and
 * config paths come from the domain's config/domain.xml.
 */
package weaver.monitor.rule.common.middleware.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.core.PlatformConfigHelper;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.constant.InstallConstant;
import weaver.monitor.rule.common.middleware.Middleware;
import weaver.monitor.rule.common.middleware.pojo.LicenseDetail;
import weaver.monitor.rule.common.middleware.pojo.LicenseInfo;
import weaver.monitor.rule.common.ui.manage.MicroServerManager;
import weaver.monitor.rule.common.ui.util.LogUtil;
import weaver.monitor.rule.common.util.XcShellUtils;
import weaver.monitor.rule.common.util.XcUtils;
import weaver.monitor.rule.common.util.XmlUtils;
import weaver.monitor.util.PropUtil;

public class Apusic extends Middleware {
    /**
     * Public display name; no method in this class reads it.
     */
    public String midName = "金蝶V10";

    public Apusic() {
    }
    @Override
    public String getMonitorPidPath(String ip) {
        MachineInfo machineInfo = MachineInfoManager.getInstance().getMachineInfoByIp(ip);
        // The master monitor keeps its pid file under its own domain; other machines keep it under
        // the robot node of their recorded monitor dir, the only branch that uses machineInfo.
        boolean isMaster =  MachineInfoManager.getInstance().isMasterMonitor_ByIp(ip);
        String pidPath = "";
        if(isMaster){
            pidPath = PlatformConfigHelper.monitorMidPath+"/aas/domains/mydomain/config/pid";
        }else {
            pidPath = machineInfo.getMonitorDir()+"/aas/nodes/localhost-mydomain/e-monitor-robot/config/pid";
        }
        // Paths.get turns the joined string into a platform path, collapsing repeated separators
        // on Unix.
        return Paths.get(pidPath).toString();
    }

    /**
     * robot部署包名
     *
     * @return
     */
    @Override
    public String getRobotPkgName() {
        return "e-monitor-robot-apusic.zip";
    }

    /**
     * 获取robot部署的domain目录
     *
     * @return
     */
    @Override
    public String getRobotDomainPath(String monitorDir) {
        String fragment = "/aas/nodes/localhost-mydomain/e-monitor-robot";
        // Joining monitorDir with this node fragment is left to the superclass's two-argument
        // overload.
        return getRobotDomainPath(monitorDir, fragment);
    }

    /**
     * 金蝶资源的地址
     *
     * @return
     */
    @Override
    public String getLicensePath() {

        return InstallConstant.LICENSE_PATH + "apusic" + File.separator + "license.xml";
    }

    /**
     * 获取部署地址的lisence
     *
     * @param ip
     * @return
     */
    @Override
    public String getLicensePathByIp(String ip) {
        //按照ip过滤,取第一个,如果没有则默认取默认的地址
        File[] files = new File(getLicensePath()).getParentFile().listFiles(f -> f.getName().contains(ip));
        // A missing folder or zero IP matches falls back to the default license.xml; with several
        // matches the first listed wins.
        return files == null || files.length == 0 ? getLicensePath() : files[0].getAbsolutePath();
    }

    /**
     * 金蝶资源的地址
     *
     * @return
     */
    @Override
    public String getLicensePathInMiddleware(String midPath) {

        // On Unix a server at /opt/mid gives /opt/mid/aas/license.xml.
        return midPath + File.separator + "aas" + File.separator + "license.xml";
    }

    /**
     * 对授权文件进行检查
     * @param ip
     * @param path
     * @return string 不为空则为报错信息,否则为正常
     */
    @Override
    public String checkLicense(String ip, String path) {

        // Only a midLicenseCheck value of exactly 0 turns the check off; a missing setting leaves
        // it on.
        String midLicenseCheck =  PropUtil.getProperties(InstallConstant.INSTALL_CONFIG_PATH, "midLicenseCheck");
        if(StringUtils.equals(midLicenseCheck,"0"))
            return "";

        String workDir = InstallConstant.APP_DIR + "lichelp" + File.separator + "apusic" ;
        String licenseDir =  workDir + File.separator + "license";
        String licensePath = licenseDir + File.separator + "license.xml";
        String binDir = workDir + File.separator + "bin";
        String asadminPath = workDir + File.separator + "bin" + File.separator + "asadmin";
        // The helper copy is unpacked once, and later calls find bin present and reuse it.
        if (!new File(binDir).exists()){
            String ApusicAS = InstallConstant.XC_TOOLS_MIDDLEWARE + "ApusicAS.zip";
            // Without the bundled zip under XC_TOOLS_MIDDLEWARE nothing can run, so an error text
            // is returned.
            if(!new File(ApusicAS).exists()){
                return "无法获取到"+ApusicAS+",无法检测授权!";
            }
            new File(workDir).mkdirs();
            // unzip -o overwrites existing files; its exit status is not read, which is why bin is
            // checked again below.
            XcShellUtils.doLinuxShellLocal("unzip -o " + ApusicAS + " -d " + workDir, "midLicenseCheck");
        }
        //解压后再次检测工具目录
        if (!new File(binDir).exists()){
            return "工具目录创建失败,无法检测授权!";
        }
        LogUtil.writeLog("midLicenseCheck", "",  path+"文件存在状态：" + new File(path).exists());
        // The license under test replaces the helper's license.xml so that asadmin version reports
        // on it.
        XcUtils.copyFileAndRename(path,licensePath);
        String result = XcShellUtils.doLinuxShellLocal(asadminPath + " version", "midLicenseCheck");

        LicenseDetail licenseDetail;

        /*
            Apusic Module Version - AmmServer 10
            Build Id  - Apusic_FEP3_r9
            Apusic lisence_status  -  Expire
            Apusic lisence_Total_days  -  376517
            Holidays  Days(Dates) - 34560
            Apusic lisence_work_days  -  341957
            Apusic lisence_left_days  -  299
            {"licensee Status": "Expire", "license Expire Date": "2022-02-09", "license Client Name": "..."}
         */
        if (result.contains("Expire")) {
            licenseDetail = buildLicenseDetail(result);
        }else{
            licenseDetail = buildLicenseDetail(path);
        }
        return checkLicenseDetail(ip, licenseDetail);
    }

    /**
     * 解析授权文件
     * @param licence
     * @return
     */
    @Override
    public LicenseDetail buildLicenseDetail(String licence){
        LogUtil.writeLog("getMidLicenseInfo", "",  "buildLicenseDetail入参:" + licence);
        LicenseDetail licenseDetail = new LicenseDetail();
        // The argument is either command output or a file path, and the word Expire decides which
        // branch reads it.
        if (licence.contains("Expire")){
            licence = XcUtils.getJsonStrPlus(licence);
            LogUtil.writeLog("getMidLicenseInfo", "",  "getJsonStrPlus结果:" + licence);
            // The text from getJsonStrPlus is parsed only when non-blank, starting with { and
            // still containing Expire; otherwise the detail comes back with no fields set.
            if(StringUtils.isNotBlank(licence) && licence.contains("Expire") && licence.startsWith("{")) {
                try {
                    JSONObject jsonObject = JSON.parseObject(licence);
                    // A missing key makes get return null and toString throw, which the catch
                    // turns into err for both fields; blank values also become err.
                    String licenseExpireDate = jsonObject.get("license Expire Date").toString();
                    String Client = jsonObject.get("license Client Name").toString();
                    LogUtil.writeLog("getMidLicenseInfo", "",  "过期时间解析结果:" + licenseExpireDate);
                    licenseDetail.setExpiryDate(StringUtils.isBlank(licenseExpireDate)? "err" : licenseExpireDate);
                    licenseDetail.setCustomerName(StringUtils.isBlank(Client)? "err" : Client);
                }catch (Exception e){
                    licenseDetail.setExpiryDate("err");
                    licenseDetail.setCustomerName("err");
                    LogUtil.writeLog("getMidLicenseInfo", "",  licence + "授权check解析失败" + XcUtils.getExceptionString(e));
                }
            }
        }else {
            String licencePath = licence ;
            //来源于文件 使用dom4j解析
            try {
                // A blank licensee marks both fields err, while a missing expiration is recorded
                // as the literal 永久 (permanent).
                Element license = createSAXReader().read(new File(licencePath)).getRootElement();
                String Licensee = license.attributeValue("licensee");
                String expiration = license.attributeValue("expiration");
                String bindIp = license.attributeValue("ip"); //此处添加绑定ip逻辑
                // bindIp is set before the licensee test, so it is kept even when the other fields
                // become err.
                licenseDetail.setBindIp(bindIp);
                if (StringUtils.isBlank(Licensee)){
                    licenseDetail.setExpiryDate("err");
                    licenseDetail.setCustomerName("err");
                    LogUtil.writeLog("getMidLicenseInfo", "",  "授权check解析失败,未获取到客户名称");
                }else {
                    licenseDetail.setExpiryDate(StringUtils.isBlank(expiration)? "永久" : expiration);
                    licenseDetail.setCustomerName(Licensee);
                }
            }catch (Exception e){
                // Unreadable or malformed XML, or a missing file, ends here with both fields err.
                licenseDetail.setExpiryDate("err");
                licenseDetail.setCustomerName("err");
                LogUtil.writeLog("getMidLicenseInfo", "",  "授权check解析失败" + XcUtils.getExceptionString(e));
            }
        }
        return licenseDetail;
    }

    /**
     * 远程获取授权的客户名称和到期时间
     *
     * @param ip
     * @param licenseInfo
     * @param midPath
     */
    @Override
    public void buildLicenseInfo(String ip, LicenseInfo licenseInfo, String midPath) {
        String binPath = midPath+"/bin";
        String verScript = "./asadmin version";
        // Output containing Expire is parsed at once, with no file copy.
        String version = XcShellUtils.doLinuxShellRemote(ip, "cd " + binPath + ";"+verScript);
        LicenseDetail licenseDetail = null;
        if (version.contains("Expire")) {
            licenseDetail = buildLicenseDetail(version);
        }else{
            //获取远程的license文件
            String licensePath= midPath+"/aas/license.xml";
            String replaceIp = ip.replace(".", "");
            String licenseTempPath = InstallConstant.LICENSE_PATH + "temp/" + replaceIp ;
            File file = new File(licenseTempPath + "/license.xml");
            // Deleting the previous copy first means a failed download leaves no file, which
            // parses to err rather than to old data.
            file.delete();
            XcShellUtils.getFileFromRemote(ip, licensePath, licenseTempPath);
            licenseDetail = buildLicenseDetail(file.getAbsolutePath());
        }
        licenseInfo.setExpiryDate(licenseDetail.getExpiryDate());
        licenseInfo.setCustomerName(licenseDetail.getCustomerName());
    }

    @Override
    public String getDomainConfPath(String domainPath) {
        return new File(domainPath + File.separator + "config" + File.separator + "domain.xml").getAbsolutePath();
    }

    @Override
    public String getJvmConfPath(String domainPath) {
        // JVM settings for this type are kept in the same domain.xml as the domain config.
        return domainPath + File.separator + "config" + File.separator + "domain.xml";
    }

    @Override
    public String getDomainConfPathByServerName(String serverName) {
        List<Map<String, Object>> serverInfo = MicroServerManager.getInstance().queryByServerName(serverName);
        if (serverInfo.size() == 0) {
            return "";
        } else {
            return getDomainConfPath(serverInfo.get(0).get("install_path") + "");
        }
    }

    @Override
    public int getAdminPort(String serverPath) {
        String configFilePath = serverPath+ File.separator + "config/domain.xml";

        //		<network-listener name="admin-listener" port="28086" address="127.0.0.1" backlog="4096"
        //		                  max-session-size="6000" blocking-enabled="true" write-threadpool="__amm-writer-pool"
        //		                  read-threadpool="__amm-reader-pool" acceptor-threadpool="__amm-acceptor-pool" secure="false">
        Element rootElement = null;
        try {
            rootElement = createSAXReader().read(configFilePath).getRootElement();

            // The port comes from the admin-listener network-listener inside the config named
            // server-config, e.g. port="28086" gives 28086.
            Element config = XmlUtils.getElement(rootElement, "config", "name", "server-config");

            Element network = XmlUtils.getElement(config, "network-listener", "name", "admin-listener");

            // A missing port attribute makes parseInt throw NumberFormatException, which the catch
            // turns into -1.
            int port = Integer.parseInt(network.attributeValue("port"));

            return port;
        } catch (Exception e) {
            e.printStackTrace();

            // -1 signals that no admin port could be read.
            return -1;
        }
    }

    /**
     * With external general and parameter entities and external DTD loading off, parsing does not
     * fetch files or URLs named in a document; setFeature throws SAXException if a feature is
     * unsupported.
     */
    private static SAXReader createSAXReader() throws SAXException {
        SAXReader reader = new SAXReader();
        reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
        reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        return reader;
    }

    @Override
    public String getDomainDirFragment() {
        // Relative fragment with a trailing separator, for appending a node or domain name.
        return "aas/nodes/localhost-mydomain/";
    }

    /**
     * 用于新机器安装中间件准备
     *
     * @return
     */
    @Override
    public String getMiddlewarePkgName() {
        String openContainerInstall =  PropUtil.getProperties(InstallConstant.INSTALL_CONFIG_PATH,
                "openContainerInstall");

        // Only a value of 1, in any case, selects the container tarball; null or any other value
        // gives the zip.
        if(openContainerInstall!=null&&openContainerInstall.equalsIgnoreCase("1")){
            return "AAMS-V10.tar.gz";
        }
        return "ApusicAS.zip";
    }

    @Override
    public boolean prepareInstallPacket(){
        // Overrides only to delegate, so behaviour is the superclass's.
        return super.prepareInstallPacket();
    }
    /**
     * 监控服务器的监控目录
     *
     * @return
     */
    @Override
    public String getMonitorLogPath() {
        // Uses forward slashes, so it assumes a Unix-style path on the monitoring server.
        return PlatformConfigHelper.monitorMidPath + "/aas/domains/mydomain/logs";
    }

    /**
     * 获取远程服务器的robot的log地址
     *
     * @param machineId
     * @return
     */
    @Override
    public String getRobotLogPath(String machineId) {
        MachineInfo machineInfo = MachineInfoManager.getInstance().getMachineInfoById(machineId);
        String monitorDir = machineInfo.getMonitorDir();
        // The remote monitor dir recorded for machineId roots the robot log path under its node
        // directory.
        return monitorDir + "/aas/nodes/localhost-mydomain/e-monitor-robot/logs";
    }

}
