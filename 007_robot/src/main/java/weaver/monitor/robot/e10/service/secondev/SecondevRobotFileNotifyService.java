/*
 * Adds JNotify native watches on a path, covering its subtree when watchSubtree is true, and keeps
 * each returned watch id in a static list. closeJNotify later removes every listed watch and
 * empties the list. The two add overloads differ only in the listener they build. A failed add is
 * rethrown unchecked and records no id.
 */
package weaver.monitor.robot.e10.service.secondev;

import java.util.ArrayList;
import java.util.List;

import net.contentobjects.jnotify.JNotify;
import net.contentobjects.jnotify.JNotifyException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SecondevRobotFileNotifyService {

    private static Logger logger = LogManager.getLogger(SecondevRobotFileNotifyService.class);

    /**
     * Ids appended by each add, read and emptied only by closeJNotify.
     */
    public static List<Integer> watchIdList = new ArrayList<>();

    /**
     * Public and not final, so a change applies only to watches added afterwards.
     */
    public static int MASK = 15;

    public static boolean watchSubtree = true;


    /**
     * The listener gets no server details here.
     */
    public static void addWatchMethod(String watchPath){
        int watchInt = 0;
        try {
            watchInt = JNotify.addWatch(watchPath, MASK, watchSubtree, new SecondevRobotFileListener());
            watchIdList.add(watchInt);
        } catch (JNotifyException e) {
            throw new RuntimeException(e);
        }
    }

    public static void addWatchMethod(String watchPath, String serverId, String serverName, String ip){
        int watchInt = 0;
        try {
            // Same as the one-argument overload, except the listener receives the server id, name
            // and ip.
            watchInt = JNotify.addWatch(watchPath, MASK, watchSubtree, new SecondevRobotFileListener(serverId, serverName, ip));
            watchIdList.add(watchInt);
        } catch (JNotifyException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * A failed removal is logged and the loop goes on to the rest. watchIdList is then cleared.
     */
    public static boolean closeJNotify(){
        try{
            if (null != watchIdList && watchIdList.size() > 0){
                for (Integer watchId : watchIdList) {
                    try{
                        logger.info("关闭监控watchId:"+watchId);
                        JNotify.removeWatch(watchId);
                    } catch (JNotifyException e) {
                        e.printStackTrace();
                    }
                }
                watchIdList.clear();
            }

            // This also returns true when there was nothing to remove.
            return true;
        } catch (Exception e) {
            logger.info("关闭JNotify异常" + e.toString());
           return false;
        }
    }
}
