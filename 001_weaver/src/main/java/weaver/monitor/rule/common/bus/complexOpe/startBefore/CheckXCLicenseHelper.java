/*
 * Checks the middleware license expiry for a host before start and throws BaseException once the
 * license has lapsed. The expiry string from MiddlewareContext is read as permanent when it is 永久,
 * -1 or never (ignoring case), as a yyyy-MM-dd date when it contains a dash, and is otherwise
 * logged and ignored. A lookup error is logged and also passes, so the method either returns OK or
 * throws.
 */
package weaver.monitor.rule.common.bus.complexOpe.startBefore;

import cn.hutool.core.date.DateUtil;

import lombok.AllArgsConstructor;
import lombok.Data;

import org.apache.commons.lang3.StringUtils;

import weaver.monitor.log.Logger;
import weaver.monitor.log.LoggerType;
import weaver.monitor.log.LoggerUtil;
import weaver.monitor.model.BaseException;
import weaver.monitor.rule.common.middleware.MiddlewareContext;
import weaver.monitor.rule.common.middleware.pojo.LicenseInfo;

public class CheckXCLicenseHelper {

    private static Logger logger = LoggerUtil.createNewTypeLog(LoggerType.SERVER_OPERATION);

    public static CheckXCLicenseResult checkXCLicense(String ip) {
        LicenseInfo midLicenseInfo = null;
        try {
            midLicenseInfo = MiddlewareContext.getMidLicenseInfo(ip);
        } catch (Exception e) {
            logger.error("检查中间件授权异常，跳过", e);
            return CheckXCLicenseResult.OK;
        }
        // "-1" also contains a dash, so this permanent test must come before the date branch.
        if (StringUtils.equalsIgnoreCase(midLicenseInfo.getExpiryDate(), "永久")
                || StringUtils.equalsIgnoreCase(midLicenseInfo.getExpiryDate(), "-1")
                || StringUtils.equalsIgnoreCase(midLicenseInfo.getExpiryDate(), "never")) {
            // noop
        } else if (StringUtils.containsIgnoreCase(midLicenseInfo.getExpiryDate(), "-")) {
            // The parsed time is the start of the expiry day. Adding 86400000 ms moves the limit
            // to the start of the following day, so the license holds through the whole expiry
            // day.
            long licenseTime = DateUtil.parse(midLicenseInfo.getExpiryDate(), "yyyy-MM-dd").getTime();
            //允许过期一天
            long judgmentTime = licenseTime + 1000 * 60 * 60 * 24;
            long now = System.currentTimeMillis();
            if (now > judgmentTime) {
                throw new BaseException("500", ip + "服务器，中间件授权过期，授权时间：" + midLicenseInfo.getExpiryDate(), "中间件厂商获取授权");
            }
        } else {
            logger.error("无法获取到中间件授权信息，绕过判断，{}", midLicenseInfo);
        }
        return CheckXCLicenseResult.OK;
    }

    @Data
    @AllArgsConstructor
    public static class CheckXCLicenseResult {
        private boolean isOk;
        private String errMsg;
        /**
         * The single shared result returned on every passing path, with no error message.
         */
        public static CheckXCLicenseResult OK = new CheckXCLicenseResult(true, null);
    }
}
