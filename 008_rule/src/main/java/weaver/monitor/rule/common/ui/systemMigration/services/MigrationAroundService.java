/*
 * Runs the peripheral-service step of a system migration. It prepares a JDK on each enabled
 * machine, then runs the around-service install by one of four paths chosen by platform type and
 * the aroundContainer setting. When that install succeeds, it installs LibreOffice, Chrome and
 * wkhtmltopdf. inserIntoBasicDataByInstallAPI is the entry point: it calls prepareJdk on XC
 * platforms and InstallMsg for the install, then checks the text of the result. The static
 * StartMigrationService.migrationInstallArund flag is raised for the whole run and cleared in a
 * finally block, so other code can see that an install is in progress.
 */
package weaver.monitor.rule.common.ui.systemMigration.services;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.controller.JsonResponse;
import weaver.monitor.core.PlatformConfigHelper;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.model.HttpResponse;
import weaver.monitor.rule.common.base.JdkInstallHelper;
import weaver.monitor.rule.common.constant.InstallConfigConstant;
import weaver.monitor.rule.common.ui.manage.ServerInstallTaskManager;
import weaver.monitor.rule.common.ui.services.InstallAroundService;
import weaver.monitor.rule.common.ui.services.InstallMicroService;
import weaver.monitor.rule.common.ui.services.aroundInstall.GoogleChromeInstallHelper;
import weaver.monitor.rule.common.ui.services.aroundInstall.LibreofficeInstallHelper;
import weaver.monitor.rule.common.ui.services.aroundInstall.WkhtmltopdfInstallHelper;
import weaver.monitor.rule.common.ui.systemMigration.util.SystemMigrationLogger;
import weaver.monitor.rule.common.ui.util.LogUtil;
import weaver.monitor.util.PropUtil;

public class MigrationAroundService {

       /**
        * Returns true only when InstallMsg gives a result whose string form contains "data=true"
        * and all three helper installs then finish without throwing. Any exception is logged and
        * gives false.
        */
       public boolean inserIntoBasicDataByInstallAPI(String taskId)
       {
           //1、收集启用节点ID
           Set<String> machineIdSet = new HashSet<>();
           // Ids are collected into a set so that createJdk runs once per machine even if the list
           // repeats a machine.
           List<MachineInfo> machineInfoList = MachineInfoManager.getInstance().getEnableMachineInfo();
           for(MachineInfo machineInfo : machineInfoList)
           {
               machineIdSet.add(machineInfo.getId());
           }

           // The flag is set inside the try so the finally block resets it on the success, failure
           // and exception paths alike.
           try {
               //设置安装标志位
               StartMigrationService.migrationInstallArund = true;
               //1、jdk创建，创建节点数据
              if(!PlatformConfigHelper.isXC())
              {
                  InstallMicroService installMicroService = new InstallMicroService();
                  // Outside XC, a JDK record is created per machine id. On XC, prepareJdk pushes
                  // the configured jdkPath to each machine by IP instead.
                  for(String machineId : machineIdSet)
                  {
                      installMicroService.createJdk(machineId);
                  }
              }else{
                  //xc设置jdk
                  prepareJdk();
              }
               SystemMigrationLogger.info("开始调用插入王五保存配置信息around_server_select.json");
               Object obj = InstallMsg(taskId);
               SystemMigrationLogger.info("调用安装逻辑返回结果:"+obj);
               // The check is on text. A null result, as InstallMsg returns after an interrupt, or
               // any text without "data=true" skips the helper installs and falls through to
               // false.
               if(null != obj && obj.toString().contains("data=true"))
               {
                   // The helpers run in sequence. An exception in one stops the rest and is caught
                   // below.
                   new LibreofficeInstallHelper().install();
                   new GoogleChromeInstallHelper().install();
                   new WkhtmltopdfInstallHelper().install();

                   return true;
               }
           }catch (Exception e)
           {
               e.printStackTrace();
               SystemMigrationLogger.info("周边服务安装过程抛出异常:"+e.toString());
           }finally {
               //取消设置安装标志位
               StartMigrationService.migrationInstallArund = false;
           }

           return false;
       }

