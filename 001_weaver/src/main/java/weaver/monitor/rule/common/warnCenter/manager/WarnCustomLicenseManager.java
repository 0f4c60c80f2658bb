/*
 * Supplies the customer license record, caches it in a database table and refreshes it when it is
 * stale. getWarnCustomLicense returns the single enabled record while it has a customer id, a
 * company name and an unexpired date. Otherwise it reads the customer id from the OA database
 * reached through the security service, reads license details from LicenseService, validates them,
 * and inserts or updates the stored record. Failures are raised as BaseException, with code 21001
 * for the customer id and 21002 for the license.
 */
package weaver.monitor.rule.common.warnCenter.manager;

import cn.hutool.core.date.DateTime;
import cn.hutool.core.date.DateUtil;

import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.conditions.update.LambdaUpdateWrapper;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

import weaver.monitor.common.ActionType;
import weaver.monitor.common.SystemSetting;
import weaver.monitor.log.Logger;
import weaver.monitor.log.LoggerType;
import weaver.monitor.log.LoggerUtil;
import weaver.monitor.model.BaseException;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.entity.warn.WarnCustomLicense;
import weaver.monitor.rule.common.license.LicenseUtil;
import weaver.monitor.rule.common.mapper.WarnCustomLicenseMapper;
import weaver.monitor.rule.common.ui.manage.MicroServerManager;
import weaver.monitor.rule.common.ui.services.LicenseService;
import weaver.monitor.rule.common.upgrade.util.UpDBUtils;
import weaver.monitor.util.SpringContextUtil;

public class WarnCustomLicenseManager {
    private static Logger logger = LoggerUtil.createNewTypeLog(LoggerType.WARN_LOGGER);

    /**
     * Fetched from the Spring context when the singleton is built, so the context must be ready
     * before the first getInstance call.
     */
    private WarnCustomLicenseMapper warnCustomLicenseMapper = SpringContextUtil.getBean(WarnCustomLicenseMapper.class);
    private static LicenseService service = new LicenseService();

    private WarnCustomLicenseManager(){

    }

    /**
     * Holder idiom: the instance is created on first access to HOLDER, and class initialisation
     * makes that happen once across threads.
     */
    private static class WarnCustomLicenseManagerHolder{
        private static final WarnCustomLicenseManager HOLDER = new WarnCustomLicenseManager();
    }

    public static WarnCustomLicenseManager getInstance() {
        return WarnCustomLicenseManagerHolder.HOLDER;
    }

