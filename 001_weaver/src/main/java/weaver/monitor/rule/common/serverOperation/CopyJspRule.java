/*
 * Copies bundled JSP pages into the application on a schedule, using `AppFileUtils.copyToApp`. The
 * pages are classpath resources found relative to `ServerOperationRule`. The configured
 * `serverType` picks which variant of `Utils.jsp`, `monitorXOperation.jsp` and `ln.jsp` is
 * deployed. `monitorSecurity.jsp` is deployed for every type, after passing through `withSalt`.
 */
package weaver.monitor.rule.common.serverOperation;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;

import weaver.monitor.core.MonitorConfig;
import weaver.monitor.rule.common.template.CronScheduleRuleTemplate;
import weaver.monitor.rule.common.util.AppFileUtils;
import weaver.monitor.util.AESCoder;

public class CopyJspRule extends CronScheduleRuleTemplate {

    @Override
    public void process() {

        try {
            super.logger.info("=============执行Jsp检查=============");
            // Tong, Apusic and WebLogic share the `.tong.local` resources, Tomcat uses
            // `.tomcat.local`, and any other value uses plain `.local`. A null `serverType` throws
            // on `equals`, so nothing is copied.
            if (MonitorConfig.getProperty("serverType").equals("Tong") || MonitorConfig.getProperty("serverType").equals("Apusic")) {
                AppFileUtils.copyToApp(ServerOperationRule.class.getResourceAsStream("Utils.jsp.tong.local"), "Utils.jsp",true);
                AppFileUtils.copyToApp(ServerOperationRule.class.getResourceAsStream("monitorXOperation.jsp.tong.local"), "monitorXOperation.jsp",true);
                AppFileUtils.copyToApp(ServerOperationRule.class.getResourceAsStream("ln.jsp.tong.local"), "ln.jsp",true);
            } else if (MonitorConfig.getProperty("serverType").equals("Tomcat")) {
                AppFileUtils.copyToApp(ServerOperationRule.class.getResourceAsStream("Utils.jsp.tomcat.local"), "Utils.jsp",true);
                AppFileUtils.copyToApp(ServerOperationRule.class.getResourceAsStream("monitorXOperation.jsp.tomcat.local"), "monitorXOperation.jsp",true);
                AppFileUtils.copyToApp(ServerOperationRule.class.getResourceAsStream("ln.jsp.tomcat.local"), "ln.jsp",true);
            } else if (MonitorConfig.getProperty("serverType").equals("WebLogic")) {
                AppFileUtils.copyToApp(ServerOperationRule.class.getResourceAsStream("Utils.jsp.tong.local"), "Utils.jsp",true);
                AppFileUtils.copyToApp(ServerOperationRule.class.getResourceAsStream("monitorXOperation.jsp.tong.local"), "monitorXOperation.jsp",true);
                AppFileUtils.copyToApp(ServerOperationRule.class.getResourceAsStream("ln.jsp.tong.local"), "ln.jsp",true);
            } else {
                AppFileUtils.copyToApp(ServerOperationRule.class.getResourceAsStream("Utils.jsp.local"), "Utils.jsp",true);
                AppFileUtils.copyToApp(ServerOperationRule.class.getResourceAsStream("monitorXOperation.jsp.local"), "monitorXOperation.jsp",true);
                AppFileUtils.copyToApp(ServerOperationRule.class.getResourceAsStream("ln.jsp.local"), "ln.jsp",true);
            }
            // monitorSecurity.jsp has a single variant and is copied for every server type, with the
            // platform's salt, which checks the platform's signed calls.
            AppFileUtils.copyToApp(withSalt(ServerOperationRule.class.getResourceAsStream("monitorSecurity.jsp.local")), "monitorSecurity.jsp",true);

        } catch (Exception e) {
            // A failure here stops any copies not yet made; only this banner is logged, not the
            // exception.
            super.logger.error("=============拷贝Jsp异常=============");
        }
    }

    /** The page with the platform's salt in place of its placeholder. */
    private static InputStream withSalt(InputStream page) throws Exception {
        // The encryption key is initialised before the salt is read, on every call.
        AESCoder.initEncryptionKey();
        // Try-with-resources closes the resource stream once the page has been read, so the caller
        // only owns the returned stream.
        try (InputStream in = page) {
            // The whole page is read as UTF-8 and every `@MONITOR_SALT@` is replaced; a page with
            // two placeholders gets the salt in both places.
            String text = IOUtils.toString(in, StandardCharsets.UTF_8).replace("@MONITOR_SALT@", AESCoder.getSalt());
            // The result is held fully in memory and returned as a new stream in the same UTF-8
            // encoding.
            return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
        }
    }

}
