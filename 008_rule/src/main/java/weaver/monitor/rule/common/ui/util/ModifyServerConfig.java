/*
 * Injects a -javaagent option into server launch settings: the jvm-arg elements of resin.conf, the
 * jvm_args line of resin.properties, the JAVA_OPTS line of the catalina script, a .vmoptions file,
 * and a registry value set through reg commands. Each file editor first scans the file and
 * remembers the number of the last matching line; the resin and catalina editors stop early if
 * that kind of line already contains the agent name. The editor then copies the file to a .pfbak
 * backup and regenerates the live file line by line from that backup, adding the option at the
 * remembered line. The exist* methods repeat the scan without writing, and exeSh runs a shell
 * command, used for chmod after a rewrite, by piping it into /bin/bash.
 */
package weaver.monitor.rule.common.ui.util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.SystemUtils;

import weaver.monitor.rule.common.util.WindowsOP;

/**
 * Holds only static helpers and keeps no state between calls.
 */
public class ModifyServerConfig {

    /**
     * 在 resin 配置中追加 -javaagent 参数（resinV 为 3 或 4）
     */
    public static void modifyECConf(File file, String s, int resinV, String jarpath) throws Exception {
        // The first pass only records the 1-based number of the last arg line. Any resinV other
        // than 3 or 4 runs neither loop and leaves inline at 0, so nothing is written.
        BufferedReader in = new BufferedReader(new FileReader(file));

        String lineString;
        int inline = 0;
        int line = 0;
        if (resinV == 3) {
            while ((lineString = in.readLine()) != null) {
                line++;
                String triml = lineString.trim();
                if (triml.startsWith("<jvm-arg>") && triml.endsWith("</jvm-arg>")) {
                    // The text after the 9-character <jvm-arg> prefix is searched for s; a match
                    // means the agent is already configured, so the file is left untouched.
                    if (triml.substring(9, triml.length() - 8).contains(s)) {
                        in.close();
                        return;
                    }
                    // This is overwritten on each match, so the new arg goes after the last
                    // jvm-arg line in the file.
                    inline = line;
                }
            }
        }

        if (resinV == 4) {
            while ((lineString = in.readLine()) != null) {
                line++;
                String triml = lineString.trim();
                if (triml.startsWith("jvm_args")) {
                    // The text after the 8-character jvm_args key, including its separator, is
                    // searched for s.
                    if (triml.substring(8).contains(s)) {
                        in.close();
                        return;
                    }
                    System.out.println(lineString);
                    inline = line;
                }
            }
        }

        in.close();

        // inline stays 0 when no arg line exists; in that case no backup is made and the file is
        // not touched.
        if (inline != 0) { // 需要修改
            String lineS;
            int linecount;
            if (resinV == 3) {
                // The backup is also the read source, because the writer below truncates
                // resin.conf in the same directory as soon as it is opened.
                File newconf = new File(file.getParent() + File.separator + "resin.conf.pfbak");
                FileUtils.copyFile(file, newconf); //备份
                BufferedReader in1 = new BufferedReader(new FileReader(newconf));
                PrintWriter out = new PrintWriter(new BufferedWriter(new FileWriter(new File(newconf.getParent() + File.separator + "resin.conf"))));
                linecount = 0;
                while ((lineS = in1.readLine()) != null) {
                    if (++linecount == inline) {
                        System.out.println("WRITING CONF...");
                        // This runs once, since linecount equals inline only once; for example,
                        // jarpath /opt/agent and s agent.jar give -javaagent:/opt/agent/agent.jar,
                        // using the platform separator.
                        s = "-javaagent:" + jarpath + File.separator + s;
                        // The new element follows the matched line's text after an embedded
                        // newline and tab, so the output has one more line than the input.
                        out.println(lineS.concat("\n\t  <jvm-arg>" + s + "</jvm-arg>"));
                        System.out.println(lineS);
                    } else {
                        out.println(lineS);
                    }
                }
                out.close();
                in1.close();
            } else if (resinV == 4) {
                File newconf = new File(file.getParent() + File.separator + "resin.properties.pfbak");
                FileUtils.copyFile(file, newconf); //备份
                BufferedReader in1 = new BufferedReader(new FileReader(newconf));
                String path = newconf.getParent() + File.separator + "resin.properties";
                PrintWriter out = new PrintWriter(new BufferedWriter(new FileWriter(new File(path))));
                linecount = 0;
                while ((lineS = in1.readLine()) != null) {
                    if (++linecount == inline) {
                        s = "-javaagent:" + jarpath + File.separator + s;
                        // The option joins the existing jvm_args line, separated by a space,
                        // rather than adding a new line.
                        out.println(lineS.concat(" " + s));
                    } else {
                        out.println(lineS);
                    }
                }
                // On Linux the rewritten file's mode is set to 644 through exeSh, and its boolean
                // result is ignored.
                if (SystemUtils.IS_OS_LINUX) {
                    exeSh("chmod 644 " + path);
                }
                out.close();
                in1.close();
            }
        }
    }


