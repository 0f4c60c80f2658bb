/*
 * Registers a String bean named "s" with the value "33"; creating it sleeps five seconds, so
 * context startup waits that long.
 */
package weaver.monitor.netty.test;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.context.annotation.Bean;
import org.springframework.stereotype.Component;

@Component
public class TConfig {

    private static final Logger logger = LogManager.getLogger(TConfig.class);

    @Bean("s")
    public String gets() throws InterruptedException {
        Thread.sleep(5000);
        return "33";
    }


}
