/*
 * For each registered nginx around_server, reads its nginx.conf through the shell helper and keeps
 * only lines that declare the main log_format with escape. It then reports one StaticConfig per
 * server. The value is "true" when that grep output contains the expected JSON log format text and
 * "false" otherwise. groupName returns null.
 */
package weaver.monitor.rule.common.serviceInspection.otherInspection.nginx;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import weaver.monitor.common.ActionType;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.serviceInspection.Config;
import weaver.monitor.rule.common.serviceInspection.inspection.StaticConfig;
import weaver.monitor.rule.common.serviceInspection.util.ExecShellUtil;

public class NginxLogFormatCheckImpl implements Config {
	/**
	 * Appended directly to the server directory, so a serverDir of /usr/local/nginx reads
	 * /usr/local/nginx/conf/nginx.conf.
	 */
	public static final String NGINX_CONFIG_PATH="/conf/nginx.conf";

	@Override
	public String groupName() {

		return null;
	}

	@Override
	public List<StaticConfig> config() {
		List<StaticConfig> resultList=new ArrayList<>();
		List<ServerInfo> allServerInfos = ServerInfoManager.getInstance(ActionType.OTHER).getAllServerInfos();

		for (ServerInfo serverInfo : allServerInfos) {
			if(serverInfo.getServertype().equals("around_server") && serverInfo.getServerName().equals("nginx")) {
				String serverDir = serverInfo.getServerDir();
				String response=null;
				// grep matches the two spaces literally, so only a line written as log_format, two
				// spaces, main, two spaces, escape= is returned.
				String cmd="cat " + serverDir + NGINX_CONFIG_PATH + "| grep 'log_format  main  escape='";
				String mark = "cat";
				response= ExecShellUtil.execShell(serverInfo, cmd, mark);
				// Null or empty output, from no matching line or a failed command, adds no row at
				// all for that server rather than a "false" row.
				if(!StringUtils.isEmpty(response)) {
					//日志格式
					String stardLogFormat="log_format  main  escape=json '{\"local_time\": \"$time_iso8601\",\"request\":\"$request_uri\",\"tag\":\"nginx\",\"http_host\":\"$http_host\",\"site_host\":\"$host\"," +
							"\"upstream_server\":\"$upstream_addr\",\"upstream_status\":\"$upstream_status\",\"upstream_response_time\":\"$upstream_response_time\"," +
							"\"remote_addr\": \"$remote_addr\",\"request_time\": $request_time, \"status\": $status,\"request_method\": \"$request_method\", " +
							"\"http_referrer\": \"$http_referer\", \"body_bytes_sent\":$body_bytes_sent, \"request_length\":$request_length, " +
							"\"http_x_forwarded_for\": \"$http_x_forwarded_for\", \"http_user_agent\": \"$http_user_agent\",\"uri\":\"$uri\",\"req_body\":\"$request_body\",\"querys\":\"$query_string\"}';";
					// Plain substring test: spacing, field order and quoting must match the
					// expected text exactly, while extra text before or after it on the line still
					// passes.
					if(response.contains(stardLogFormat)) {
						resultList.add(new StaticConfig(serverInfo.getMachineInfo().getIp(), "-",
							 "-", "nginx_log_format", "true"));
					}else {
						resultList.add(new StaticConfig(serverInfo.getMachineInfo().getIp(), "-",
								"-", "nginx_log_format", "false"));
					}

				}
			}

		}

		return resultList;
	}

}
