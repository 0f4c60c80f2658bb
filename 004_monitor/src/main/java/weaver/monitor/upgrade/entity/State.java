/*
 * Abstract base for an upgrade state, in which each subclass supplies one handler per upgrade
 * step. Every handler takes the HTTP request and returns a JSONObject result built through
 * UpHelper. All instances share the static progress percent, the static FileUtils and the list of
 * directories to replace. Long-running work is coordinated through TaskManager's static thread-id
 * collection, which refreshThread empties before registering the next thread.
 */
package weaver.monitor.upgrade.entity;

import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import weaver.monitor.infracore.logger.UpgradeLogger;
import weaver.monitor.rule.common.bus.complexOpe.ServerAction;
import weaver.monitor.rule.common.upgrade.entity.UpServerInfo;
import weaver.monitor.rule.common.upgrade.manager.UpServerInfoManager;
import weaver.monitor.rule.common.upgrade.util.FileUtils;
import weaver.monitor.rule.toolupgrade.upgradeflow.Util.MD5Coder;
import weaver.monitor.rule.common.util.ThreadUtils;
import weaver.monitor.rule.netty.entity.WSMsgBody;
import weaver.monitor.upgrade.domain.UpTask;
import weaver.monitor.upgrade.microup.GCONSTUClient;
import weaver.monitor.upgrade.microup.TaskManager;
import weaver.monitor.upgrade.microup.UpCheckServerUtil;
import weaver.monitor.upgrade.microup.UpHelper;
import weaver.monitor.upgrade.microup.UpPackageFileUtil;
import weaver.monitor.util.Util;

public abstract class State {

    /**
     * Static, so one progress value is shared by every State instance and subclass; it starts at
     * 0.
     */
    public static Float percent = 0F;//升级进度比例

    /**
     * TaskManager and GCONSTUClient are fetched through getInstance when each State is built,
     * whereas the helpers below are new objects per State.
     */
    public TaskManager taskManager=TaskManager.getInstance();
    public GCONSTUClient gconstuclient =GCONSTUClient.getInstance();
    public UpHelper helper=new UpHelper();
    public UpPackageFileUtil packageUtil = new UpPackageFileUtil();
    public static FileUtils fileUtils = new FileUtils();
    public UpCheckServerUtil upCheckServerUtil=new UpCheckServerUtil();
    public UpServerInfoManager upServerInfoManager=new UpServerInfoManager();
    public ServerAction action = ServerAction.getInstance();
    public MD5Coder md5Coder=new MD5Coder();
    public UpgradeLogger uplogger=new UpgradeLogger();

    /**
     * Paths are relative to the installation root; Arrays.asList gives a fixed-size list, so add
     * or remove throws UnsupportedOperationException while set still works.
     */
    public static List<String> displaceDirs = Arrays.asList("webapps/ROOT/WEB-INF/classes/org/springframework", "webapps/ROOT/WEB-INF/classes/com/baomidou");//需要删除重载的目录

    // 构建ws返回值
    public WSMsgBody buildWsMsg(UpServerInfo serverInfo) {
        return new WSMsgBody(serverInfo);
    }

    //创建任务
    public abstract JSONObject createTask(HttpServletRequest request);

    //开始升级
    public abstract JSONObject startUpgrade(HttpServletRequest request);

    //停止升级
    public abstract JSONObject stopUpgrade(HttpServletRequest request);

    //开始上传
    public abstract JSONObject uploadPackage(HttpServletRequest request);

    //云端包上传下一步
    public abstract JSONObject weaverPackageUpNext(HttpServletRequest request);

    //校验码验证
    public abstract JSONObject verifyCheckCode(HttpServletRequest request);
    
    //所有服务信息
    public abstract JSONObject getAllServers(HttpServletRequest request);
    
    //选择服务
    public abstract JSONObject selectServers(HttpServletRequest request);
    
    //传输补丁包
    public abstract JSONObject transferPackage(HttpServletRequest request);
    
    //停服务
    public abstract JSONObject stopServer(HttpServletRequest request);
    
    //服务停掉后，检查DB连接状态
    public abstract JSONObject checkDB(HttpServletRequest request);

    //用户验证手动备份结果
    public abstract JSONObject customerVerifyDbBak(HttpServletRequest request);

    //解压补丁包
    public abstract JSONObject unzipPackage(HttpServletRequest request);
    
    //备份文件
    public abstract JSONObject bakFiles(HttpServletRequest request);

    //备份数据库
    public abstract JSONObject bakDB(HttpServletRequest request);
    
    //覆盖包
    public abstract JSONObject overwriteFile(HttpServletRequest request);
    
    //执行补丁包sql文件
    public abstract JSONObject executeSql(HttpServletRequest request);

    // 继续执行升级
    public abstract JSONObject continueExecute(HttpServletRequest request);
    
    //重启服务
    public abstract JSONObject restartServer(HttpServletRequest request);
    
    //升级后事项处理
    public abstract JSONObject lastWork(HttpServletRequest request);
    
    //升级成功
    public abstract JSONObject upgradeSuccess(HttpServletRequest request);

    /**
     * Shorthand for results with no task attached; the overloads below pass the task through to
     * UpHelper unchanged.
     */
    public JSONObject successed(String msg){
        return helper.successed(msg,null);
    }
    public JSONObject failed(String msg){
        return helper.failed(msg,null);
    }

    public JSONObject successed(String msg,UpTask task){
        return helper.successed(msg,task);
    }
    public JSONObject failed(String msg,UpTask task){
        return helper.failed(msg,task);
    }

    /**
     * 刷新线程
     * 将现有的线程中止 ，并新增一个要执行的线程id
     * */
    public void refreshThread(Long addThreadId){
        try {
            // Kills every thread id recorded in TaskManager's static collection before a new one
            // is registered, so a pass that completes leaves only addThreadId tracked.
            if (!Util.isEmpty(TaskManager.currentLongThreadIds)){
                Iterator<Long> iterator=TaskManager.currentLongThreadIds.iterator();
                while (iterator.hasNext()){
                    Long stopThreadId=iterator.next();
                    ThreadUtils.killThread(stopThreadId);
                    // Removing through the iterator rather than through the collection avoids a
                    // ConcurrentModificationException while the loop is still iterating.
                    iterator.remove();
                }
            }
        } catch (Exception e) {
            // A failure stops the loop and leaves the ids not yet reached in the collection; the
            // new id is still added below.
            e.printStackTrace();
        }
        // A null id only clears the old threads, and nothing new is registered.
        if (null!=addThreadId){
            TaskManager.currentLongThreadIds.add(addThreadId);
        }
    }
}
