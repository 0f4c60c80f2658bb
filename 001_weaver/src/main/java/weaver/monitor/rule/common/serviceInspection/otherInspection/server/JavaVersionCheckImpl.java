/*
 * Reports the JDK version used on each machine that hosts E10_MICRO services. config() first keeps
 * one micro-service entry per machine IP, the first one met. It then runs <javaPath>/bin/java
 * -version on each kept entry through ExecShellUtil. From every output line mentioning "java
 * version" or "openjdk version" it takes the quoted version, strips dots, underscores and quotes,
 * and adds one StaticConfig row holding the machine IP and the resulting digit string.
 */
package weaver.monitor.rule.common.serviceInspection.otherInspection.server;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import weaver.monitor.common.ActionType;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.serviceInspection.Config;
import weaver.monitor.rule.common.serviceInspection.inspection.StaticConfig;
import weaver.monitor.rule.common.serviceInspection.util.ExecShellUtil;

public class JavaVersionCheckImpl implements Config {

	@Override
	public String groupName() {
		return "服务JDK版本检查";
	}

	@Override
	public List<StaticConfig> config() {
		List<StaticConfig> resultList=new ArrayList<>();
		List<ServerInfo> serverInfos = new ArrayList<>();
		Set<String> ips = new HashSet<>();
		List<ServerInfo> allServerInfos = ServerInfoManager.getInstance(ActionType.OTHER).getAllServerInfos();
		for (ServerInfo serverInfo : allServerInfos) {
			if(!serverInfo.getServertype().equals("E10_MICRO")) {
				//不是微服务直接跳过
				continue;
			}
			// Deduplicating by IP means several micro services on one machine are checked only
			// once, using the first entry's javaPath.
			if(!ips.contains(serverInfo.getMachineInfo().getIp())){
				serverInfos.add(serverInfo);
				ips.add(serverInfo.getMachineInfo().getIp());
			}
		}
		//Pattern正则匹配引号中的内容
		String pattern = "\"([^\"]+)\"";
        // Compiled once and reused for every output line of every server.
        Pattern r = Pattern.compile(pattern);

		for (ServerInfo serverInfo : serverInfos) {
			String javaHome = serverInfo.getJavaPath();
			// Entries without a Java path are skipped silently and produce no row.
			if(javaHome==null){
				continue;
			}
			String cmd =javaHome.concat("/bin/java -version");
			String mark = "javaVersion";

			String response=null;
			// This overload is called without a timeout argument, unlike the ping and disk tasks.
			response = ExecShellUtil.execShell(serverInfo, cmd, mark);

			// A "No such file or directory" response means the Java path is wrong, so the machine
			// gets no row.
			if(response!=null&&!response.isEmpty()&&!response.contains("No such file or directory")){
				List<String> list = Arrays.asList(response.split("\n"));
				for (String s :list) {
					// Only lines containing "java version" or "openjdk version" are used.
					if(s.contains("java version") || s.contains("openjdk version")) {
						String javaVersion = "";

						//提取""的数字
						String[] split = s.split("\\n");
						//java version "1.8.0_361" ==>180361

						Matcher m = r.matcher(split[0]);
						// Without quotes, the fallback removes only the "java version" text, so an
						// unquoted openjdk line keeps its "openjdk version" words in the value.
						javaVersion = m.find() ? m.group(1) : split[0].replace("java version","");
						// After the quoted version is taken, the dots, underscores and quotes are
						// stripped. For example, "11.0.2" becomes "1102".
						javaVersion = javaVersion.trim().replaceAll("\\.","");
						//下划线替换
						javaVersion = javaVersion.replaceAll("_","").replace("\"","");
						// Each matching line adds its own row, so one machine can appear more than
						// once.
						resultList.add(new StaticConfig(serverInfo.getMachineInfo().getIp(),
								"-",
								"-",
								"javaVersion",
								 javaVersion));
					}

				}
			}
		}
		return resultList;
	}
}
