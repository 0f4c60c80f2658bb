/*
 * Serves settings-page POST operations: querying and updating settings through the SettingService
 * singleton and running an automatic diagnosis through the AutoDiagnosisService singleton. Query
 * and update catch any Throwable and rethrow it as HttpInternalServerErrorException with a message
 * and the original as cause. "stopMonitor.json" only returns an empty-string response. Unknown
 * operation names return null.
 */
package weaver.monitor.rule.common.ui.control;

import java.io.File;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.exception.HttpInternalServerErrorException;
import weaver.monitor.log.Logger;
import weaver.monitor.model.HttpResponse;
import weaver.monitor.rule.common.ui.BaseControl;
import weaver.monitor.rule.common.ui.services.AutoDiagnosisService;
import weaver.monitor.rule.common.ui.services.SettingService;

public class SetingControl extends BaseControl {

    private File envFile = new File(RuntimeUtil.getExtConfigFilePath(), "env.properties");

    private final static String ConfigKey_AUTO_SQL_KILL="sqlKillTimeout";
    private final static String ConfigKey_USE_DATABASEMACHINERULE="UseDataBaseMachineRule";

    private final static String CONFIGKEY_SHOW_REMOTE_PUBLISH_TOOL="ShowRemotePublishTool";

    private final static String CONFIGKEY_OPEN="open";
    private final static String CONFIGKEY_CLOSE="close";

    private final static String ConfigKey_AUTO_SQL_KILL_OPEN= "open";
    private final static String ConfigKey_AUTO_SQL_KILL_CLOSE="close";

    private final static String CONFIGKEY_USE_DATABASEMACHINERULE_OPEN= "open";
    private final static String CONFIGKEY_USE_DATABASEMACHINERULE_CLOSE= "close";


    /**
     * getClass() rather than a class literal makes subclasses log under their own class name.
     */
    protected final Logger logger = Logger.getLogger(getClass());
    /**
     * The diagnosis service is fetched once when the class loads and is shared by all instances.
     */
    private static final AutoDiagnosisService autoDiagnosisService = AutoDiagnosisService.getInstance();
    @Override
    public Object doPost(String operation, HttpServletRequest request, HttpServletResponse response,  Map<String, Object> requestBody) {
        if ("querySetting.json".equals(operation)) {
            // Catching Throwable means Errors as well as exceptions are turned into the
            // internal-server-error exception.
            try {
                return HttpResponse.createInstance(SettingService.getInstance().querySetting());
            }catch (Throwable t){
                throw  new HttpInternalServerErrorException("查询设置异常",t) ;
            }
        }else if ("autoDiagnosis.json".equals(operation)) {
            return HttpResponse.createInstance(autoDiagnosisService.autoDiagnosis());
        } else if ("stopMonitor.json".equals(operation)) {
            // No work is done for this operation; the caller simply receives an empty string
            // payload.
            return HttpResponse.createInstance("");
        } else if ("updateSetting.json".equals(operation)) {
            try {
                SettingService.getInstance().updateSetting(requestBody);
                // true is returned only after updateSetting completes; any failure leaves through
                // the catch below instead.
                return HttpResponse.createInstance(true);
            }catch (Throwable t){
                throw  new HttpInternalServerErrorException("更新设置异常",t) ;
            }
        }
        return null;
    }
}
