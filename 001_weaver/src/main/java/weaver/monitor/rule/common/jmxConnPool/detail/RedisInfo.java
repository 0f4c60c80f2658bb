/*
 * Samples each Redis listed in redisSeting and stores the figures in a local table. process gets
 * this thread's connections from RedisClientInfo, runs process(bean) for each one, and then closes
 * them all in a finally block. For each server it makes sure the redis_data table and its
 * redis_max_mem column exist, sends INFO, picks a few fields from the reply and inserts them as
 * one timestamped row. Errors are logged at each step, so one failing server or statement does not
 * stop the others.
 */
package weaver.monitor.rule.common.jmxConnPool.detail;

import java.util.List;

import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.log.Logger;
import weaver.monitor.rule.common.jmxConnPool.detail.util.RedisClientInfo;
import weaver.monitor.rule.common.jmxConnPool.detail.util.RedisClientInfo.RedisConfigBean;
import weaver.monitor.rule.common.template.CronScheduleRuleTemplate;
import weaver.monitor.util.SpringContextUtil;

/**
 * A rule of the rule host (rule-base): each run writes one redis_data row for each Redis
 * registered in redisSeting, the samples getRedisNames.json and getRedisData.json chart.
 */
public class RedisInfo extends CronScheduleRuleTemplate {

	private static Logger log = Logger.getLogger(RedisInfo.class);

