/*
 * Registers JNotify watches for create, delete, modify and rename events over whole subtrees, each
 * delivering to a new SecondevFileListener. Each watch id goes into a shared static list, and
 * closeJNotify removes every listed watch and then empties the list.
 */
package weaver.monitor.rule.common.ui.services.secondev.fileMonitor;

import java.util.ArrayList;
import java.util.List;

import net.contentobjects.jnotify.JNotify;
import net.contentobjects.jnotify.JNotifyException;

import weaver.monitor.rule.common.ui.services.secondev.util.SecondevFileLogger;

/**
 * 通用源文件监听类
 */
public class SecondevFileNotifyService {

    private static SecondevFileLogger logger = SecondevFileLogger.getInstance();

    /**
     * 用于存放监控id
     */
    public static List<Integer> watchIdList = new ArrayList<>();
    /**
     * 需要监听的事件，这里可以指定多个事件
     */
    public static int MASK = JNotify.FILE_CREATED | JNotify.FILE_DELETED | JNotify.FILE_MODIFIED | JNotify.FILE_RENAMED;
    /**
     * 监控子目录
     */
    public static boolean watchSubtree = true;

    /**
     * The listener built here has no ip, so it does not skip any peer. A failed registration is
     * rethrown unchecked, and no id is recorded for it.
     */
    public static void addWatchMethod(String watchPath){
        int watchInt = 0;
        try {
             watchInt = JNotify.addWatch(watchPath, MASK, watchSubtree, new SecondevFileListener());
             watchIdList.add(watchInt);
        } catch (JNotifyException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Passes this node's identity so the listener leaves its own IP out of the fan-out.
     */
    public static void addWatchMethod(String watchPath,String serverId,String serverName,String ip){
        int watchInt = 0;
        try {
            watchInt = JNotify.addWatch(watchPath, MASK, watchSubtree, new SecondevFileListener(serverId, serverName, ip));
            watchIdList.add(watchInt);
        } catch (JNotifyException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns true whether or not any watches existed, and false only if something outside the
     * per-id removal throws.
     */
    public static boolean closeJNotify(){
        try {
            if(null != watchIdList && watchIdList.size() > 0){
                for (Integer watchId : watchIdList){
                    try {
                        logger.info("关闭监控watchId:"+watchId);
                        JNotify.removeWatch(watchId);
                    } catch (JNotifyException e) {
                        // A failed removal is printed and the loop goes on to the remaining ids.
                        e.printStackTrace();
                    }
                }
                // The list is cleared even if some removals failed, so a second call does nothing.
                watchIdList.clear();
                return true;
            }
            return true;
        } catch (Exception e) {
            logger.info("关闭JNotify异常"+e.toString());
            return false;
        }
    }
}
