/*
 * Reads and rewrites middleware configuration values, mainly ports, selected by a match string of
 * the form path[:attribute=value[:attributeName]]. setXmlConfigValue edits the XML itself only
 * when MonitroConfig.appType is TOMCAT. For TONGWEB, BES and APUSIC it runs server.jar through
 * UtilShell and judges success from its JSON reply, and other types return false. appType is
 * filled by MonitroConfig.init(), so that must have run first.
 */
package weaver.monitor.robot.core.util;

import java.io.File;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.Element;

import com.alibaba.fastjson.JSON;

import weaver.monitor.robot.core.constant.AppType;

public class ModifyConfigUtil {
	private ModifyConfigUtil() {
	}

	private static final Logger logger = LogManager.getLogger(ModifyConfigUtil.class);

	/**
	 * 获取xml中的配置（xml有type、value的情况）
	 * 
	 * @param filePath   配置文件路径（全路径）
	 * @param configMatch   匹配方式：元素路径[:属性=值[:属性名]]
	 * @return 获取的配置结果
	 * 
	 */
	public static String getXmlConfigValue(final String filePath, final String configMatch) {
		Document document = XmlUtils.parseXml(new File(filePath));
		// Example: "Connector:protocol='HTTP':port" selects the port attribute of the Connector
		// whose protocol is HTTP, and the quotes around HTTP are stripped before comparing.
		String[] configMatchs = configMatch.split(":");
		int size = configMatchs.length;
		List<Element> elements = XmlUtils.getRouterNameElement(document.getRootElement(), configMatchs[0]);
		if (size == 1) {
			// A bare path returns text only when exactly one element matches, and none or several
			// give null.
			return elements.size() == 1 ? elements.get(0).getTextTrim() : null;
		}
		for (Element el : elements) {
			String[] ats = configMatchs[1].split("=");
			Attribute attribute = XmlUtils.getAttribute(el, ats[0]);
			if (attribute.getValue().equals(ats[1].replace("\"", "").replace("'", ""))) {
				// The first matching element wins: a third part reads that attribute, otherwise
				// its trimmed text is returned.
				if (size == 3)
					return XmlUtils.getAttribute(el, configMatchs[2]).getValue();
				else
					return el.getTextTrim();
			}
		}
		return null;
	}

	/**
	 * 修改xml中的配置（端口号），按中间件类型选择修改方式
	 * 
	 * @param filePath   配置文件路径（全路径）
	 * @param configMatch   匹配方式：元素路径[:属性=值[:属性名]]
	 * @param value   新的配置值
	 * @return 修改的结果
	 * 
	 */
	public static boolean setXmlConfigValue(final String filePath, final String configMatch, final String value) {
		try {
			logger.info("修改端口号开始，中间件类型:{},文件路径:{},端口{}",MonitroConfig.appType,filePath,value);
			if (MonitroConfig.appType == AppType.TOMCAT) {
				Document document = XmlUtils.parseXml(new File(filePath));
				String[] configMatchs = configMatch.split(":");
				int size = configMatchs.length;
				List<Element> elements = XmlUtils.getRouterNameElement(document.getRootElement(), configMatchs[0]);
				// Every element whose attribute matches is changed, not only the first, and the
				// whole document is written back.
				if (size == 1 && elements.size() == 1) {
					elements.get(0).setText(value);
				} else {
					for (Element el : elements) {
						String[] ats = configMatchs[1].split("=");
						Attribute attribute = XmlUtils.getAttribute(el, ats[0]);
						if (attribute.getValue().equals(ats[1].replace("\"", "").replace("'", ""))) {
							if (size == 3)
								XmlUtils.getAttribute(el, configMatchs[2]).setValue(value);
							else
								el.setText(value);
						}
					}
				}
				XmlUtils.writeXml(filePath, document);
			} else if (MonitroConfig.appType == AppType.TONGWEB) {
				// The shell first moves into the part of filePath before "domains", so
				// /opt/tw/domains/d1/conf.xml runs server.jar from /opt/tw/.
				final long overTime = 5400000;
				// tail -1 keeps only the last output line. It is logged, and the result is what it
				// reports (edited).
				String editPort = UtilShell.getInstance().executeScriptJava("cd " + shellQuote(filePath.split("domains")[0])
						+ ";java -jar server.jar tw " + shellQuote(filePath) + " " + shellQuote(value) + "|tail -1", overTime, "editPort", "utf-8");
				logger.info("TONGWEB修改端口号结果{}",editPort);
				return edited(editPort);
			}
			else if (MonitroConfig.appType == AppType.BES) {
				final long overTime = 5400000;
				// BES cuts the path before E10Node/instances and APUSIC before
				// aas/nodes/localhost-mydomain, and if the marker is absent the whole path is
				// used.
				String editPort = UtilShell.getInstance().executeScriptJava("cd " + shellQuote(filePath.split("E10Node/instances")[0])
						+ ";java -jar server.jar bes " + shellQuote(filePath) + " " + shellQuote(value) + "|tail -1", overTime, "editPort", "utf-8");
				logger.info("BES修改端口号结果{}",editPort);
				return edited(editPort);
			}  
			else if (MonitroConfig.appType==AppType.APUSIC) {
				final long overTime = 5400000;
				String editPort = UtilShell.getInstance().executeScriptJava("cd " + shellQuote(filePath.split("aas/nodes/localhost-mydomain")[0])
						+ ";java -jar server.jar aasv10 " + shellQuote(filePath) + " " + shellQuote(value) + "|tail -1", overTime, "editPort", "utf-8");
				logger.info("aasV10修改端口号结果{}",editPort);
				return edited(editPort);
			} 
			else {
				return false;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		
		// Only the TOMCAT branch reaches here, and any exception on the way returns false instead.
		return true;
	}

	/**
	 * server.jar reports the change as JSON with a boolean "status", read as the platform reads
	 * the port script's output (TomcatUtil); any other output, such as a missing jar's error, is a
	 * failed change.
	 */
	private static boolean edited(final String output) {
		// The greedy pattern takes everything from the first '{' to the last '}' on a line. A null
		// output becomes "null", which has no braces, and a missing or false status also counts as
		// failure.
		Matcher json = Pattern.compile("\\{(.*)\\}").matcher(String.valueOf(output));
		return json.find() && Boolean.TRUE.equals(JSON.parseObject(json.group()).getBoolean("status"));
	}

	private static String shellQuote(final String s) {
		// An embedded quote closes the quoting, is emitted inside double quotes and reopens it, so
		// it's becomes 'it'"'"'s' and the shell takes the value literally.
		return "'" + String.valueOf(s).replace("'", "'\"'\"'") + "'";
	}

}