    public WarnCustomLicense getWarnCustomLicense(){
        // selectOne expects at most one row with enable 1; rows replaced after a customer id
        // change are set to 0 so they drop out of this query.
        WarnCustomLicense warnCustomLicense = warnCustomLicenseMapper.selectOne(new LambdaQueryWrapper<WarnCustomLicense>()
                .eq(WarnCustomLicense::getEnable, 1));
        if(warnCustomLicense != null && warnCustomLicense.getCrmId() != null && warnCustomLicense.getCompanyName() != null){
            //已保存的license未过期则直接使用，否则重新获取
            if(warnCustomLicense.getExpireDate() == null || !isLicenseExpire(warnCustomLicense.getExpireDate())){
                return warnCustomLicense;
            }
        }
        String crmid = null;
        try{
            UpDBUtils dbUtils = new UpDBUtils();
            // If ec_version has several rows, the loop keeps the last CRMID. A failure to find the
            // security server also lands in this catch and becomes 21001.
            dbUtils.executeQuery(getSecurityServer().getId(),"select * from ec_version");
            while(dbUtils.next()){
                crmid = dbUtils.getString("CRMID");
            }
        }catch (Exception e){
            logger.error("无法连接OA数据库获取客户id", e);
            throw new BaseException("21001", "无法连接OA数据库获取客户id，请检查");
        }
        if(crmid == null){
            throw new BaseException("21001", "无法连接OA数据库获取客户id，请检查");
        }
        // The company name, expiry date and license code all come from this one message; a blank
        // company name means no license has been submitted.
        JSONObject msgObj = service.getLicenseInfoMsg();
        String crmname = msgObj.getString("companyName");
        String expireDate = msgObj.getString("expireDate");
        String licenseCode = msgObj.getString("licenseCode");
        if(StringUtils.isBlank(crmname)){
            throw new BaseException("21002","暂无权限，请提交license");
        }else{
            //超过过期时间就不让执行任务
            if("1".equals(SystemSetting.getProperty("warn.push.check.expire", "1"))){
                if(isLicenseExpire(expireDate)){
                    throw new BaseException("21002","授权已过期，请提交license");
                }
            }
        }
        // The fresh record is returned whether or not it is written; when the stored record has a
        // null customer id, nothing is inserted or updated.
        WarnCustomLicense real = WarnCustomLicense.builder()
                .crmId(crmid)
                .companyName(crmname)
                .licenseCode(licenseCode)
                .expireDate(expireDate)
                .enable(1)
                .build();
        if(warnCustomLicense == null){
            //插入
            warnCustomLicenseMapper.insert(real);
        }else{
            if(warnCustomLicense.getCrmId() != null){
                // For the same customer, the name, expiry and code are refreshed in place on the
                // enabled row.
                if(warnCustomLicense.getCrmId().equals(crmid)){
                    warnCustomLicenseMapper.update(real,new LambdaUpdateWrapper<WarnCustomLicense>()
                            .set(WarnCustomLicense::getCompanyName, crmname)
                            .set(WarnCustomLicense::getExpireDate,expireDate)
                            .set(WarnCustomLicense::getLicenseCode, licenseCode)
                            .eq(WarnCustomLicense::getEnable, 1)
                            .eq(WarnCustomLicense::getCrmId, crmid));
                }else{
                    //客户id发生变换，之前置为不可用，并插入新记录
                    warnCustomLicenseMapper.update(new WarnCustomLicense(),new LambdaUpdateWrapper<WarnCustomLicense>()
                            .set(WarnCustomLicense::getEnable, 0)
                            .eq(WarnCustomLicense::getCrmId, warnCustomLicense.getCrmId()));
                    //插入新纪录
                    warnCustomLicenseMapper.insert(real);
                }
            }
        }
        return real;
    }
    /**
     * Resolves the deployed name of the security framework service and returns the first server
     * registered under it. Any failure, including an empty list, becomes a RuntimeException naming
     * the service as resolved by LicenseUtil.
     */
    private ServerInfo getSecurityServer(){
        ServerInfo serverInfo = null;
        String real_security_name = null;
        try {
            real_security_name = MicroServerManager.getInstance().getFinalServiceName("weaver-security-framework-service");
            logger.info("real_security_name--->:" + real_security_name);
            List<ServerInfo> securityInfoList = ServerInfoManager.getInstance(ActionType.UPGRADE).getServerInfosByServerName(real_security_name);
            logger.info("securityInfoList:" + securityInfoList);
            serverInfo = securityInfoList.get(0);
        } catch (Exception e) {
            //通杀兼容
            real_security_name = LicenseUtil.getFinalSecurityServiceName("weaver-security-framework-service");
            logger.info("MicroServerManager.getInstance().getFinalServiceName(InstallConstant.LICENSE_SERVER):"+ MicroServerManager.getInstance().getFinalServiceName("weaver-security-framework-service"));
            throw new RuntimeException("未获取到安全服务信息，请检查安全服务" + real_security_name + "状态是否正常");
        }
        return serverInfo;
    }

    /**
     * Parses yyyy-MM-dd to the start of that day and reports the license expired once the current
     * time is later, so it already counts as expired during its last listed day. Input that cannot
     * be parsed counts as not expired.
     */
    private boolean isLicenseExpire(String expireDate) {
        try {
            DateTime expire = DateUtil.parse(expireDate, "yyyy-MM-dd");
            return DateUtil.compare(expire, DateUtil.date()) < 0;
        } catch (Exception e) {
            return false;
        }
    }

}
