/*
 * Stores an on/off setting for an SQL agent in the appagentSeting table and switches the agent
 * through HTTP calls made with AppHttpClient. The static block creates the table at class load.
 * querySaveSqlStatus.json reads the row named saveSqlAgent, and updateSaveSqlStatus.json calls the
 * agent pages and then saves the new status. Other operations get null.
 */
package weaver.monitor.rule.common.ui.control;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.http.client.config.RequestConfig;
import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.common.Const;
import weaver.monitor.model.HttpResponse;
import weaver.monitor.rule.common.connect.AppHttpClient;
import weaver.monitor.rule.common.ui.BaseControl;
import weaver.monitor.util.SpringContextUtil;

public class SaveSqlControl extends BaseControl{
	/**
	 * Initialized before the static block below, since static initializers run in textual order,
	 * so it is ready when CREATE TABLE runs.
	 */
	private static  JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);
	private  static final AppHttpClient APP_HTTP_CLIENT;
	private  static final RequestConfig REQUEST_CONFIG;
	
	 static {
		 String sql = "CREATE TABLE appagentSeting ("
			        + " id INTEGER PRIMARY KEY auto_increment,"
			        + "name   VARCHAR(100),"
			        + "status INT"
			        + ")";
		 try {
			 jdbcTemplate.execute(sql);
		}catch (Exception e) {
			// the table may already exist
		}
		   
			APP_HTTP_CLIENT = AppHttpClient.getInstance();
			// Connect, pool-lease and socket read timeouts are each 3000 ms, which bounds how long
			// each agent call waits in each phase.
			REQUEST_CONFIG = RequestConfig.custom()
				.setConnectTimeout(3000).setConnectionRequestTimeout(3000)
				.setSocketTimeout(3000).build();
	}

	public Object doPost(String operation, HttpServletRequest request,
			HttpServletResponse response, Map<String, Object> requestBody) {

		if("querySaveSqlStatus.json".equals(operation)){
			String sql = "select status from appagentSeting where name = 'saveSqlAgent'";
			List<Map<String, Object>> list = jdbcTemplate.queryForList(sql);
			// Only the first row is read. With no row the reply is the string "0", while a stored
			// row returns the column value as the database gives it.
			if(list.size() >0){
				return HttpResponse.createInstance(list.get(0).get("status"));
			}else {
				return HttpResponse.createInstance("0");
			}
		}
		if("updateSaveSqlStatus.json".equals(operation)){
			String sql = "";
			// Concatenation turns 1 into "1" and a missing status into "null". Any value other
			// than "0" or "1" skips both HTTP calls but is still saved.
			String status = requestBody.get("status") + "";
			if("0".equals(status)){
				// In both branches initExceptSecurity.jsp is called before initsqlagent.jsp with
				// op stop or start, and neither response is checked.
				String resp = APP_HTTP_CLIENT.httpGet("/join/initExceptSecurity.jsp", Const.UTF8_CHARSET, REQUEST_CONFIG);
				resp = APP_HTTP_CLIENT.httpGet("/join/initsqlagent.jsp?op=stop", Const.UTF8_CHARSET, REQUEST_CONFIG);
			}
			if("1".equals(status)){
				String resp = APP_HTTP_CLIENT.httpGet("/join/initExceptSecurity.jsp", Const.UTF8_CHARSET, REQUEST_CONFIG);
				resp = APP_HTTP_CLIENT.httpGet("/join/initsqlagent.jsp?op=start", Const.UTF8_CHARSET, REQUEST_CONFIG);
			}


			sql = "select status from appagentSeting where name = 'saveSqlAgent'";
			List<Map<String, Object>> list = jdbcTemplate.queryForList(sql);
			// The first save inserts the row and echoes the status. Later saves update the row and
			// echo the status as well.
			if(list.size() < 1){
				sql = "insert into appagentSeting (name,status) values('saveSqlAgent',?)";
				jdbcTemplate.update(sql, new Object[]{status});
				return HttpResponse.createInstance(status);
			}else {
				sql = "update appagentSeting set status = ? where  name = 'saveSqlAgent'";
				jdbcTemplate.update(sql, new Object[]{status});
				return HttpResponse.createInstance(status);
			}
		}
		
		return null;
	}
}
