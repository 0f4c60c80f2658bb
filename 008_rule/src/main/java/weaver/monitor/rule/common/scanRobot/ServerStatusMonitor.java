/*
 * Keeps a MongoDB client passed to its constructor; printBasicMetrics has an empty body.
 */
package weaver.monitor.rule.common.scanRobot;

import com.mongodb.client.MongoClient;

public class ServerStatusMonitor {
    private final MongoClient mongoClient;

    public ServerStatusMonitor(MongoClient mongoClient) {
        this.mongoClient = mongoClient;
    }

    public void printBasicMetrics() {
    }
}