       /**
        * 设置jdk
        */
       public void prepareJdk() {

           // Calls sendJdk once per enabled machine IP and logs each result through showMsg. The
           // loop only stops early if sendJdk throws.
           JdkInstallHelper jdkInstallHelper = new JdkInstallHelper();
           MachineInfoManager.getInstance().getEnableMachineInfo().stream()
                   .map(m -> m.getIp())
                   .forEach(ip -> {
                       showMsg(String.format("[%s]设置jdk结果：%s", ip, jdkInstallHelper.sendJdk(ip, PlatformConfigHelper.jdkPath)));
                   });
       }

       /**
        * Each message goes to both the migration logger and the "xcMigation" log.
        */
       private void showMsg(String msg) {
           SystemMigrationLogger.info(msg);
           LogUtil.writeLog("xcMigation","",msg);
       }


    /**
     * True only when resp parses as JSON with integer status 1. Null input, a parse error or a
     * missing status all give false, because unboxing a null status throws and the exception is
     * caught.
     */
    private boolean parseRs(String resp) {
        try {
            if (resp == null) {
                return false;
            }
            JSONObject obj = JSON.parseObject(resp);
            if (obj.getInteger("status") == 1) {
                return true;
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * An aroundContainer value of "1" selects the containerized installAround; any other value
     * selects installByJava on XC or installByAnsible elsewhere. A null JsonResponse from
     * installAround counts as success. Returns an HttpResponse holding the outcome, or null if
     * interrupted.
     */
    public Object InstallMsg(String taskId)
       {
           InstallAroundService clusterService = new InstallAroundService();
           try {
        	   boolean installOk = false;
        	   if (PlatformConfigHelper.isXC()) {
        		   String aroundContainer = PropUtil.getProperties(InstallConfigConstant.INSTALL_CONFIG_PATH,"aroundContainer");
        		   if ("1".equals(aroundContainer)) {
        			   JsonResponse response = new InstallMicroService().installAround(taskId);
                       SystemMigrationLogger.info("xc周边容器化安装结果:"+response);
                       installOk = response == null;
                   }else {
                	   SystemMigrationLogger.info("xc非容器化环境安装开始---");
        			   installOk = clusterService.installByJava(taskId);
        		   }
                   // Only the XC path marks a failed task, setting its status to 5.
                   if(!installOk)
                       ServerInstallTaskManager.getInstance().updateTask(taskId, Integer.valueOf(5));
        	   }
        	   else {
        		   SystemMigrationLogger.info("调用安装installByAnsible");
        		   String aroundContainer = PropUtil.getProperties(InstallConfigConstant.INSTALL_CONFIG_PATH,"aroundContainer");
        		   if ("1".equals(aroundContainer)) {
                       JsonResponse response = new InstallMicroService().installAround(taskId);
                       SystemMigrationLogger.info("周边容器化安装结果:"+response);
                       // The non-XC container path returns here directly, skipping the shared
                       // return below.
                       if (response == null) {
                           return HttpResponse.createInstance(true);
                       }else
                           return HttpResponse.createInstance(false);
        	   } else {
        		   SystemMigrationLogger.info("非容器化环境安装开始---");
                       installOk = clusterService.installByAnsible(taskId);
                   }
               }
               return HttpResponse.createInstance(installOk);
           }catch (InterruptedException e)
           {
               // Restores the interrupt flag so callers further up can still see it. The null
               // return then makes the caller treat the install as failed.
               Thread.currentThread().interrupt();
               e.printStackTrace();
               SystemMigrationLogger.info("周边服务安装被中断:"+e.toString());
           }
           return null;
       }
}
