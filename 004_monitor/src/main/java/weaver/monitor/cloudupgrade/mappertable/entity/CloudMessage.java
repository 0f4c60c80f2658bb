/*
 * Keeps upgrade progress figures in static fields, so the whole JVM shares one copy and no
 * instance is ever needed. Per-stage counts of servers and nodes (total, waiting, upgrading,
 * succeeded, failed) are Integer values, and string sets hold identifiers so that repeated entries
 * count once. Callers write figures through the static setters and read them back through getters
 * or as one line from toStrings. cleanMemValue sets every field back to null. Most accessors are
 * static synchronized, so they share the lock on CloudMessage.class.
 */
package weaver.monitor.cloudupgrade.mappertable.entity;

import java.util.Set;

public class CloudMessage {
    
    /**
     * Every count starts as null, not zero, and returns to null after cleanMemValue, so unboxing a
     * getter result into an int before any setter runs throws NullPointerException.
     */
    private static Integer totalServer;
    private static Integer totalNode;
    private static Integer waitServer;
    private static Integer waitNode;
    private static Integer upgradeingServer;
    private static Integer upgradeingNode;
    private static Integer successServer;
    private static Integer successNode;
    private static Integer failedServer;
    private static Integer failedNode;
    /**
     * Holds whatever Set reference the caller passes in; the counts are set separately, so nothing
     * here keeps totalServer equal to this set's size.
     */
    private static Set<String> totalServerSet;
    private static Set<String> successServerMap;//拿来计数过滤掉重复的server
    private static Set<String> failedServerMap;//拿来计数过滤掉重复的server
    private static Set<String> successNodeMap;
    private static Set<String> failedNodeMap;

    /**
     * Joins the counts with "//" between them, and concatenation prints an unset count as "null",
     * e.g. totalServer 3 and totalNode unset give "totalServer:3//totalNode:null//...". waitServer
     * is printed, but waitNode and the sets are not part of the text.
     */
    public static String toStrings(){
        String result = "totalServer:"+totalServer+"//totalNode:"+totalNode+"//waitServer:"+waitServer+"//upgradeingServer:"+upgradeingServer+
                "//upgradeingNode:"+upgradeingNode+"//successServer:"+successServer+"//successNode:"+successNode+"//failedServer:"+failedServer+
                "//failedNode:"+failedNode;
        return result;
    }

    public static Set<String> getTotalServerSet() {
        return totalServerSet;
    }

    public static void setTotalServerSet(Set<String> totalServerSet) {
        CloudMessage.totalServerSet = totalServerSet;
    }

    public static Integer getWaitServer() {
        return waitServer;
    }

    public static void setWaitServer(Integer waitServer) {
        CloudMessage.waitServer = waitServer;
    }

    /**
     * Clears all fifteen fields under the class lock, so a synchronized getter sees either the old
     * value or null, never a half-cleared mix within a single call. Every getter returns null
     * afterwards until its setter runs again.
     */
    public static synchronized void cleanMemValue(){
        failedNodeMap = null;
        successNodeMap = null;
        failedServerMap = null;
        successServerMap = null;
        failedNode = null;
        failedServer = null;
        successNode = null;
        successServer = null;
        upgradeingNode = null;
        upgradeingServer = null;
        waitNode = null;
        waitServer = null;
        totalNode = null;
        totalServer = null;
        totalServerSet = null;
    }

    /**
     * Synchronizing a single read or write only makes that one access atomic; a caller that reads
     * a count and then writes count plus one can still lose an update made by another thread
     * between the two calls.
     */
    public static synchronized Integer getTotalServer() {
        return totalServer;
    }

    public  static synchronized void setTotalServer(Integer totalServer) {
        CloudMessage.totalServer = totalServer;
    }

    public static synchronized Integer getTotalNode() {
        return totalNode;
    }

    public static synchronized void setTotalNode(Integer totalNode) {
        CloudMessage.totalNode = totalNode;
    }

    public static synchronized Integer getWaitNode() {
        return waitNode;
    }

    public static synchronized void setWaitNode(Integer waitNode) {
        CloudMessage.waitNode = waitNode;
    }

    public static synchronized Integer getUpgradeingServer() {
        return upgradeingServer;
    }

    public static synchronized void setUpgradeingServer(Integer upgradeingServer) {
        CloudMessage.upgradeingServer = upgradeingServer;
    }

    public static synchronized Integer getUpgradeingNode() {
        return upgradeingNode;
    }

    public static synchronized void setUpgradeingNode(Integer upgradeingNode) {
        CloudMessage.upgradeingNode = upgradeingNode;
    }

    public static synchronized Integer getSuccessServer() {
        return successServer;
    }

    public static synchronized void setSuccessServer(Integer successServer) {
        CloudMessage.successServer = successServer;
    }

    public static synchronized Integer getSuccessNode() {
        return successNode;
    }

    public static synchronized void setSuccessNode(Integer successNode) {
        CloudMessage.successNode = successNode;
    }

    public static synchronized Integer getFailedServer() {
        return failedServer;
    }

    public static synchronized void setFailedServer(Integer failedServer) {
        CloudMessage.failedServer = failedServer;
    }

    public static synchronized Integer getFailedNode() {
        return failedNode;
    }

    public static synchronized void setFailedNode(Integer failedNode) {
        CloudMessage.failedNode = failedNode;
    }

    /**
     * Returns the stored Set itself, so a caller adding to it changes the shared tally directly;
     * the lock covers only this read of the reference, not later use of the set.
     */
    public static synchronized Set<String> getSuccessServerMap() {
        return successServerMap;
    }

    /**
     * Stores the caller's Set reference as given, so the caller and this class share one set from
     * then on.
     */
    public static synchronized void setSuccessServerMap(Set<String> successServerMap) {
        CloudMessage.successServerMap = successServerMap;
    }

    public static synchronized Set<String> getFailedServerMap() {
        return failedServerMap;
    }

    public static synchronized void setFailedServerMap(Set<String> failedServerMap) {
        CloudMessage.failedServerMap = failedServerMap;
    }

    public static synchronized Set<String> getSuccessNodeMap() {
        return successNodeMap;
    }

    public static synchronized void setSuccessNodeMap(Set<String> successNodeMap) {
        CloudMessage.successNodeMap = successNodeMap;
    }

    public static synchronized Set<String> getFailedNodeMap() {
        return failedNodeMap;
    }

    public static synchronized void setFailedNodeMap(Set<String> failedNodeMap) {
        CloudMessage.failedNodeMap = failedNodeMap;
    }
}
