/*
 * Reports whether an upgrade task is running by loading CloudUtil reflectively, creating an
 * instance and calling its isUpradingFlag method; a false answer is cached for five minutes, so
 * most calls, such as those from the file-change listener, skip the lookup.
 */
package weaver.monitor.rule.common.ui.fileMonitor.util;

import java.lang.reflect.Method;

import weaver.monitor.rule.toolupgrade.upgradeflow.Util.ToolUpgradeLogger;

/**
 * @description: 检测是否有升级任务
 */
public class CheckUpgradeUtil {

    public static volatile boolean isUpgradeing = false;
    private static Long queryTime = 0L;



    /**
     * @discription 提供一个全局公用函数
     */
    public static boolean getUpgradingTask(){
        if (System.currentTimeMillis() < (queryTime+5*60*1000L)){
            return isUpgradeing;
        }
        try{
            Class<?> ciazz = Class.forName("weaver.monitor.cloudupgrade.util.CloudUtil");
            Object object = ciazz.newInstance();
            Method method = ciazz.getMethod("isUpradingFlag");
            Object restObj = method.invoke(object,null);
            ToolUpgradeLogger.info("getUpgradingTask--->restObj:"+restObj);
            // A true result returns without stamping queryTime, so every later call queries again
            // until the flag reads false; a failed lookup also leaves the stamp unset and reports
            // false.
            if ("true".equals(restObj.toString())){
                isUpgradeing = true;
                return isUpgradeing;
            }
            queryTime=System.currentTimeMillis();
        }catch (Exception e){
            e.printStackTrace();
            ToolUpgradeLogger.info("获取是否有升级任务抛出异常:"+e.toString());
        }
        isUpgradeing = false;
        return isUpgradeing;
    }



}