    /**
     * Chooses the line prefix and script name for the running OS. Linux gets JAVA_OPTS= with
     * catalina.sh, Windows gets set "JAVA_OPTS= with catalina.bat, and any other system keeps set
     * "JAVA_OPTS= with catalina.sh. Creating a missing line is never requested here.
     */
    public static void modifyTomcatConf(File file, String s, String jarpath) throws Exception {
        String jopt = "set \"JAVA_OPTS=";
        if (SystemUtils.IS_OS_LINUX) {
            jopt = "JAVA_OPTS=";
        }
        String catalina = "catalina.sh";
        if (SystemUtils.IS_OS_WINDOWS) {
            catalina = "catalina.bat";
        }
        modifyTomcatConf(file, s, jarpath, jopt, false, catalina);
    }

    /**
     * Rewrites the script named by catalina in the input file's directory so that the last line
     * starting with jopt carries the agent. When no such line exists and iscreate is true, a new
     * jopt line is inserted instead. If a jopt line already contains s, the method returns without
     * writing.
     */
    public static void modifyTomcatConf(File file, String s, String jarpath, String jopt, boolean iscreate, String catalina) throws Exception {
        BufferedReader in = new BufferedReader(new FileReader(file));

        String lineString;
        int inline = 0, line = 0;
        System.out.println("modifyTomcatConf:" + file);
        System.out.println("modifyTomcatConf jarpath:" + jarpath);
        while ((lineString = in.readLine()) != null) {
            line++;
            String triml = lineString.trim();
            if (triml.startsWith(jopt)) {
                // An occurrence of s anywhere on the trimmed line counts as already installed.
                if (triml.contains(s)) {
                    System.out.println("modifyTomcatConf 1:" + triml);
                    in.close();
                    return;
                }
                inline = line;
            }
        }
        in.close();

        if (inline != 0) { // 需要修改
            String lineS;
            int linecount;

            // The script named by catalina in this directory is truncated and regenerated from the
            // .pfbak copy.
            File newconf = new File(file.getParent() + File.separator + catalina + ".pfbak");
            FileUtils.copyFile(file, newconf);
            BufferedReader in1 = new BufferedReader(new FileReader(newconf));
            String confpath = newconf.getParent() + File.separator + catalina;
            File conffile = new File(confpath);
            PrintWriter out = new PrintWriter(new BufferedWriter(new FileWriter(conffile)));
            linecount = 0;
            while ((lineS = in1.readLine()) != null) {
                if (++linecount == inline) {
                    String tmp = lineS.trim();
                    System.out.println("modifyTomcatConf 2:" + tmp);
                    s = "-javaagent:" + jarpath + File.separator + s;
                    System.out.println("modifyTomcatConf 3:" + s);
                    // The option goes just before the trimmed line's last character, which is
                    // taken to be the closing quote. For example, JAVA_OPTS="-Xmx1g" becomes
                    // JAVA_OPTS="-Xmx1g -javaagent:/opt/agent/agent.jar". The trimmed text is what
                    // gets written, so this line loses its leading indentation.
                    out.println(tmp.substring(0, tmp.length() - 1).concat(" " + s + tmp.substring(tmp.length() - 1)));
                } else {
                    out.println(lineS);
                }
            }
            // Any failure of the permission change is swallowed so the method still closes its
            // streams.
            try {
                if (SystemUtils.IS_OS_LINUX) {
                    exeSh("chmod 755 " + confpath);
                }
            } catch (Exception e) {
            }
            out.close();
            in1.close();

        } else if (iscreate) {
            // Reached only when no jopt line was found and iscreate is set; a new jopt line is
            // added that quotes the whole agent option.
            File newconf = new File(file.getParent() + File.separator + catalina + ".pfbak");
            FileUtils.copyFile(file, newconf);
            BufferedReader in1 = new BufferedReader(new FileReader(newconf));
            String confpath = newconf.getParent() + File.separator + catalina;
            File conffile = new File(confpath);
            PrintWriter out = new PrintWriter(new BufferedWriter(new FileWriter(conffile)));
            s = "-javaagent:" + jarpath + File.separator + s;
            String lineS;
            boolean written = false;
            while ((lineS = in1.readLine()) != null) {
                // The new line goes before the first line not starting with #!, so a shebang stays
                // first. For example, #!/bin/sh followed by umask 022 is written as #!/bin/sh,
                // then JAVA_OPTS="-javaagent:...", then umask 022.
                if (!written && !lineS.startsWith("#!")) {
                    out.println(jopt + "\"" + s + "\"");
                    written = true;
                }
                out.println(lineS);
            }
            // An empty file, or one made only of #! lines, gets the option appended at the end.
            if (!written) {
                out.println(jopt + "\"" + s + "\"");
            }
            System.out.println("modifyTomcatConf:" + jopt + "\"" + s + "\"");
            try {
                if (SystemUtils.IS_OS_LINUX) {
                    exeSh("chmod 755 " + confpath);
                }
            } catch (Exception e) {
            }
            out.close();
            in1.close();
        }
        // The early return skips this log line; when nothing was written, s is still the bare
        // name.
        System.out.println("modifyTomcatConf:" + s + ":" + jarpath);
    }

