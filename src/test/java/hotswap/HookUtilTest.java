/*
 * Sets up the rows and files the hook reads, copies the compiled hook class into
 * upgradeHook/hotswap, then runs HookUtil.execute for the upgrade stage on that folder and checks
 * the rewritten conf and its backup.
 */
package hotswap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Runs an upgrade package's hook folder holding NginxConfigModifier250301 against the platform's data
 * layer (spring/core-datasource.xml on a fresh H2 file): the nginx server registered on the platform's
 * own machine has its conf.d/e10.conf health checks pointed at /sapi/framework/health, after a backup.
 */
class HookUtilTest {

    @TempDir
    static Path tmp;

    @Test
    void nginxHookRewritesHealthChecksOfLocalNginx() throws Exception {
        // Set before the Spring context is created and cleared in finally, so later tests in the
        // same JVM do not see it.
        System.setProperty("emonitor.home", tmp.toString());
        try (ClassPathXmlApplicationContext ctx = new ClassPathXmlApplicationContext("spring/core-datasource.xml")) {
            Path nginx = tmp.resolve("nginx");
            JdbcTemplate jdbc = ctx.getBean(JdbcTemplate.class);
            jdbc.update("insert into machine_info (id, ip, enable) values ('m1', '127.0.0.1', '1')");
            jdbc.update("insert into monitoragent (id, ip, machine_id) values ('1', '127.0.0.1', 'm1')");
            jdbc.update("insert into server_info (id, server_name, machine_id, server_dir) values ('s1', 'nginx', 'm1', ?)", nginx.toString());
            Path conf = nginx.resolve("conf.d/e10.conf");
            Files.createDirectories(conf.getParent());
            // Two different health paths, both expected to become /sapi/framework/health.
            Files.writeString(conf, "location /a { proxy_pass http://gw/actuator/health; }\n"
                    + "location /b { proxy_pass http://gw/api/ecode/serverless/schedule/health; }\n");
            Path hooks = tmp.resolve("upgradeHook");
            Files.createDirectories(hooks.resolve("hotswap"));
            // Needs the module compiled first; the class keeps its package folder so it loads as
            // hotswap.NginxConfigModifier250301.
            Files.copy(Paths.get("target/classes/hotswap/NginxConfigModifier250301.class"),
                    hooks.resolve("hotswap/NginxConfigModifier250301.class"));

            HookUtil.execute("upgrade", hooks.toString());

            assertEquals("location /a { proxy_pass http://gw/sapi/framework/health; }\n"
                    + "location /b { proxy_pass http://gw/sapi/framework/health; }\n", Files.readString(conf));
            try (Stream<Path> files = Files.list(conf.getParent())) {
                // The backup keeps the file name and adds a dash and a 14-digit stamp.
                assertTrue(files.anyMatch(f -> f.getFileName().toString().matches("e10\\.conf-\\d{14}\\.bak")));
            }
        } finally {
            System.clearProperty("emonitor.home");
        }
    }
}
