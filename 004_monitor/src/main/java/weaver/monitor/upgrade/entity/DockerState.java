/*
 * Serves as the base of a state machine for the upgrade flow. Each public step method, from
 * createTask through upgradeSuccess, by default answers with a failure JSON saying the step does
 * not match the state, so a subclass overrides only the steps valid in its state and must
 * implement continueExecute. Subclasses share helper objects created per instance, plus static
 * state: the progress percent, one FileUtils and a fixed directory list. Responses are built
 * through successed and failed, which delegate to UpHelper. refreshThread cuts TaskManager's
 * registry of long-running threads down to the newly started one.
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

/**
 * @Description 抽象了一个类来管理各种状态操作执行，方便对于某些subType的节点进行特殊化的操作
 */
public abstract class DockerState {
    /**
     * Static, so one progress value is shared by every state instance and subclass rather than
     * kept per task.
     */
    public static Float percent = 0F;

    /**
     * Obtained from getInstance rather than constructed, unlike most helpers below, which each
     * state instance creates anew.
     */
    public TaskManager taskManager = TaskManager.getInstance();
    public GCONSTUClient gconstuclient = GCONSTUClient.getInstance();
    public UpHelper helper = new UpHelper();
    public UpPackageFileUtil packageUtil = new UpPackageFileUtil();
    /**
     * Static, so one FileUtils object is shared by all states.
     */
    public static FileUtils fileUtils = new FileUtils();
    public UpCheckServerUtil upCheckServerUtil = new UpCheckServerUtil();
    public UpServerInfoManager upServerInfoManager = new UpServerInfoManager();
    public ServerAction action = ServerAction.getInstance();
    public MD5Coder md5Coder = new MD5Coder();
    public UpgradeLogger uplogger = new UpgradeLogger();
    /**
     * Built with Arrays.asList, so the list has a fixed size: add or remove throws
     * UnsupportedOperationException, though set can replace an entry.
     */
    public static List<String> displaceDirs = Arrays.asList("webapps/ROOT/WEB-INF/classes/org/springframework",
            "webapps/ROOT/WEB-INF/classes/com/baomidou");

    /**
     * The one step every concrete state must supply; unlike the other steps, it has no failing
     * default.
     */
    public abstract JSONObject continueExecute(HttpServletRequest request);

    /**
     * Wraps the given server info in a WSMsgBody; a subclass can override this to shape the
     * message differently.
     */
    public WSMsgBody buildWsMsg(UpServerInfo serverInfo) {
        return new WSMsgBody(serverInfo);
    }

    /**
     * 创建升级任务,完成第一次第一个server成功回调之后，完成从该节点处跳转。这里再调用稍微区分下
     *
     * @param request
     * @return
     */
    public JSONObject createTask(HttpServletRequest request) {
        // Default for a step not allowed in this state. The message joins the runtime class name
        // with the method name read from the current thread's stack trace, so the same line
        // reports the right step in each method below.
        return failed(getClass().getName()+"执行"+Thread.currentThread().getStackTrace()[1].getMethodName()+"方法失败，状态不匹配！");
    }

    /**
     * 初始节点
     *
     * @return
     */
    public JSONObject startUpgrade(HttpServletRequest request) {
        return failed(getClass().getName()+"执行"+Thread.currentThread().getStackTrace()[1].getMethodName()+"方法失败，状态不匹配！");
    }

    /**
     * 停止升级
     * @return
     */
    public JSONObject stopUpgrade(HttpServletRequest request) {
        return failed(getClass().getName()+"执行"+Thread.currentThread().getStackTrace()[1].getMethodName()+"方法失败，状态不匹配！");
    }

    /**
     * 上传升级包
     * debug=yes时跳转
     *
     * @param request
     * @return
     */
    public JSONObject uploadPackage(HttpServletRequest request) {
        return failed(getClass().getName()+"执行"+Thread.currentThread().getStackTrace()[1].getMethodName()+"方法失败，状态不匹配！");
    }


    /**
     * 参考ehcache.xml完成对于本地文件checkCode
     * 之后再次请求GCONST完成对于平台或者集群环境的key的mac值进行校验
     * 第一需要获取MAC值
     *
     * @return
     */
    public JSONObject weaverPackageUpNext(HttpServletRequest request) {
        return failed(getClass().getName()+"执行"+Thread.currentThread().getStackTrace()[1].getMethodName()+"方法失败，状态不匹配！");
    }

    /**
     * 校验checkCode
     * verifyCheckCode
     * @return
     */
    public JSONObject verifyCheckCode(HttpServletRequest request) {
        return failed(getClass().getName()+"执行"+Thread.currentThread().getStackTrace()[1].getMethodName()+"方法失败，状态不匹配！");
    }

    /**
     * 获取Server列表 参考之前的方案，选定数据库！
     * 展示server列表 级联方式。
     */
    public JSONObject getAllServers(HttpServletRequest request){
        return failed(getClass().getName()+"执行"+Thread.currentThread().getStackTrace()[1].getMethodName()+"方法失败，状态不匹配！");
    }


