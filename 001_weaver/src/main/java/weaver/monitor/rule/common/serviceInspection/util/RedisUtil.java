/*
 * Connects to a Redis server with Jedis, authenticates, and returns the requested INFO fields or
 * CONFIG GET parameters as StaticConfig rows tagged with the IP. Each method opens its own
 * connection with 3000 ms timeouts. In finally, it hands that connection to the common-util
 * RedisUtil to close. Any exception is logged and makes the method return null, so callers must
 * tell null (failure) apart from an empty list (no item matched).
 */
package weaver.monitor.rule.common.serviceInspection.util;

import java.util.ArrayList;
import java.util.List;

import redis.clients.jedis.Jedis;

import weaver.monitor.log.Logger;
import weaver.monitor.rule.common.serviceInspection.inspection.StaticConfig;

public class RedisUtil {

    private static Logger logger = Logger.getLogger(RedisUtil.class);

    public static List<StaticConfig> getRedisInfo(String ip,String port, String paw,List<String> items) {
        List<StaticConfig> result = new ArrayList<>();
        Jedis jedis = null;
        try {
            jedis = new Jedis(ip, Integer.parseInt(port), 3000, 3000);
            jedis.auth(paw);
            // INFO text is split on CRLF, and section headers such as "# Server" contain no colon,
            // so they are skipped.
            String[] strs=jedis.info().split("\r\n");

            for (String s1:strs) {
                if (s1.contains(":")){
                    // Only lines that split into exactly two parts are kept, so a value that
                    // itself contains a colon is dropped. For example, "connected_clients:5" gives
                    // key connected_clients and value 5.
                    String[] kv=s1.split(":");
                    if (kv.length==2){
                        if (items.contains(kv[0])){
                            result.add(new StaticConfig(ip,"Redis","redis_info",kv[0],kv[1]));
                        }
                    }
                }
            }

        } catch (Exception e) {
            logger.error("getRedisInfo error ",e);
            return null;
        } finally {
            if (jedis!=null){
                weaver.monitor.rule.common.util.RedisUtil.getInstance().closeJedis(jedis);
            }
        }
        return result;
    }

    public static List<StaticConfig> getRedisConfig(String ip,String port, String paw,List<String> items){
        List<StaticConfig> result = new ArrayList<>();
        Jedis jedis = null;
        try {
            jedis = new Jedis(ip, Integer.parseInt(port), 3000, 3000);
            jedis.auth(paw);
            // CONFIG GET * returns a flat list that alternates name and value, so a name found at
            // index i has its value at i+1.
            List<String> configs=jedis.configGet("*");
            // Results follow the order of items, not the server's order, and an item listed twice
            // produces two rows.
            for (String it:items) {
                for (int i=0;i<configs.size();i++){
                    if (configs.get(i).equals(it)){
                        result.add(new StaticConfig(ip,"Redis","redis_config",configs.get(i),configs.get(i+1)));
                    }
                }
            }

        } catch (Exception e) {
            logger.error("getRedisConfig error ",e);
            return null;
        } finally {
            if (jedis!=null){
                weaver.monitor.rule.common.util.RedisUtil.getInstance().closeJedis(jedis);
            }
        }
        return result;
    }

}