	private static JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);

	private static String createTableSql = "CREATE TABLE if not exists redis_data ("
			+ "    id            INTEGER      PRIMARY KEY auto_increment," + "    redisName     VARCHAR (50) not null,"
			+ "    redis_RssMem  BIGINT not null," + "    redis_userMen BIGINT not null,"
			+ "    redis_usercpu DOUBLE not null," + "    redis_key     BIGINT not null,"
			+ "    redis_QPS     DOUBLE not null," + "    times         BIGINT not null,"
			+ "    redis_syscpu  DOUBLE not null,"
			+ 	"clientNum VARCHAR (50) not null,"
			+ 	"redis_max_mem BIGINT not null"
			+ ")";
	
	/**
	 * Adds redis_max_mem to tables created before the column existed. Once the column is there,
	 * this statement throws on each later call and createMonitorTableIfNotExists only logs the
	 * error.
	 */
	private static String addColumnSql = "alter table redis_data add column redis_max_mem BIGINT not null";

	/**
	 * The placeholder order must match the argument order in redisInfoMonitor. Here redis_syscpu
	 * comes after redis_QPS and before times, which differs from the table definition.
	 */
	private static String insertsql = "insert into redis_data(redisName,redis_RssMem,redis_userMen,"
			+ "redis_usercpu,redis_key,redis_QPS,"
			+ "redis_syscpu,times,clientNum,redis_max_mem) values(?,?,?,?,?,?,?,?,?,?)";

	@Override
	public void process() {
		RedisClientInfo redisClientInfo = RedisClientInfo.getInstance();
		List<RedisConfigBean> redisConfigBeans = redisClientInfo.getRedisConfigBeans();
		// A failed refresh returns the thread's current list, so this is null only when the thread
		// had no list yet.
		if (redisConfigBeans == null) {
			return;
		}
		try {
			for (RedisConfigBean redisConfigBean : redisConfigBeans) {
				process(redisConfigBean);
			}
		} finally {
			redisClientInfo.closeResource();
		}
	}

	public void process(RedisConfigBean redisConfigBean) {
		
		// Runs again for every server on every run; "if not exists" leaves an existing table as it
		// is.
		createMonitorTableIfNotExists();
		
		redisInfoMonitor(redisConfigBean);
	
	}

	
	public void createMonitorTableIfNotExists() {
		try{
			jdbcTemplate.execute(createTableSql);
		}catch (Exception e) {
			log.error(e.getMessage(), e);
		}
		try {
			jdbcTemplate.execute(addColumnSql);
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
	}
	
	public void redisInfoMonitor(RedisConfigBean redisConfigBean) {
		String used_memory_rss = null;
		String used_memory = null;
		String used_cpu_user = null;
		String used_cpu_sys = null;
		String keys = null;
		String clientNum = null;//客户端连接数
		String instantaneous_ops_per_sec = null;
		String redis_max_mem = null;
		
		RedisClientInfo redisClientInfo = null;
		try {
				if (redisConfigBean == null || redisConfigBean.getJedis() == null) {
				   log.error("redisInfoMonitor redisConfigBean == {}", redisConfigBean);
				   return ;
				}
				// INFO with no section returns the default sections as name:value lines separated
				// by CRLF, and the loop below scans them one at a time.
				String info = redisConfigBean.getJedis().info();
				String[] lines = info.split("\r\n");
				String strTmp = "";
				// A field missing from the reply stays an empty string. The key count starts at 0,
				// so a server with no keyspace lines records 0.
				used_memory_rss = "";
				used_memory = "";
				used_cpu_user = "";
				used_cpu_sys = "";
				keys = "0";
				long keyTotal = 0;
				clientNum = "";
				instantaneous_ops_per_sec = "";
				redis_max_mem = "";
				for (String s : lines) {
					// Each field name is matched at the start of a line. The trailing colon stops
					// "used_memory:" from also matching "used_memory_rss:" or
					// "used_memory_human:". The value is the text after the first colon, so
					// "used_memory_rss:2097152" gives "2097152".
					if (s.indexOf("used_memory_rss:") == 0) {
						used_memory_rss = s.contains(":") ? s.split(":")[1] : "";
						strTmp += s + "\r\n";
					}
					if (s.indexOf("used_memory:") == 0) {
						used_memory = s.contains(":") ? s.split(":")[1] : "";
						strTmp += s + "\r\n";
					}
					if (s.indexOf("used_cpu_user:") == 0) {
						used_cpu_user = s.contains(":") ? s.split(":")[1] : "";
						strTmp += s + "\r\n";
					}
					if (s.indexOf("used_cpu_sys:") == 0) {
						used_cpu_sys = s.contains(":") ? s.split(":")[1] : "";
						strTmp += s + "\r\n";
					}
					// keyspace line, e.g. "db0:keys=...,expires=..."
					if (s.contains(":keys=")) {
						// "db0:keys=12,expires=3" gives "12". With several databases, the counts of
						// all db lines are summed.
						String dbKeys = s.contains("keys=") ? s.split("keys=")[1] : "";
						// A keyspace line without a comma gives an empty count and adds nothing to
						// the total.
						dbKeys = dbKeys.contains(",") ? dbKeys.split(",")[0] : "";
						if (!"".equals(dbKeys.trim())) {
							keyTotal += Long.parseLong(dbKeys.trim());
						}
						keys = String.valueOf(keyTotal);
						strTmp += s + "\r\n";
						log.info("redis:keys-->" + s + "》》keys:" + keys);
					}
					if (s.indexOf("instantaneous_ops_per_sec:") == 0) {
						instantaneous_ops_per_sec = s.contains(":") ? s.split(":")[1] : "";
						strTmp += s + "\r\n";
					}
					
					// Redis reports maxmemory as 0 when no memory limit is set.
					if (s.indexOf("maxmemory:") == 0) {
						redis_max_mem = s.contains(":") ? s.split(":")[1] : "";
						strTmp += s + "\r\n";
					}
					//客户端连接数
					if (s.indexOf("connected_clients:") == 0) {
						keys = s.contains("connected_clients=") ? s.split("connected_clients=")[1] : "";
						clientNum = s.contains(":") ? s.split(":")[1] : "";
						strTmp += s + "\r\n";
						log.info("redis:keys-->" + s + "》》keys:" + keys);
					}
				}
				if ("".equals(keys.trim()) || keys == null) {
					keys = "0";
				}
			
				// Values are passed as the strings read from INFO, and the database converts them
				// to the BIGINT and DOUBLE columns. times is the sampling moment in epoch
				// milliseconds, taken after parsing.
				jdbcTemplate.update(insertsql, redisConfigBean.getRedisName(), used_memory_rss, used_memory,
						used_cpu_user, keys, instantaneous_ops_per_sec, used_cpu_sys, System.currentTimeMillis(),clientNum, redis_max_mem);
		} catch (Exception e) {
			// Any socket, parsing or insert error is logged, and this server gets no row for this
			// run.
			log.error(e.getMessage(), e);
		}
	}
	

}
