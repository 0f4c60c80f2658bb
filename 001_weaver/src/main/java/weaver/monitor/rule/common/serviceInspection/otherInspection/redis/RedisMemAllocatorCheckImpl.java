/*
 * Reads the memory allocator that each registered Redis server reports and returns one
 * StaticConfig row per Redis entry. config() first loads the Redis password from the Nacos
 * properties. It then picks the server entries of type around_server named redis, splits each
 * one's ip:port and calls getRedisInfoByKey. That method authenticates, runs INFO and scans the
 * reply for the requested key. A failure to read the password, to connect or to authenticate
 * surfaces as a RuntimeException, and no rows are returned.
 */
package weaver.monitor.rule.common.serviceInspection.otherInspection.redis;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import redis.clients.jedis.Jedis;

import weaver.monitor.common.ActionType;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.serviceInspection.Config;
import weaver.monitor.rule.common.serviceInspection.inspection.StaticConfig;
import weaver.monitor.rule.common.ui.util.NacosUtil;

public class RedisMemAllocatorCheckImpl implements Config{
    @Override
    public String groupName() {
        return "Redis配置";
    }

    @Override
    public List<StaticConfig> config() {
        List<StaticConfig> resultList = new ArrayList<>();
        String redisAuth="";
        try {
            //redis密码
            Map nacosMap =  NacosUtil.getAllConfigByDataId("weaver-cache.properties");
            // String.valueOf turns a missing password key into the literal text "null" rather than
            // a null reference, and that text is then sent to AUTH.
            redisAuth=String.valueOf(nacosMap.get("weaver.cache.layering-cache.redis.password"));
        } catch (Exception e) {
            // Wrapping the checked failure aborts the whole check before any server is probed.
            throw new RuntimeException(e);
        }
        for (ServerInfo serverInfo : ServerInfoManager.getInstance(ActionType.OTHER).getAllServerInfos()) {
            // Only entries matching both the server type and the server name are probed; every
            // other registered server is ignored.
            if(serverInfo.getServertype().equals("around_server") && serverInfo.getServerName().equals("redis")) {
                //redis内存分配库
                String ipPortServer = serverInfo.getIpPortServer();
                // Expects "host:port", e.g. "redis-host:6379" gives host "redis-host" and port
                // 6379; a non-numeric port makes Integer.valueOf throw NumberFormatException.
                String[] split = ipPortServer.split(":");

                String redisInfoByKey = getRedisInfoByKey(split[0], Integer.valueOf(split[1]), "mem_allocator",redisAuth);
                // The row holds the machine IP, the server name, "-", the item name and the value,
                // which is "" when INFO has no mem_allocator line.
                resultList.add(new StaticConfig(serverInfo.getMachineInfo().getIp(), serverInfo.getServerName(),
                        "-", "redis-mem_allocator", redisInfoByKey));
            }
        }
        return resultList;
    }

    //自定义redis info基础命令
    public String getRedisInfoByKey(String redisIp,int redisPort,String key,String redisAuth){
        String configValue = "";
        //连接Redis服务器
        Jedis jedis = new Jedis(redisIp, redisPort);
        //密码验证
        String info;
        try {
            // Closing the connection before rethrowing keeps a failed AUTH or INFO call from
            // leaving the socket open.
            jedis.auth(redisAuth);
            info = jedis.info();
        } catch (RuntimeException e) {
            jedis.close();
            throw e;
        }

        // INFO separates lines with CRLF; the regex also accepts bare LF. Only lines splitting
        // into exactly two parts on ':' are checked, so "# Memory" headers and values containing
        // colons are skipped, and "mem_allocator:libc" yields "libc". If the key appears twice,
        // the last match wins.
        String[] lines = info.split("\r?\n");

        // 遍历每个属性：值对
        for (String line : lines) {
            // 使用冒号分隔属性和值
            String[] keyValue = line.split(":");

            // 确保每行包含一个属性和一个值
            if (keyValue.length == 2) {
                // 检查属性是否匹配目标值
                if (key.equals(keyValue[0].trim())) {
                    // 获取属性对应的值并去除空格
                    configValue = keyValue[1].trim();
                }
            }
        }
        jedis.close();
        // Returns "" when the key was not found.
        return configValue;
    }

}
