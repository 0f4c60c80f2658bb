/*
 * Routes license operations by name. The list, upload and push operations each create a new
 * MidLicenseService for the call and return its result directly. "ok.json" returns a fixed
 * success, and "needMidLicense.json" answers true only when the platform is not Tomcat. An
 * unmatched operation returns null.
 */
package weaver.monitor.rule.common.ui.control;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import weaver.monitor.core.PlatformConfigHelper;
import weaver.monitor.model.HttpResponse;
import weaver.monitor.rule.common.entity.Response;
import weaver.monitor.rule.common.ui.BaseControl;
import weaver.monitor.rule.common.ui.services.MidLicenseService;

public class MidLicenseControl  extends BaseControl {

    private static final Logger log = LoggerFactory.getLogger(MidLicenseControl.class);

    @Override
    public Object doPost(String s, HttpServletRequest req, HttpServletResponse res,
                         Map<String, Object> map) {
        if ("getLicenseInfoList.json".equals(s)) {
            MidLicenseService midLicenseService = new MidLicenseService();
            return midLicenseService.getLicenseInfoList(map);
        }  else if ("ok.json".equals(s)) {
            return Response.success("ok");
        } else if ("needMidLicense.json".equals(s)) {
            // The answer is the negation of isTomcat, so it is true for every non-Tomcat platform.
            return HttpResponse.createInstance(!PlatformConfigHelper.isTomcat());
        } else if ("uploadMidLicense.json".equals(s)) {
            MidLicenseService midLicenseService = new MidLicenseService();
            // The raw request is passed along with the body map, while the other service calls get
            // only the map or a single value.
            return midLicenseService.uploadLiceseFile(req, map);
        } else if ("pushMidLicense.json".equals(s)) {
            MidLicenseService midLicenseService = new MidLicenseService();
            // ip must be a String when present, or the cast throws ClassCastException.
            return midLicenseService.pushMidLicense((String)map.get("ip"));
        }
        return null;
    }
}
