/*
 * Stores and reads configuration inspection results and fix records in two tables,
 * config_check_result and config_fix_history, through a Spring-managed JdbcTemplate. Each write
 * method stamps a whole list with one create_time, so a single run can later be fetched by that
 * time. The time-list queries return the distinct run times, and the detail queries take one of
 * those times back as a string. Row mappers rebuild result objects from rows, and praseResult
 * turns a check run into a map keyed by project for display.
 */
package weaver.monitor.rule.common.serviceInspection.dao;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.sql.DataSource;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.object.BatchSqlUpdate;

import weaver.monitor.rule.common.serviceInspection.inspection.ConfigCheckResult;
import weaver.monitor.rule.common.serviceInspection.inspection.ConfigFixHistory;
import weaver.monitor.rule.common.serviceInspection.inspection.StaticConfig;
import weaver.monitor.util.SpringContextUtil;

/**
 * The JdbcTemplate is taken from the Spring context when the instance is created, so the context
 * must be ready before this DAO is constructed.
 */
public class CheckResultDao {

	/**
	 * Rebuilds a check result from one row, placing ip, servername, filename, itemname and
	 * itemvalue into a nested StaticConfig. It reads the columns by name, so every select that
	 * uses it must return all eleven columns.
	 */
	class ConfigCheckResultRowMapper implements RowMapper<ConfigCheckResult> {
		@Override
		public ConfigCheckResult mapRow(ResultSet resultSet, int rowNum) throws SQLException {
			//服务器检查结果封装
			StaticConfig sc = new StaticConfig(resultSet.getString("ip"), resultSet.getString("servername"),
					resultSet.getString("filename"), resultSet.getString("itemname"), resultSet.getString("itemvalue"));
			//服务器检测结果
			ConfigCheckResult ccr = new ConfigCheckResult(resultSet.getString("groupname"),resultSet.getString("project"),sc,
					resultSet.getString("recommendedvalue"),
					resultSet.getString("msg"),
					resultSet.getString("flag"),
					resultSet.getString("color"));
			return  ccr;
		}	
	}
	/**
	 * Same pattern as the check-result mapper, but the row's result column takes the place of msg,
	 * flag and color.
	 */
	class ConfigFixHistoryRowMapper implements RowMapper<ConfigFixHistory> {
		@Override
		public ConfigFixHistory mapRow(ResultSet resultSet, int rowNum) throws SQLException {
			//服务器检查结果封装
			StaticConfig sc = new StaticConfig(resultSet.getString("ip"), resultSet.getString("servername"),
					resultSet.getString("filename"), resultSet.getString("itemname"), resultSet.getString("itemvalue"));
			//修复记录
			ConfigFixHistory ccr = new ConfigFixHistory(resultSet.getString("groupname"),resultSet.getString("project"),sc,
					resultSet.getString("recommendedvalue"),
					resultSet.getString("result"));
			return  ccr;
		}	
	}

