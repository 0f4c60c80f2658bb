/*
 * Routes multipath requests. After logging the operation name, doPost creates a new service object
 * for each call and dispatches to one of three places: global-config create, query, update, delete
 * and clean; task triggering in full, by module or by IP, plus rollback and state; or
 * ModuleLibVersionBiz for library versions. Service results are returned unwrapped, and an unknown
 * operation yields null.
 */
package weaver.monitor.rule.common.ui.control;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import weaver.monitor.rule.base.frontend.biz.ModuleLibVersionBiz;
import weaver.monitor.rule.common.ui.BaseControl;
import weaver.monitor.rule.common.ui.services.multipath.GloabalConfigServcice;
import weaver.monitor.rule.common.ui.services.multipath.MultiPathTaskService;
import weaver.monitor.rule.common.ui.services.multipath.util.MultiPathLogUtil;

public class MultiPathControl extends BaseControl {

    private static MultiPathLogUtil logger = MultiPathLogUtil.getInstance();

    @Override
    public Object doPost(String operation, HttpServletRequest request, HttpServletResponse response, Map<String, Object> requestBody) {

        // Every call is logged, including operations that match no branch.
        logger.info("<<<<<<<<<< MultiPathControl " + operation);

        if("globalConfig.json".equals(operation)){
            return new GloabalConfigServcice().query(requestBody);
        }
        else if("createGlobalConfig.json".equals(operation)){
            return new GloabalConfigServcice().create(requestBody);
        }
        else if("updateGlobalConfig.json".equals(operation)){
            return new GloabalConfigServcice().update(requestBody);
        }
        else if("deleteGlobalConfig.json".equals(operation)){
            return new GloabalConfigServcice().delete(requestBody);
        }
        else if("cleanGlobalConfig.json".equals(operation)){
            return new GloabalConfigServcice().clean(requestBody);
        }
        else if("triggerTask.json".equals(operation)){
            return new MultiPathTaskService().triggerTask(requestBody);
        }
        else if("triggerTaskByModule.json".equals(operation)){
            return new MultiPathTaskService().triggerTaskModule(requestBody);
        }
        else if("triggerTaskRollback.json".equals(operation)){
            return new MultiPathTaskService().rollback(requestBody);
        }
        else if("triggerState.json".equals(operation)){
            // The trigger state needs no input, so the body is not passed.
            return new MultiPathTaskService().triggerState();
        }
        else if("triggerTaskByIp.json".equals(operation)){
            return new MultiPathTaskService().triggerTaskByIp(requestBody);
        }
        else if("triggerTaskLibVersion.json".equals(operation)){
            // Library-version triggering goes to handleMainFest with the raw body rather than to
            // MultiPathTaskService.
            return new ModuleLibVersionBiz().handleMainFest(requestBody);
        }

        return null;
    }

}
