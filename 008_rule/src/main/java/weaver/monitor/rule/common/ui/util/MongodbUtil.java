package weaver.monitor.rule.common.ui.util;

import com.mongodb.MongoClientSettings;
import com.mongodb.MongoCredential;
import com.mongodb.ServerAddress;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;

import java.util.Collections;
import java.util.concurrent.TimeUnit;

/**
 * Opens clients to the mongodb servers the platform installs or watches.
 */
public class MongodbUtil {

    /**
     * A client of the mongodb at ip:port, logging in as username (authentication database admin);
     * without a user name it connects unauthenticated. The caller closes it.
     */
    public static MongoClient getConn(String ip, String port, String username, String password) {
        MongoClientSettings.Builder builder = MongoClientSettings.builder()
                .applyToClusterSettings(b -> b.hosts(Collections.singletonList(new ServerAddress(ip, Integer.parseInt(port.trim()))))
                        .serverSelectionTimeout(10, TimeUnit.SECONDS))
                .applyToSocketSettings(b -> b.connectTimeout(10, TimeUnit.SECONDS));
        if (username != null && !username.isEmpty()) {
            builder.credential(MongoCredential.createCredential(username, "admin", password == null ? new char[0] : password.toCharArray()));
        }
        return MongoClients.create(builder.build());
    }
}