	private JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);

	/**
	 * The twelve placeholders follow the column order, and the values array and types array in
	 * batchInsert must keep that same order.
	 */
	private final String SQL_INSERT_CONFIGCHECKRESULT = "INSERT INTO config_check_result ( groupname,project, ip, servername, filename, itemname, itemvalue, recommendedvalue, msg ,flag,color,create_time )"
			+ "VALUES( ?,?,?,?,?,?,?,?,?,?,?,?)";	
	private final String SQL_INSERT_CONFIGFIXHISTORY = "INSERT INTO config_fix_history ( groupname,project, ip, servername, filename, itemname, itemvalue, recommendedvalue, result ,create_time )"
			+ "VALUES( ?,?,?,?,?,?,?,?,?,?)";	
	
	/**
	 * Exact match on create_time, so only the rows written together in one batch call come back.
	 */
	private final String SQL_SELECT_CONFIGCHECKRESULT = "select groupname,project, ip, servername, filename, itemname, itemvalue, recommendedvalue, msg ,flag,color from config_check_result where create_time = ?";	
	private final String SQL_SELECT_CONFIGFIXHISTORY = "select groupname,project, ip, servername, filename, itemname, itemvalue, recommendedvalue, result from config_fix_history where create_time = ?";	
	/**
	 * Returns only the rows marked 'wrong' from the most recent run over the whole table.
	 */
	private final String SQL_SELECT_CONFIGCHECK_NEEDFIX_RESULT = "select groupname,project, ip, servername, filename, itemname, itemvalue, recommendedvalue, msg ,flag,color from config_check_result where create_time = (select max(create_time) from config_check_result) and flag='wrong' ";	
	/**
	 * Keeps 'wrong' rows whose create_time equals the latest create_time of any group. A run that
	 * is the newest for at least one group therefore contributes all of its 'wrong' rows.
	 */
	private final String SQL_SELECT_CONFIGCHECK_NEEDFIX_RESULT2 = "select groupname,project, ip, servername, filename, itemname, itemvalue, recommendedvalue, msg ,flag,color from config_check_result where create_time IN ( SELECT MAX( create_time ) FROM config_check_result GROUP BY groupname ) and flag='wrong' ";	
	/**
	 * Formats with MySQL DATE_FORMAT, where %T is hh:mm:ss, giving strings such as 2000-01-01
	 * 08:30:00 to the second. DISTINCT folds each run into one entry, newest first.
	 */
	private final String SQL_SELECT_CHECKTIMES = "select distinct DATE_FORMAT(create_time, '%Y-%m-%d %T') create_time from config_check_result order by create_time desc ";
	private final String SQL_SELECT_FIXTIMES = "select distinct DATE_FORMAT(create_time, '%Y-%m-%d %T') create_time from config_fix_history order by create_time desc ";


	//批量插入检查结果到数据库
	public Object batchInsert(Timestamp create_time,  List<ConfigCheckResult> configCheckResultList) {
		DataSource dataSource = jdbcTemplate.getDataSource();
		BatchSqlUpdate bsu = new BatchSqlUpdate(dataSource,SQL_INSERT_CONFIGCHECKRESULT);  
		// Parameter sets are queued and sent in groups of 1000, so a list of 2500 goes out as
		// 1000, 1000 and then 500 on flush.
		bsu.setBatchSize(1000);	 
		// Eleven VARCHARs and one TIMESTAMP, matching the insert's placeholders position by
		// position.
		bsu.setTypes(new int[]{Types.VARCHAR,Types.VARCHAR,Types.VARCHAR,Types.VARCHAR,Types.VARCHAR,Types.VARCHAR,Types.VARCHAR,Types.VARCHAR,Types.VARCHAR,Types.VARCHAR,Types.VARCHAR,Types.TIMESTAMP});
		for(ConfigCheckResult ccr:configCheckResultList) {
			bsu.update(new Object[]{ccr.getGroup(),ccr.getProject(),ccr.getStaticConfig().getIp(),ccr.getStaticConfig().getServerName(),
					ccr.getStaticConfig().getFileName(),ccr.getStaticConfig().getItemName(),ccr.getStaticConfig().getItemValue(),
					ccr.getRecommendedValue(),ccr.getMsg(),ccr.getFlag(),ccr.getColor(),create_time});	
		}
		// Sends the rows still queued below the batch size. Without it, an input of fewer than
		// 1000 rows would never be written.
		bsu.flush();
		return "success";
	}
	//批量插入修复结果到数据库
	public Object batchInsertFixHistory(Timestamp create_time,  List<ConfigFixHistory> configCheckResultList) {
		DataSource dataSource = jdbcTemplate.getDataSource();
		BatchSqlUpdate bsu = new BatchSqlUpdate(dataSource,SQL_INSERT_CONFIGFIXHISTORY);  
		bsu.setBatchSize(1000);	 
		// Ten types for the ten fix-history placeholders, with the timestamp last.
		bsu.setTypes(new int[]{Types.VARCHAR,Types.VARCHAR,Types.VARCHAR,Types.VARCHAR,Types.VARCHAR,Types.VARCHAR,Types.VARCHAR,Types.VARCHAR,Types.VARCHAR,Types.TIMESTAMP});
		for(ConfigFixHistory ccr:configCheckResultList) {
			bsu.update(new Object[]{ccr.getGroup(),ccr.getProject(),ccr.getStaticConfig().getIp(),ccr.getStaticConfig().getServerName(),
					ccr.getStaticConfig().getFileName(),ccr.getStaticConfig().getItemName(),ccr.getStaticConfig().getItemValue(),
					ccr.getRecommendedValue(),ccr.getResult(),create_time});	
		}
		bsu.flush();
		return "success";
	}
	//根据时间查询检查结果
	public List<ConfigCheckResult> queryForDetailList(String create_time) {
		List<ConfigCheckResult> configCheckResultList = jdbcTemplate.query(SQL_SELECT_CONFIGCHECKRESULT, new Object[]{create_time}, new ConfigCheckResultRowMapper());
		return configCheckResultList;
	}

	//查询修复记录
	public List<ConfigFixHistory> queryForFixHistoryList(String create_time) {
		List<ConfigFixHistory> configCheckResultList = jdbcTemplate.query(SQL_SELECT_CONFIGFIXHISTORY, new Object[]{create_time}, new ConfigFixHistoryRowMapper());
		return configCheckResultList;
	}
	//查询所有修复记录时间
	public List<Map<String,Object>> queryForFixHistoryTimeList() {
		// Each map holds one key, create_time, carrying the formatted run time.
		List<Map<String,Object>> listTimeMap = jdbcTemplate.queryForList(SQL_SELECT_FIXTIMES);
		return listTimeMap;
	}

	//查询最新一次检查中不合格的结果
	public List<ConfigCheckResult> queryForDetailFixList() {
		// Needs no parameter because the subquery picks the latest time itself. It returns an
		// empty list when no row of that run is 'wrong'.
		List<ConfigCheckResult> configCheckResultList = jdbcTemplate.query(SQL_SELECT_CONFIGCHECK_NEEDFIX_RESULT, new ConfigCheckResultRowMapper());
		return configCheckResultList;
	}	
	//查询各分组最近一次检查中不合格的结果
	public List<ConfigCheckResult> queryForDetailFixList2() {
		List<ConfigCheckResult> configCheckResultList = jdbcTemplate.query(SQL_SELECT_CONFIGCHECK_NEEDFIX_RESULT2, new ConfigCheckResultRowMapper());
		return configCheckResultList;
	}
	//查询所有检查集合时间
	public List<Map<String,Object>> queryForTimeList() {
		List<Map<String,Object>> listTimeMap = jdbcTemplate.queryForList(SQL_SELECT_CHECKTIMES);
		return listTimeMap;
	}
	
	/**
	 * 根据时间查询结果
	 * @param requestBody 含create_time的请求消息体
	 * @return 按项目分组的检查结果
	 */
	public Map<String,Object> queryForList(Map<String, Object> requestBody) {
		//返回结果封装
		Map<String,Object> resultMap = new HashMap<String,Object>();
		//从请求消息体获取检查时间
		String create_time = (String)requestBody.get("create_time");
		List<ConfigCheckResult> results = queryForDetailList(create_time);
		// An empty result skips grouping and returns an empty map, never null.
		if(results!=null&&!results.isEmpty()) {	
			resultMap = praseResult(results);		
		}else {
			return resultMap;
		}
		return resultMap;
	}
	
	/**
	 * 根据时间查询修复结果
	 * @param requestBody 含create_time的请求消息体
	 * @return 修复记录，无记录时为null
	 */
	public List<ConfigFixHistory> queryForFixHistoryList(Map<String, Object> requestBody) {
		//从请求消息体获取检查时间
		String create_time = (String)requestBody.get("create_time");
		List<ConfigFixHistory> results = queryForFixHistoryList(create_time);
		// Unlike queryForList, this returns null rather than an empty list when nothing matches,
		// so callers must check for null.
		if(results!=null&&!results.isEmpty()) {	
			return results;
		}else {
			return null;
		}
	}
	
	/**
	 * Changes the given results in place. Each item value is wrapped in a colored span, so calling
	 * it twice on the same objects nests two spans. For example, color red and value 512 become
	 * <span style="color:red;">512</span>.
	 */
	public Map<String,Object> praseResult(List<ConfigCheckResult> results){
		Map<String,Object> resultMap = new HashMap<String,Object>();
		//修改字体颜色
		for(ConfigCheckResult cr:results) {
			StaticConfig sc = cr.getStaticConfig();
			sc.setItemValue("<span style=\"color:" + cr.getColor() + ";\">"+sc.getItemValue()+"</span>");
		}
		//对检查结果按项目分组
		Map<String, List<ConfigCheckResult>> map = results.stream().collect(Collectors.groupingBy(ConfigCheckResult::getProject));
		
		// Builds a map from each project to its detail list and count. For example, three rows for
		// project A give {A: {detail: [three rows], cnt: 3}}. Collectors.groupingBy throws on a
		// null project, so every row needs one.
		map.forEach((k,v) ->{
			Map ma = new HashMap<String,Object>();
			ma.put("detail", v);
			ma.put("cnt", v.size());
			resultMap.put(k, ma);
		});
		return resultMap;
	}
}
