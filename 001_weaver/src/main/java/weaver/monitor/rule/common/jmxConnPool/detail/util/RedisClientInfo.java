/*
 * Opens one Jedis connection per row of redisSeting and gives the list to the calling thread
 * through a static ThreadLocal, so each scheduler thread owns its own connections.
 * getRedisConfigBeans connects to each server and authenticates where needed, closes the thread's
 * previous list and stores the new one. A caller pairs it with closeResource, which closes those
 * connections and clears the thread's slot.
 */
package weaver.monitor.rule.common.jmxConnPool.detail.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.jdbc.core.JdbcTemplate;

import redis.clients.jedis.Jedis;

import weaver.monitor.log.Logger;
import weaver.monitor.rule.common.jmxConnPool.detail.RedisInfo;
import weaver.monitor.util.SpringContextUtil;

public class RedisClientInfo {
	private static ThreadLocal<List<RedisConfigBean>> redisConfigBeans = new ThreadLocal<>();

	private static JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);

	private static Logger log = Logger.getLogger(RedisInfo.class);

	private RedisClientInfo() {}

	private static volatile RedisClientInfo instance = null;

	/**
	 * Double-checked locking: because the field is volatile, threads that skip the synchronized
	 * block still see a fully built instance.
	 */
	public static RedisClientInfo getInstance() {
		if (instance == null) {
			synchronized (RedisClientInfo.class) {
				if (instance == null) {
					instance = new RedisClientInfo();
				}
			}
		}
		log.info("RedisClientInfo getInstance instance = {}", redisConfigBeans);
		return instance;
	}

	public List<RedisConfigBean> getRedisConfigBeans() {
		List<RedisConfigBean> redisConfigBeanList = new ArrayList<RedisConfigBean>();
		try {
			List<Map<String, Object>> list = jdbcTemplate.queryForList("select * from redisSeting");

			for (Map<String, Object> map : list) {
				// The id value must already be a String. Another type, or a port that does not
				// parse as an int, throws here; the catch then closes every connection opened so
				// far.
				String id = (String) map.get("id");
				String ip = map.get("ip") + "";
				String portStr = map.get("port") + "";
				int port = Integer.parseInt(portStr);
				String paw = map.get("paw") == null ? "" : map.get("paw") + "";
				String name = map.get("redisname") + "";
				RedisConfigBean redisConfig = new RedisConfigBean();
				redisConfig.setId(id);
				redisConfig.setRedisIp(ip);
				redisConfig.setRedisPort(port);
				redisConfig.setRedisPassword(paw);
				redisConfig.setRedisName(name);
				log.info("RedisClientInfo getInstance RedisConfigBean = {}", redisConfig);
				// The connection and socket timeouts are each 3000 ms.
				Jedis jedis = new Jedis(ip, port, 3000, 3000);
				redisConfig.setJedis(jedis);
				redisConfigBeanList.add(redisConfig);
				// A Redis without a password refuses AUTH, so it is sent only when one is set.
				if (!paw.isEmpty()) {
					jedis.auth(paw);
				}
			}
			
			// The old list is closed only after every row has connected, so a failed refresh
			// leaves the previous connections open and in place.
			closeAll(instance.redisConfigBeans.get());
			instance.redisConfigBeans.set(redisConfigBeanList);
			log.info("RedisClientInfo getInstance redisConfigBeans = {}", instance.redisConfigBeans);
		} catch (Exception e) {
			log.error("RedisClientInfo getInstance error ---> {}", e);
			closeAll(redisConfigBeanList);
		}

		// After a failure this returns the thread's earlier list, or null if it had none.
		return instance.redisConfigBeans.get();
	}

	public void closeResource() {
		try {
			if (instance.redisConfigBeans != null) {
				List<RedisConfigBean> redisConfigBeanList = instance.redisConfigBeans.get();
				for (RedisConfigBean redisConfig : redisConfigBeanList) {
					redisConfig.getJedis().close();
					log.info("RedisClientInfo closeResource redisConfig = {}", redisConfig);
				}

				// Clears this thread's slot, so the ThreadLocal holds nothing for the thread after
				// the run.
				instance.redisConfigBeans.remove();
			}
		} catch (Exception e) {
			log.info("RedisClientInfo closeResource error ", e);
		}

	}

	/**
	 * Each close is tried on its own, so one failing close does not leave the rest open.
	 */
	private static void closeAll(List<RedisConfigBean> beans) {
		if (beans == null) {
			return;
		}
		for (RedisConfigBean bean : beans) {
			try {
				bean.getJedis().close();
			} catch (Exception e) {
				log.info("RedisClientInfo closeAll error ", e);
			}
		}
	}

	/**
	 * This is a non-static inner class, so each bean is tied to the RedisClientInfo that created
	 * it. Its connection is closed through closeResource or closeAll.
	 */
	public class RedisConfigBean {
		public String id;

		public String redisIp;
		public int redisPort;
		public String redisPassword;
		public String redisName;

		public Jedis jedis;

		public String getRedisIp() {
			return redisIp;
		}

		public void setRedisIp(String redisIp) {
			this.redisIp = redisIp;
		}

		public int getRedisPort() {
			return redisPort;
		}

		public void setRedisPort(int redisPort) {
			this.redisPort = redisPort;
		}

		public String getRedisPassword() {
			return redisPassword;
		}

		public void setRedisPassword(String redisPassword) {
			this.redisPassword = redisPassword;
		}

		public String getRedisName() {
			return redisName;
		}

		public void setRedisName(String redisName) {
			this.redisName = redisName;
		}

		public Jedis getJedis() {
			return jedis;
		}

		public void setJedis(Jedis jedis) {
			this.jedis = jedis;
		}

		public String getId() {
			return id;
		}

		public void setId(String id) {
			this.id = id;
		}

		@Override
		public String toString() {
			// Masks the password, so logging a bean, as getRedisConfigBeans does, does not print
			// it.
			return "RedisConfigBean{" + "id=" + id + ", redisIp='" + redisIp + '\'' + ", redisPort=" + redisPort + ", redisPassword='"
					+ "******" + '\'' + ", redisName='" + redisName + '\'' + ", jedis=" + jedis + '}';
		}
	}
}
