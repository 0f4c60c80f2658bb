package weaver.monitor.rule.common.relation;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingDeque;

import weaver.monitor.executor.ExecutorFactory;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.entity.ServerInfo;

/**
 * 接受到新的服务信息，放进队列处理
 */
public class ParseServerInfo {

    /**
     * The queue holds at most 100 tasks. offer drops a task silently when the queue is full
     * instead of blocking.
     */
    private static volatile BlockingQueue<RelationTask> QUEUE;
    static {
        // The consumer starts before QUEUE is assigned. A NullPointerException from an early poll
        // is printed by its loop, which then retries.
        ExecutorFactory.getSingleThreadExecutor("parseServerInfo").execute(new Thread(new ParseServerInfoConsumer()));
        QUEUE = new LinkedBlockingDeque<RelationTask>(100);
    }


    public static BlockingQueue<RelationTask> getQueue() {
        return QUEUE;
    }

    /**
     * Pending tasks are discarded by swapping in a new empty queue of the same capacity.
     */
    public static void clearQueue() {
        QUEUE = new LinkedBlockingDeque<>(100);
    }

    public static void offerBlockingQueue(RelationTask relationTask) {
        QUEUE.offer(relationTask);
    }

    public static void parseServerInfo(ServerInfo serverInfo) {
        try {
            ParseServerInfo.offerBlockingQueue(new ServerInfoAndType(serverInfo.getId()));
        }catch (Throwable throwable){
            throwable.printStackTrace();
        }
    }

    public static void parseConnectionDB(ServerInfo serverInfo){
        try {
            ParseServerInfo.offerBlockingQueue(new SaveConnectionDB(serverInfo));
        }catch (Throwable throwable){
            throwable.printStackTrace();
        }
    }




    /**
     * Handles at most one task per second, so draining a full queue takes about 100 seconds. A
     * ClearServerInfoException from a task discards everything queued, and any other failure is
     * printed.
     */
    private static class ParseServerInfoConsumer implements Runnable {
        @Override
        public void run() {
            while (true) {
                try {
                    Thread.sleep(1000L);
                    RelationTask relationTask = QUEUE.poll();
                    try {
                        if (relationTask != null) {
                            relationTask.parseOp();
                        }
                    }catch (ServerInfoManager.ClearServerInfoException e){
                        QUEUE = new LinkedBlockingDeque<>(100);
                    }

                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        }
    }

}
