/*
 * Reads and rewrites the HTTP port and JVM memory settings of the Resin server configuration.
 * getOriInfo reports the current port and -Xmx value, reading a .properties file beside an .xml
 * path or walking the XML server-default element otherwise. change wraps changeConf, which checks
 * the input and rewrites the live Resin 3 or Resin 4 configuration in memory. It writes the
 * result, with a weaver-pf.conf marker file, under a timestamped directory in resinHome and leaves
 * the live file as it is. Both entry points refuse to act on Resin 2, and all paths and the
 * version are read from MonitorConfig once, at class load.
 */
package weaver.monitor.rule.common.ui.conf;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.Element;
import org.json.JSONObject;

import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.core.MonitorConfig;
import weaver.monitor.log.Logger;
import weaver.monitor.rule.common.util.XmlUtils;

/**
 * resin配置文件获取及修改
 */
public class ConfChange {

    private static Logger logger = Logger.getLogger(ConfChange.class);

    /**
     * Its .xml ending decides which of the two formats getOriInfo parses.
     */
    private static final String resinConfPath = (String) MonitorConfig.getProperty("oriServerConf");

    /**
     * changeConf only handles the values "3" and "4"; any other value makes it return false.
     */
    private static final String resinVersin = MonitorConfig.getProperty("ecologyServerVersion").toString();

    private static final String resinHome = MonitorConfig.getProperty("oriServerHome").toString();

    private static final String UPDATE_KEY = "updateResinConf";