    /**
     * Runs reg query for the Options value under the service's Java parameters key and returns
     * whatever WindowsOP.cmdForString produces.
     */
    public static String getWindowsRegistry() {
        List<String> command = new ArrayList<String>();
        command.add("reg");
        command.add("query");
        command.add("\"HKEY_LOCAL_MACHINE\\SOFTWARE\\Wow6432Node\\Apache Software Foundation\\Procrun 2.0\\ebridge_tomcat\\Parameters\\Java\"");
        command.add("/v");
        command.add("Options");
        String rs = WindowsOP.cmdForString(command);
        return rs;

    }


    /**
     * Appends the agent option to the REG_MULTI_SZ Options value. The queried text is joined to
     * the new entry with \0, the separator reg add uses between multi-string entries. The result
     * is written back with reg add, with y piped in to confirm the overwrite.
     */
    public static void modifyWindowsRegistry(String s, String jarpath) throws Exception {
        s = "-javaagent:" + jarpath + File.separator + s;
        List<String> command = new ArrayList<String>();
        command.add("reg");
        command.add("query");
        command.add("\"HKEY_LOCAL_MACHINE\\SOFTWARE\\Wow6432Node\\Apache Software Foundation\\Procrun 2.0\\ebridge_tomcat\\Parameters\\Java\"");
        command.add("/v");
        command.add("Options");
        String rs = WindowsOP.cmdForString(command);

        // For example, rs -Xmx1g and agent.jar under C:\agent give
        // "-Xmx1g\0-javaagent:C:\agent\agent.jar".
        String conts = "\"" + rs + "\\0" + s + "\"";

        command = new ArrayList<String>();
        command.add("echo");
        command.add("y");
        command.add("|");
        command.add("reg");
        command.add("add");
        command.add("\"HKEY_LOCAL_MACHINE\\SOFTWARE\\Wow6432Node\\Apache Software Foundation\\Procrun 2.0\\ebridge_tomcat\\Parameters\\Java\"");
        command.add("/v");
        command.add("Options");
        command.add("/t");
        command.add("REG_MULTI_SZ");
        command.add("/d");
        command.add(conts);
        WindowsOP.cmdForString(command);
    }

