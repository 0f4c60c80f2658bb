/*
 * Routes upgrade requests by the type parameter. Types containing "_upcenter_" or "_uptools_" go
 * straight to their controllers. All other types go to the batch or the Docker/K8s controller,
 * according to a container type that setContinerType resolves and stores as a request attribute.
 * The sub-controllers are built once per instance and share the TaskManager singleton. Only
 * NoClassDefFoundError is turned into a failure JSON; other exceptions reach the caller.
 */
package weaver.monitor.rule;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import weaver.monitor.controller.BaseController;
import weaver.monitor.upgrade.adapter.repository.impl.UpTaskRepositoryImpl;
import weaver.monitor.upgrade.domain.UpTask;
import weaver.monitor.upgrade.domain.repository.UpTaskRepository;
import weaver.monitor.upgrade.entity.ContainerTypeEnum;
import weaver.monitor.upgrade.entity.UpSettingEnum;
import weaver.monitor.upgrade.entity.UpgradeTypeEnum;
import weaver.monitor.upgrade.microup.TaskManager;
import weaver.monitor.upgrade.microup.UpHelper;
import weaver.monitor.util.Util;

/**
 * 微服务升级逻辑处理类
 */
public class EUpgradeController extends BaseController {

    /**
     * Shared singleton holding live upgrade tasks, whose lookups and containerType drive both
     * container type resolution and the choice of error message.
     */
    public  TaskManager taskManager = TaskManager.getInstance();
    private UpCenterController upCenterController = new UpCenterController();
    private UpBatchController upBatchController = new UpBatchController();
    private UpDockerController upDockerController = new UpDockerController();
    private UpToolsController upToolsController = new UpToolsController();

    @Override
    public Object doMethod(HashMap<String, String> params, HttpServletRequest req) {
        String type = params.get("type").trim();
        Object res;
        try{
            if(type.contains("_upcenter_")){
                return upCenterController.doMethod(params,req);
            }else if(type.contains("_uptools_")){
                return upToolsController.doMethod(params,req);
            }else{
                // 根据升级类型设置容器类型
                setContinerType(req,type);
                // Read only after setContinerType, which may replace this attribute. NO_CONTAINER
                // goes to the batch controller, while DOCKER and K8S both go to the Docker
                // controller.
                String containerType = (String)req.getAttribute("containerType");
                if(ContainerTypeEnum.NO_CONTAINER.getKey().equals(containerType)){ //批量升级
                    res = upBatchController.doMethod(params,req);
                }else if(ContainerTypeEnum.DOCKER.getKey().equals(containerType) || ContainerTypeEnum.K8S.getKey().equals(containerType)){
                    res = upDockerController.doMethod(params,req);
                }else{
                    JSONObject errJson;
                    String taskId = (String)req.getAttribute("taskId");
                    // An unknown container type for a task that still exists is reported as an
                    // unrecognized deployment type. A blank or unknown taskId is treated as an
                    // expired page, and both replies carry ErrorTaskId.
                    if(!Util.isBlank(taskId) && taskManager.isTaskExists(taskId)){
                        errJson = UpHelper.failed("无法识别的部署类型："+containerType+"，请联系管理员");
                    }else{
                        errJson = UpHelper.failed("当前升级页面已失效，请关闭当前升级页面，重新升级！");
                    }
                    errJson.put("taskId",TaskManager.ErrorTaskId);
                    res = errJson;
                }
            }
        }catch (NoClassDefFoundError e){
            e.printStackTrace();
            JSONObject errJson = UpHelper.failed("升级失败，请检查依赖是否正确配置！"+e);
            errJson.put("taskId", TaskManager.ErrorTaskId);
            res = errJson;
        }
        return res;
    }

    /**
     * 设置容器类型
     */
    public void setContinerType(HttpServletRequest req,String type){
        // The upgradeType attribute wins first: BATCH maps to NO_CONTAINER and DOCKER maps to K8S.
        // Any other upgradeType keeps the existing containerType attribute.
        String containerType = Util.null2String(req.getAttribute("containerType"));
        String upgradeType = Util.null2String(req.getAttribute("upgradeType"));

        if(upgradeType.equals(UpgradeTypeEnum.BATCH.getKey())){
            containerType = ContainerTypeEnum.NO_CONTAINER.getKey();
        }else if(upgradeType.equals(UpgradeTypeEnum.DOCKER.getKey())){
            containerType = ContainerTypeEnum.K8S.getKey();
        }

        String taskId = Util.null2String(req.getAttribute("taskId"));
        // Version export always takes the TaskManager's current containerType, even over the
        // upgradeType mapping.
        if(type.contains("_getDownloadVersionFileName")){
            containerType = taskManager.containerType;
        }
        // Still blank: with no taskId the first id held by TaskManager is used. The type then
        // comes from that live task, or else from the repository rows for that id.
        if(Util.isBlank(containerType)){
            if(Util.isBlank(taskId) && !Util.isEmpty(taskManager.getAllTaskId())){
                taskId = taskManager.getAllTaskId().get(0);
            }
            if(!Util.isBlank(taskId)){
                UpTask upTask = taskManager.getUpTaskByTaskId(taskId);
                if(upTask != null){
                    containerType = upTask.getContainerType().getKey();
                }else{
                    UpTaskRepository utr = new UpTaskRepositoryImpl();
                    try {
                        List<UpTask> upTasks = utr.getListInEm(taskId);
                        if(!Util.isEmpty(upTasks)){
                            containerType = upTasks.get(0).getContainerType().getKey();
                        }else{
                            // With no stored rows, the first task TaskManager holds supplies the
                            // type. If that collection is empty, the resulting exception is caught
                            // and containerType stays blank.
                            containerType = new ArrayList<>(taskManager.getAllTask()).get(0).getContainerType().getKey();
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
            }
        }

        // A blank result leaves the request attribute untouched instead of clearing it.
        if(!Util.isBlank(containerType)){
            req.setAttribute("containerType",containerType);
        }
    }

    /**
     * 是否开启升级维护工具
     */
    public static boolean showUpMaintenanceTools(){
        // True only when the OPEN_UP_MAINTENANCE_TOOLS setting matches "1" under encryptEquals.
        return UpSettingEnum.OPEN_UP_MAINTENANCE_TOOLS.encryptEquals("1");
    }

}
