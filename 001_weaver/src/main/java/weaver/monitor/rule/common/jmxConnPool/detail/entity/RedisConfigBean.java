/*
 * Plain holder for one Redis connection setting and its open Jedis client, with public fields and
 * matching accessors; RedisInfo uses the nested RedisClientInfo.RedisConfigBean, not this type.
 */
package weaver.monitor.rule.common.jmxConnPool.detail.entity;

import redis.clients.jedis.Jedis;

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
		// Builds JSON-like text by hand and always shows the password as asterisks; string values
		// are not escaped, a null field prints as null inside quotes, and jedis is written
		// unquoted from its own toString.
		return "{\"RedisConfigBean\":{"
				+ "\"id\":\""+id+"\""+','+"\"redisIp\":\""+redisIp+"\""+','+"\"redisPort\":"+redisPort+","
				+ "\"redisPassword\":\""+"******"+"\""+","
				+ "\"redisName\":\""+redisName+"\""+','+"\"jedis\":"+jedis+"}}";								
	}
}
