package weaver.monitor;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;

/**
 * The assembled homes (after package) ship Arthas where ArthasTools runs arthas-boot.jar: the platform's
 * app/arthas (ArthasConstans.ARTHAS_PATH) and a robot home's arthas, with the jars it attaches offline.
 */
class ArthasHomesIT {

    @Test
    void arthasBootAndItsHomeShipInPlatformAndRobotHomes() {
        for (String dir : new String[]{"target/e-monitor/app/arthas", "target/e-monitor-robot/arthas", "target/e-monitor/e-monitor-robot/arthas"}) {
            for (String jar : new String[]{"arthas-boot.jar", "arthas-core.jar", "arthas-agent.jar", "arthas-spy.jar", "arthas-client.jar"}) {
                assertTrue(Files.isRegularFile(Path.of(dir, jar)), dir + "/" + jar);
            }
        }
    }
}
