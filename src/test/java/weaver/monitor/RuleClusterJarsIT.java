package weaver.monitor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONObject;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import org.junit.jupiter.api.Test;

/**
 * The rule clusters of the assembled target/e-monitor (after package): each cluster folder ships its
 * classes as one jar, which autoDiagnosis.json's rule version check lists with its date.
 */
class RuleClusterJarsIT {

    @Test
    void autoDiagnosisListsTheJarOfEachShippedCluster() throws Exception {
        Path rules = TestPlatform.home().resolve("app/scanned/rules");
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        StringBuilder expected = new StringBuilder();
        try (DirectoryStream<Path> clusters = Files.newDirectoryStream(Path.of("target/e-monitor/app/scanned/rules"))) {
            for (Path cluster : clusters) {
                try (DirectoryStream<Path> jars = Files.newDirectoryStream(cluster, "*.jar")) {
                    for (Path jar : jars) {
                        String name = jar.getFileName().toString();
                        Files.copy(jar, Files.createDirectories(rules.resolve(cluster.getFileName())).resolve(name), StandardCopyOption.COPY_ATTRIBUTES);
                        if (name.startsWith("rule")) {
                            expected.append(name, 0, name.length() - 4).append('=').append(format.format(Files.getLastModifiedTime(jar).toMillis())).append('\n');
                        }
                    }
                }
            }
        }
        assertTrue(Files.isRegularFile(rules.resolve("rule-ui_3.0.1-SNAPSHOT/weaver-rule-ui-0.1.5-SNAPSHOT.jar")));
        assertTrue(Files.isRegularFile(rules.resolve("rule-base_3.0.2-SNAPSHOT/weaver-rule-base-0.0.1-SNAPSHOT.jar")));
        assertEquals(8, expected.toString().split("\n").length, expected.toString());

        JSONObject check = TestPlatform.post("autoDiagnosis.json", "{}").getJSONArray("data").getJSONObject(6);
        assertEquals(7, check.getIntValue("id"));
        for (String jar : expected.toString().split("\n")) {
            assertTrue(check.getString("context").contains(jar), jar + " not in " + check.getString("context"));
        }
    }
}