    /**
     * 选择server列表
     *
     * @param request
     * @return
     */
    public JSONObject selectServers(HttpServletRequest request) {
        return failed(getClass().getName()+"执行"+Thread.currentThread().getStackTrace()[1].getMethodName()+"方法失败，状态不匹配！");
    }

    /**
     * transferPackage
     *
     * @return
     */
    public JSONObject transferPackage(HttpServletRequest request) {
        return failed(getClass().getName()+"执行"+Thread.currentThread().getStackTrace()[1].getMethodName()+"方法失败，状态不匹配！");
    }

    public JSONObject checkDB(HttpServletRequest request) {
        return failed(getClass().getName()+"执行"+Thread.currentThread().getStackTrace()[1].getMethodName()+"方法失败，状态不匹配！");
    }

    public JSONObject customerVerifyDbBak(HttpServletRequest request) {
        return failed(getClass().getName()+"执行"+Thread.currentThread().getStackTrace()[1].getMethodName()+"方法失败，状态不匹配！");
    }

    public JSONObject unzipPackage(HttpServletRequest request) {
        return failed(getClass().getName()+"执行"+Thread.currentThread().getStackTrace()[1].getMethodName()+"方法失败，状态不匹配！");
    }

    public JSONObject bakFiles(HttpServletRequest request){
        return failed(getClass().getName()+"执行"+Thread.currentThread().getStackTrace()[1].getMethodName()+"方法失败，状态不匹配！");
    }

    public JSONObject bakDB(HttpServletRequest request){
        return failed(getClass().getName()+"执行"+Thread.currentThread().getStackTrace()[1].getMethodName()+"方法失败，状态不匹配！");
    }

    /**
     * overwriteFile
     */
    public JSONObject overwriteFile(HttpServletRequest request) {
        return failed(getClass().getName()+"执行"+Thread.currentThread().getStackTrace()[1].getMethodName()+"方法失败，状态不匹配！");
    }

    /**
     * 产品自定义升级操作
     * @param request
     * @return
     */
    public JSONObject productImage(HttpServletRequest request) {
        return failed(getClass().getName()+"执行"+Thread.currentThread().getStackTrace()[1].getMethodName()+"方法失败，状态不匹配！");
    }


    /**
     * 统一升级包下的sql文件执行,执行完成直接移动至groupsql/success目录 执行后需要后端返回返回是否成功！
     *
     * @return
     */
    public JSONObject executeSql(HttpServletRequest request) {
        return failed(getClass().getName()+"执行"+Thread.currentThread().getStackTrace()[1].getMethodName()+"方法失败，状态不匹配！");
    }


    /**
     * 收尾工作
     * 文件替换 + 文件修改 + 方法文档
     *
     * @return
     */
    public JSONObject lastWork(HttpServletRequest request) {
        return failed(getClass().getName()+"执行"+Thread.currentThread().getStackTrace()[1].getMethodName()+"方法失败，状态不匹配！");
    }

    /**
     * 升级成功
     *
     * @return
     */
    public JSONObject upgradeSuccess(HttpServletRequest request) {
        return failed(getClass().getName()+"执行"+Thread.currentThread().getStackTrace()[1].getMethodName()+"方法失败，状态不匹配！");
    }

    /**
     * 常规成功返回
     * @param successedMessage
     * @return
     */
    public JSONObject successed(String successedMessage) {
        // Passes a null task to UpHelper, so the response carries no UpTask; the two-argument form
        // attaches one.
        return UpHelper.successed(successedMessage,null);
    }

    /**
     * 常规失败返回
     * @param failedMessage
     * @return
     */
    public JSONObject failed(String failedMessage) {
        // Failure counterpart of successed(String), also with a null task.
        return UpHelper.failed(failedMessage,null);
    }

    /**
     * 常规成功返回
     * @param successedMessage
     * @return
     */
    public JSONObject successed(String successedMessage, UpTask bean) {
        // Same response shape, with the given task attached.
        return UpHelper.successed(successedMessage,bean);
    }

    /**
     * 常规失败返回
     * @param failedMessage
     * @return
     */
    public JSONObject failed(String failedMessage, UpTask bean) {
        return UpHelper.failed(failedMessage,bean);
    }

    /**
     * 结束已登记的线程，并登记当前线程
     */
    public void refreshThread(Long threadId){
        // An exception while killing is printed and swallowed, which ends the loop early: ids not
        // yet reached stay registered, but the new id is still added afterwards.
        try {
            // An empty registry skips the kill loop and goes straight to registration.
            if(!Util.isEmpty(TaskManager.currentLongThreadIds)){
                Iterator<Long> iterator = TaskManager.currentLongThreadIds.iterator();
                while (iterator.hasNext()) {
                    Long ids = iterator.next();
                    ThreadUtils.killThread(ids);
                    // Removing through the iterator keeps iteration valid while the registry
                    // shrinks, so each killed id leaves it.
                    iterator.remove();
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        // A null threadId only clears the registry. Example: with the registry holding {12, 15},
        // refreshThread(20) kills and removes 12 and 15, then adds 20, leaving {20}.
        if(null != threadId){
            TaskManager.currentLongThreadIds.add(threadId);
        }
    }
}