    /**
     * A read-only version of modifyECConf's first pass. It returns true as soon as an arg line
     * contains s, and false otherwise, including for any resinV other than 3 or 4.
     */
    public static boolean existResinConf(File file, String s, int resinV) throws IOException {
        BufferedReader in = new BufferedReader(new FileReader(file));
        String lineString;
        String triml;
        if (resinV == 3) {
            while ((lineString = in.readLine()) != null) {
                triml = lineString.trim();
                if (triml.startsWith("<jvm-arg>") && triml.endsWith("</jvm-arg>")) {
                    if (triml.substring(9, triml.length() - 8).contains(s)) {
                        in.close();
                        return true;
                    }
                }
            }
        } else if (resinV == 4) {
            while ((lineString = in.readLine()) != null) {
                triml = lineString.trim();
                if (triml.startsWith("jvm_args")) {
                    if (triml.substring(8).contains(s)) {
                        in.close();
                        return true;
                    }
                }
            }
        }
        in.close();
        return false;
    }

    /**
     * Only lines that start with JAVA_OPTS= after trimming are checked, so lines of the form set
     * "JAVA_OPTS= never match.
     */
    public static boolean existTomcatConf(File file, String s) throws IOException {
        BufferedReader in = new BufferedReader(new FileReader(file));
        String lineString;
        String triml;
        while ((lineString = in.readLine()) != null) {
            triml = lineString.trim();
            if (triml.startsWith("JAVA_OPTS=")) {
                if (triml.contains(s)) {
                    in.close();
                    return true;
                }
            }
        }
        in.close();
        return false;
    }

    /**
     * No presence check is made, so each call adds one more agent line after the last line
     * starting with -javaagent. The output always goes to external.vmoptions in the same
     * directory, whatever the input is named, while the backup keeps the input's own name plus
     * .pfbak.
     */
    public static void modifyTongConf(File file, String s, String jarpath) throws Exception {
        BufferedReader in = new BufferedReader(new FileReader(file));

        String lineString;
        int inline = 0;
        int line = 0;

        while ((lineString = in.readLine()) != null) {
            line++;
            String triml = lineString.trim();
            if (triml.startsWith("-javaagent")) {
                inline = line;
            }
        }

        in.close();

        if (inline != 0) { // 需要修改
            String lineS;
            int linecount;

            File newconf = new File(file.getParent() + File.separator + file.getName() + ".pfbak");
            FileUtils.copyFile(file, newconf); //备份
            BufferedReader in1 = new BufferedReader(new FileReader(newconf));
            PrintWriter out = new PrintWriter(new BufferedWriter(new FileWriter(new File(newconf.getParent() + File.separator + "external.vmoptions"))));
            linecount = 0;
            while ((lineS = in1.readLine()) != null) {
                if (++linecount == inline) {
                    System.out.println("WRITING CONF...");
                    s = "-javaagent:" + jarpath + File.separator + s;
                    // The option goes on its own line directly after the matched -javaagent line.
                    out.println(lineS.concat("\n" + s));
                    System.out.println(lineS);
                } else {
                    out.println(lineS);
                }
            }
            out.close();
            in1.close();
        }
    }

    /**
     * Starts /bin/bash with /bin as its working directory, writes cmd and then exit to its stdin,
     * and waits for the shell to end. It returns true even if bash could not be started, since
     * that IOException is only printed. It returns false when waiting is interrupted or another
     * exception occurs, and it never reads the command's exit status.
     */
    public static boolean exeSh(String cmd) {
        Runtime run = null;
        Process proc = null;
        try {
            run = Runtime.getRuntime();

            File wd = new File("/bin");

            try {
                proc = run.exec("/bin/bash", null, wd);
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (proc != null) {
                // Autoflush makes each println reach bash at once; otherwise the commands could
                // stay buffered while waitFor blocks.
                PrintWriter out = new PrintWriter(new BufferedWriter(new OutputStreamWriter(proc.getOutputStream())), true);
                out.println(cmd);
                out.println("exit");
                proc.waitFor();
                out.close();
            }
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            if (proc != null) {
                // destroy in finally ends the shell if waitFor was interrupted or an exception
                // occurred.
                proc.destroy();
            }
        }
    }

}
