/*
 * Holds the process-wide list of JNotify watch ids. addWatchMethod watches a folder and its
 * subfolders for modify, delete, create and rename events and records the id it gets back.
 * closeJNotify removes every recorded watch and then empties the list. All of this state is
 * static.
 */
package weaver.monitor.netty.util;

import java.util.ArrayList;
import java.util.List;

import net.contentobjects.jnotify.JNotify;
import net.contentobjects.jnotify.JNotifyException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class JNotifyCoreService {

    private static Logger logger = LogManager.getLogger(JNotifyCoreService.class.getName());
    /**
     * 需要监控事件的ID放在此列表中
     */
    public static List<Integer> watchIdList = new ArrayList<Integer>();
    /**
     * 监听事件(修改，重命名，创建，删除)
     */
    public static int MASK = JNotify.FILE_MODIFIED | JNotify.FILE_DELETED
            | JNotify.FILE_CREATED | JNotify.FILE_RENAMED;

    /**
     * 是否监控子文件夹
     */
    public static boolean watchSubtree = true;

    /**
     * 添加文件夹监控
     * @param watchPath 监控文件路径
     */
    public static void addWatchMethod(String watchPath) {
        int watchInt = 0;
        try {
            // Each watch gets a listener from the no-arg constructor; a JNotifyException is
            // rethrown unchecked, and the id is recorded only when addWatch returns.
            watchInt = JNotify.addWatch(watchPath, MASK, watchSubtree, new FileChangeListener());
            watchIdList.add(watchInt);
        } catch (JNotifyException e) {
            throw new RuntimeException(e);
        }
    }


    /**
     * 关闭监控
     */
    public static boolean closeJNotify() {
        try {
            if (null == watchIdList || watchIdList.size() <= 0) {
                return true;
            }
            // 循环关闭监控事件
            for (Integer watchId : watchIdList) {
                // A failing removeWatch is printed and skipped so the remaining ids are still
                // removed; the list is cleared afterwards either way.
                try {
                    logger.info("关闭监控watchId:" + watchId);
                    JNotify.removeWatch(watchId);
                } catch (JNotifyException e) {
                    e.printStackTrace();
                }
            }
            watchIdList.clear();
            return true;
        } catch (Exception e) {
            logger.info("关闭JNotify异常" + e.toString());
            return false;
        }
    }
}
