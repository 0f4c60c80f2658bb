package weaver.monitor.robot.upgrade.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** The robot's upgrade writes new nginx locations into the business server block of nginx.conf. */
class NginxConfigTextEditorTest {

    private static final String CONFIG = String.join("\n",
            "server {",
            "    listen 443 ssl;",
            "    location / {",
            "        proxy_pass http://127.0.0.1:10600;",
            "    }",
            "}",
            "server {",
            "    listen 80;",
            "    location /api {",
            "        proxy_pass http://weaver-gateway;",
            "    }",
            "    location / {",
            "        root /old;",
            "    }",
            "}",
            "");

    @Test
    void insertsNewLocationBeforeApiAndReplacesExistingOneInBusinessServerOnly() {
        String updated = NginxConfigTextEditor.upsertLocationsIntoBusinessServer(CONFIG,
                "location /foo {\n  alias /data/foo;\n}\nlocation / {\n  root /new;\n}");

        String[] servers = updated.split("(?m)^server \\{");
        // the 443 server that only proxies to the local 10600 port is left as it was
        assertEquals(CONFIG.split("(?m)^server \\{")[1], servers[1]);
        String business = servers[2];
        assertTrue(business.indexOf("location /foo {") < business.indexOf("location /api {"), business);
        assertTrue(business.contains("    location /foo {\n        alias /data/foo;\n    }"), business);
        assertTrue(business.contains("root /new;") && !business.contains("root /old;"), business);
    }

    @Test
    void writesIntoTheServerListeningOnTheLocal10600AddressAndPort() {
        String config = "server {\n    listen 8080;\n    location / {\n        root /other;\n    }\n}\n"
                + "server {\n    listen 127.0.0.1:10600;\n    location / {\n        root /old;\n    }\n}\n";

        String updated = NginxConfigTextEditor.upsertLocationsIntoBusinessServer(config, "location /foo {\n  alias /data/foo;\n}");

        String[] servers = updated.split("(?m)^server \\{");
        assertEquals(config.split("(?m)^server \\{")[1], servers[1]);
        assertTrue(servers[2].contains("location /foo {"), updated);
    }

    @Test
    void leavesConfigAloneWithoutNewBlocksAndRefusesConfigWithoutServer() {
        assertSame(CONFIG, NginxConfigTextEditor.upsertLocationsIntoBusinessServer(CONFIG, "# nothing"));
        assertThrows(IllegalStateException.class,
                () -> NginxConfigTextEditor.upsertLocationsIntoBusinessServer("events {}\n", "location /x {\n}"));
    }
}
