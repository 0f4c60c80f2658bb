/*
 * Holds file path strings in a thread-safe first-in, first-out queue whose capacity is used only
 * by isFull(). It also exposes a static file name and static flags that every user of the class
 * shares. Enqueue, dequeue, clear, size and isEmpty all act on filePathQueue.
 */
package weaver.monitor.rule.common.cluster;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;

import weaver.monitor.bean.MonitorInfo;

public class StaticStringQueue {
    private String[] queueArray;
    private int front; // 队列头部的索引
    private int rear; // 队列尾部的索引
    private int capacity; // 队列的最大容量
    private int size; // 当前队列中元素的数量
    List<CompletableFuture<MonitorInfo>> result = new ArrayList<>();
    private static StaticStringQueue staticStringQueue=null;
    Queue<String> filePathQueue = new ConcurrentLinkedQueue<>();
    public static String fileName=null;
    /**
     * Static, so one value is shared across all instances and threads.
     */
    public static Boolean start=false;
    public static Boolean mergeend=false;
    public static Boolean uploadEnd=false;

    public void addMergeExecutor(String fileName){

    }

    /**
     * The capacity is fixed here. enqueue does not check it, so callers that need a bound must
     * test isFull() first.
     */
    public StaticStringQueue(int capacity) {
        this.capacity = capacity;
        this.queueArray = new String[capacity];
        this.front = 0;
        this.rear = -1;
        this.size = 0;

    }

    // 入队操作
    public void enqueue(String data) {
        filePathQueue.add(data);
    }

    public void clear() {
        filePathQueue.clear();
    }


    public String dequeue() {
        // Returns null when the queue is empty, as ConcurrentLinkedQueue.poll does.
        return filePathQueue.poll();
    }

    // 检查队列是否为空
    public boolean isEmpty() {
        return filePathQueue.isEmpty();
    }

    // 检查队列是否已满
    public boolean isFull() {
        // Uses the element count of the queue, not the size field set by the constructor.
        return filePathQueue.size() >= capacity;
    }

    // 获取队列中元素的数量
    public int size() {
        return filePathQueue.size();
    }


}