    public JSONObject getOriInfo() {
        JSONObject result = new JSONObject();

        if (RuntimeUtil.isResin2()) {
            result.put("msg", "OA使用的resin版本不支持读取相关信息");
            return result;
        }

        StringBuilder sb = new StringBuilder();
        File resinConf = null;
        if (resinConfPath.endsWith(".xml")) {
            // For example resin.xml becomes resin.properties; every ".xml" occurrence in the path
            // is replaced.
            resinConf = new File(resinConfPath.replace(".xml", ".properties"));
            BufferedReader br = null;
            try {
                br = new BufferedReader(new FileReader(resinConf));
                String line = br.readLine();
                while (line != null) {
                    line = line.trim();
                    // app.https lines are excluded because they would also match the app.http
                    // prefix.
                    if (line.startsWith("app.http") && !line.startsWith("app.https")) {
                        String[] strs = line.split(":");
                        // The port is taken only when the line has exactly one colon; "app.http :
                        // 8080" gives " 8080" with its leading space.
                        if (strs != null && strs.length == 2) {
                            sb.append("端口号：").append(strs[1]).append("\t");
                        }
                    } else if (line.startsWith("jvm_args")) {
                        // For "jvm_args : -Xmx2048m -Xms2048m" the match is -Xmx2048, and dropping
                        // the four-character prefix leaves 2048, reported as 2048m.
                        Pattern p = Pattern.compile("-Xmx\\d+");
                        Matcher m = p.matcher(line);
                        if (m.find()) {
                            sb.append("运行内存：").append(m.group().substring(4)).append("m");
                        }
                    } else {
                        // Lines that are neither port nor memory settings read the next line here
                        // and skip the shared read at the loop's end.
                        line = br.readLine();
                        continue;
                    }
                    line = br.readLine();
                }
                br.close();
            } catch (Exception e) {
                logger.error("getOriInfo failed: ", e);
            } finally {
                try {
                    if (br != null) {
                        br.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } else {
            resinConf = new File(resinConfPath);
            try {
                Document doc = XmlUtils.parseXml(resinConf);
                // If cluster or server-default is absent this throws, the catch below logs the
                // path, and the result falls back to the not-set message.
                Element server = doc.getRootElement().element("cluster").element("server-default");
                List<Element> httpElements = server.elements("http");
                // Only the first http element with an address attribute is used, even when it has
                // no port.
                for (Element httpElement : httpElements) {
                    if (httpElement.attribute("address") != null) {
                        Attribute portAttr = httpElement.attribute("port");
                        if (portAttr != null) {
                            sb.append("端口号：").append(portAttr.getText()).append("\t");
                        }
                        break;
                    }
                }
                List<Element> jvmArgElemnts = server.elements("jvm-arg");
                for( Element jvmArgElemnt : jvmArgElemnts ){
                    String jvmArgText = jvmArgElemnt.getTextTrim();
                    if(jvmArgText.startsWith("-Xmx")){
                        sb.append("运行内存: ").append(jvmArgText.substring(4));
                        break;
                    }
                }
            } catch (Exception e) {
                logger.error("解析{}异常",resinConfPath);
            }
        }

        // An empty builder means neither setting was found or parsing failed.
        if (StringUtils.isEmpty(sb.toString())) {
            result.put("msg", "暂未设置");
        } else {
            result.put("msg", sb.toString());
        }
        return result;
    }

    public JSONObject change(String ecologyPort, String ecologyMem) {

        JSONObject result = new JSONObject();
        // success stays true even when changeConf fails; the outcome appears only in the msg text.
        result.put("success", true);

        if (RuntimeUtil.isResin2()) {
            result.put("msg", "OA使用的resin版本不支持修改，请联系客服升级");
            return result;
        }

        StringBuilder msg = new StringBuilder();
        msg.append(changeConf(ecologyPort, ecologyMem) ? "本机修改成功,重启ecology生效" : "本机修改失败");

        result.put("msg", msg);
        return result;

    }


    public boolean changeConf(String ecologyPort, String ecologyMem) {
        logger.info("修改配置："+ecologyPort + ecologyMem);
        // Memory must be plain digits because it is pasted directly into the -Xmx and -Xms values.
        if (!isValidPort(ecologyPort) || ecologyMem == null || !ecologyMem.matches("[0-9]+")) {
            logger.error("端口号或运行内存格式错误");
            return false;
        }
        File resinConf = null;
        File weaverConf = null;
        Stream<String> confContent = null;
        try {
            // Chooses the live file by version: resin.properties for 4, resin.conf for 3; the
            // lines are read lazily, and the outer finally closes the stream.
            if ("4".equals(resinVersin)) {
                confContent = Files.lines(new File(resinHome + File.separator + "conf" + File.separator + "resin.properties").toPath());
            } else if ("3".equals(resinVersin)) {
                confContent = Files.lines(new File(resinHome + File.separator + "conf" + File.separator + "resin.conf").toPath());
            }
            if (confContent == null) {
                logger.error("获取配置文件失败");
                return false;
            }
            List<String> lineContent = null;
            if ("3".equals(resinVersin)) {
                String port = "      <http address=\"*\" port=\"" + ecologyPort + "\"/>";
                // Any run of four or more digits on -Xmx or -Xms jvm-arg lines is replaced, so
                // -Xmx2048m with 4096 becomes -Xmx4096m while -Xmx512m stays unchanged; every http
                // address line becomes one fixed line with address "*" and the new port.
                lineContent = confContent.map(line -> (line.trim()).startsWith("<jvm-arg>-Xmx") ? line.replaceAll("[0-9]{4,}", ecologyMem) : line)
                        .map(line -> (line.trim()).startsWith("<jvm-arg>-Xms") ? line.replaceAll("[0-9]{4,}", ecologyMem) : line)
                        .map(line -> (line.trim()).startsWith("<http address") ? port : line)
                        .collect(Collectors.toList());
            } else if ("4".equals(resinVersin)) {
                // Every app.http line, but not app.https, is replaced whole by this fixed line, so
                // its original spacing is not kept.
                String port = "app.http          :" + ecologyPort;
                // Only runs of four or more digits directly after -Xmx or -Xms on the jvm_args line
                // are replaced.
                lineContent = confContent.map(line -> (line.trim()).startsWith("jvm_args") ? line.replaceAll("(?<=-Xm[xs])[0-9]{4,}", ecologyMem) : line)
                        .map(line -> (line.trim()).startsWith("app.http") && !(line.trim()).startsWith("app.https") ? port : line)
                        .collect(Collectors.toList());
            } else {
                logger.error("获取resin版本失败");
                return false;
            }
            if (lineContent == null) {
                logger.error("修改配置文件失败");
                return false;
            }
            // Each call writes to a new directory stamped to the second,
            // resinHome/permainfile/ec/yyyyMMddHHmmss/conf, so earlier outputs remain; two calls
            // in the same second share one directory.
            File path = new File(resinHome + File.separator
                    + "permainfile" + File.separator + "ec"
                    + File.separator + DateTimeFormatter.ofPattern("yyyyMMddHHmmss").format(LocalDateTime.now())
                    + File.separator + "conf");
            logger.info("创建目录"+path.getAbsolutePath());
            if (!path.isDirectory()) {
                path.mkdirs();
            }
            if ("4".equals(resinVersin)) {
                resinConf = new File(path + File.separator + "resin.properties");
            } else if ("3".equals(resinVersin)) {
                resinConf = new File(path + File.separator + "resin.conf");
            }
            // The marker sits in the timestamp directory, one level above conf, and holds a single
            // CREATE| line built from resinHome and conf.
            weaverConf = new File(path.getParent() + File.separator + "weaver-pf.conf");
            BufferedWriter bw = null;
            try {
                bw = new BufferedWriter(new FileWriter(resinConf));
                for (String line : lineContent) {
                    bw.write(line);
                    bw.newLine();
                }
                bw.flush();
                bw.close();
            } catch (IOException e) {
                // Write failures are logged, and the method returns false.
                logger.error("创建文件失败：" + e);
                return false;
            } finally {
                if (bw != null) {
                    try {
                        bw.close();
                    } catch (IOException e) {
                        logger.error(e);
                    }
                }
            }

            // A failed marker write is only logged, and changeConf still returns true.
            try {
                bw = new BufferedWriter(new FileWriter(weaverConf));
                bw.write("CREATE|" + resinHome + "conf");
                bw.flush();
                bw.close();
            } catch (IOException e) {
                logger.error("创建文件失败" + e);
            } finally {
                if (bw != null) {
                    try {
                        bw.close();
                    } catch (IOException e) {
                        logger.error(e);
                    }
                }
            }

        } catch (IOException e) {
            logger.error("获取配置文件失败" + e);
            return false;
        } finally {
            // Closing the Files.lines stream releases the file handle it holds open.
            if (confContent != null) {
                confContent.close();
            }
        }
        return true;
    }

    private static boolean isValidPort(String port) {
        // The 1-to-5 digit check keeps parseInt from overflowing; values such as "0" and "70000"
        // then fail the range test.
        if (port == null || !port.matches("[0-9]{1,5}")) {
            return false;
        }
        int value = Integer.parseInt(port);
        return value > 0 && value <= 65535;
    }

    public static ConfChange getInstance(){
        return ConfChangeHolder.instance;
    }

    /**
     * The holder defers creating the instance until getInstance first loads this class.
     */
    private static class ConfChangeHolder{
        private static final ConfChange instance = new ConfChange();
    }
}
