/*
 * Starts an Arthas tunnel server in the background once, when the class is loaded, not on each
 * scheduled run. A static block runs init on a new thread; init calls editShell to fill the shell
 * template with the JDK root and ARTHAS_HOME and write it under the web app's cmd folder, then
 * runs that script with sh through UtilShell. The script checks ps output and launches the jar
 * with nohup only when no matching process exists, so a second run just prints a message.
 */
package weaver.monitor.rule.common.ui.arthas;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.log.Logger;
import weaver.monitor.rule.template.SimpleScheduleExecutableTemplate;
import weaver.monitor.util.UtilShell;

public class ArthasTunnetProcessStart extends SimpleScheduleExecutableTemplate {

    /**
     * The jar and its nohup.out log are expected in this folder, since it replaces every
     * :arthas-home in the template.
     */
    public static final String ARTHAS_HOME = RuntimeUtil.getWebAppRootPath() + File.separator + "arthas";
    private final static Logger logger = Logger.getLogger(InitializationArthasPort.class);
    /**
     * Placeholders :java-bin-home and :arthas-home are filled by editShell; java runs from the
     * JDK's bin folder with a fixed 500 MB heap.
     */
    private static String shellTemplate = "#!/bin/bash\n" +
            "\n" +
            "process=$(ps -ef | grep \"arthas-tunnel-server-0.0.1-SNAPSHOT.jar\" | grep -v grep)\n" +
            "\n" +
            "if [ -n \"$process\" ]; then\n" +
            "  echo \"arthas-tunnel-server is already running.\"\n" +
            "else\n" +
            "  nohup :java-bin-home/bin/./java -Xms500m -Xmx500m -jar :arthas-home/arthas-tunnel-server-0.0.1-SNAPSHOT.jar >:arthas-home/nohup.out 2>&1 &\n" +
            "  echo \"arthas-tunnel-server started.\"\n" +
            "fi\n" +
            "\n";

    static {
        //run asynchronously
        new Thread(ArthasTunnetProcessStart::init).start();
    }

    /**
     * Left empty because the start happens in init, which the static block triggers.
     */
    @Override
    public void process() {

    }

    /**
     * description: writes the start script and starts the arthas tunnel server
     */
    public static boolean init() {
        try {
            logger.error("\u542f\u52a8arthas-tunnel\u5f00\u59cb");
            // For a root of /app this gives /app/cmd/start-arthasTunnel.sh, and editShell rewrites
            // it on each call.
            String shellPath = String.format("%s%s%s%s%s",RuntimeUtil.getWebAppRootPath(), File.separator,"cmd",File.separator,"start-arthasTunnel.sh");
            editShell(shellPath);

            if(!(new File(shellPath).exists())){
                logger.error("kill arthas process error , shellPath not exists : {} ",shellPath);
            }
            List<String> cmds = new ArrayList<>();
            cmds.clear();
            cmds.add("sh");
            cmds.add(shellPath);
            // The script backgrounds java, so it returns its echo line well within the 3000 ms
            // limit; empty output is only logged.
            String line = UtilShell.getInstance().doLinuxShell(cmds,null, "", 3000L, "start arthas tunnel process");
            if(StringUtils.isEmpty(line)){
                logger.error("ArthasTunnetProcessStart\u6267\u884c\u5f02\u5e38");
            }

            logger.error("\u542f\u52a8arthas-tunnel\u7ed3\u675f");

            // True even when the output was empty or the script was missing; false only when
            // something threw.
            return true;
        } catch (Throwable throwable) {
            throwable.printStackTrace();
            return false;
        }
    }

    public static void editShell(String filePath) throws IOException{
        // Removes "/jre" from java.home so the path names the JDK root, e.g. /opt/jdk/jre becomes
        // /opt/jdk. Only a trailing "/jre" is removed.
        String jdkPath = StringUtils.removeEnd(System.getProperty("java.home"), "/jre");
        File file=new File(filePath);
        String shellContent = "";
        try {
            //fill in the template
            shellContent = shellTemplate.replace(":java-bin-home",jdkPath).replace(":arthas-home", ARTHAS_HOME);
            Writer writer = null;
            try {
                // FileOutputStream truncates an existing script, and throws if the cmd folder does
                // not exist.
                writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), "UTF-8"));
                writer.write(shellContent);
            } catch (Exception e) {
                logger.error(e.toString());
                // Rethrown so the outer catch logs it too and init returns false.
                throw e;
            } finally {
                // Closing flushes the BufferedWriter; without it the script could stay partly
                // unwritten before sh runs it.
                try {
                    if (writer != null) {
                        writer.close();
                    }
                } catch (IOException e) {
                    logger.error(e.toString());
                }
            }
        } catch (Exception e) {
            logger.error(e.getMessage(),e);
            throw e;
        }


    }
}
