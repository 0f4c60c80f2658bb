/*
 * Serves monitoring requests about Redis instances by reading and writing two database tables
 * through one shared JdbcTemplate. redisSeting holds one row per monitored instance (id, ip, port,
 * name, password, isNow), and redis_data holds timestamped samples keyed by redisName. Callers
 * reach the single shared instance through getInstance. The read methods turn request maps into
 * queries: a time window comes either from explicit "yyyy-MM-dd HH:mm:ss" strings or from a
 * rangeHour count back from now, and is converted to epoch-millisecond strings before it is
 * compared with the times column. getRedisdata then reshapes the matching samples into [time,
 * value] series and per-metric maxima.
 */
package weaver.monitor.rule.common.ui.services;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.exception.HttpInternalServerErrorException;
import weaver.monitor.log.Logger;
import weaver.monitor.rule.common.cluster.AppClusterConfig;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.util.RedisUtil;
import weaver.monitor.util.SpringContextUtil;

/**
 * 处理redis请求的类
 */
public class RedisService {
    private static Logger logger = Logger.getLogger(RedisService.class);

    /**
     * Builds a "redis" ServerInfo from every redisSeting row, but only when the request's "redis"
     * entry renders as "1", so a string "1" and a number 1 both pass through concatenation;
     * otherwise it returns an empty list. A query failure is rethrown as
     * HttpInternalServerErrorException with the cause attached.
     */
    public List<ServerInfo> getRedisServerList(Map<String, Object> requestBody) {
        List<ServerInfo> rsList=new ArrayList<>();
        if (requestBody.get("redis") != null && "1".equals(requestBody.get("redis") + "")) {
            List<Map<String, Object>> list=new ArrayList<>();
            try{
                list = jdbcTemplate.queryForList("select * from redisSeting");
            }catch(Throwable t){
                throw new HttpInternalServerErrorException("获取redis设置异常",t);
            }
            for (Map<String, Object> map : list) {
                String id = map.get("id") + "";
                String ip = map.get("ip") + "";
                String portStr = map.get("port") + "";
                // A row whose port is null renders as "null", and parseInt then throws
                // NumberFormatException. This also happens for any non-numeric port, and it aborts
                // the whole list.
                int port = Integer.parseInt(portStr);
                String paw = map.get("paw") + "";
                String redisname = map.get("redisname") + "";
                ServerInfo redisServerInfo=new ServerInfo.ServerInfoBuilder()
                                                        .ID(id)
                                                        .serverName(map.get("redisname") + "")
                                                        .servertype("redis")
                                                        .machineInfo(new MachineInfo(map.get("ip") + ""))
                                                        .serverport(portStr)
                                                        .build();
                rsList.add(redisServerInfo);
            }
        }
        return rsList;
    }
    /**
     * Holder idiom: the JVM initializes this nested class, and so creates the one RedisService, on
     * the first getInstance call, lazily and exactly once.
     */
    private static class RebootServiceHolder
    {
        private final static RedisService redisService=new RedisService();
    }
    AppClusterConfig appClusterConfig = AppClusterConfig.getInstance();
    /**
     * Fetched from the Spring context when RedisService is first initialized, so the context must
     * already be running by then; every query method shares it.
     */
    private static JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);

    public static RedisService getInstance(){
            return RebootServiceHolder.redisService;
    }


    /**
     * Lists every monitored instance without the paw column.
     */
    public List getRedisMonitor(){
        return jdbcTemplate.queryForList("select id, ip,port,redisname,sourceIP from redisSeting ");
    }

    /**
     * port must be a decimal integer string, or parseInt throws before RedisUtil is called. The
     * meaning of the returned code is defined by RedisUtil.testRedis.
     */
    public int testRedisConnection(String ip, String port, String paw) {
        int result = RedisUtil.getInstance().testRedis(ip, Integer.parseInt(port), paw);
        return result;
    }

    /**
     * The id is a random UUID with its dashes removed and then upper-cased, which gives 32 hex
     * characters. The method returns the number of rows inserted.
     */
    public int addRedisMonitor(String redidName, String ip, String port, String paw,int isNow) {
        return jdbcTemplate.update("insert into redisSeting(id,ip,port,redisname,paw,isNow) values (?,?,?,?,?,?)", UUID.randomUUID().toString().replace("-", "").toUpperCase(), ip, port, redidName, paw,isNow);
    }

    /**
     * Samples are deleted by name, not by id, and only when the settings row existed. The caller
     * must therefore pass the name that belongs to this id, and any other instance sharing that
     * name also loses its samples.
     */
    public int delRedisMonitor(String id,String redisname){
        int result = jdbcTemplate.update("delete from redisSeting where id = ?", id);
        if(result > 0){
            jdbcTemplate.update("delete from redis_data where redisName = ?",redisname);
        }
        return result;
    }

    /**
     * Counts the instances already registered at this ip and port; a result above zero means the
     * pair is taken.
     */
    public int check(String ip,String port){
        return jdbcTemplate.queryForObject("select count(1) from redisSeting where ip = ? and port=?", new Object[]{ip,port}, Integer.class);
    }
    /**
     * Returns the distinct redisName values that have samples in the window, or null when explicit
     * times fail to parse. Example: rangeHour 1.5 gives a start of now minus 3600000*1.5, which is
     * now minus 5400000 ms. On the fallback path a missing rangeHour renders as "null" and throws
     * NumberFormatException.
     */
    public Object getRedisNames(Map<String,Object> requestBody){
        SimpleDateFormat sb = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String startTime = requestBody.get("startTime") + "";
        String endTime = requestBody.get("endTime") + "";
        String rangeHourstr = requestBody.get("rangeHour") + "";
        // Concatenation turns a missing key into "null", so both checks are needed to detect an
        // absent startTime. When startTime is present, endTime is parsed as well and must also be
        // valid.
        if (!("".equals(startTime)) && !("null".equals(startTime))) {
            try {
                startTime = Long.toString(sb.parse(startTime).getTime());
                endTime = Long.toString(sb.parse(endTime).getTime());
            } catch (ParseException e) {
                e.printStackTrace();
                return null;
            }
        } else {
            double rangeHour = Double.parseDouble(rangeHourstr);
            startTime = Long.toString((long) (System.currentTimeMillis() - 3600000 * rangeHour));
            endTime = Long.toString(System.currentTimeMillis());
        }
        return getRedisNames(startTime, endTime);
    }
    /**
     * Both bounds are exclusive here, unlike the BETWEEN in getRedisdata. times is compared
     * against millisecond strings.
     */
    private List<Map<String,Object>> getRedisNames(String startTime,String endTime){
        return jdbcTemplate.queryForList("SELECT distinct redisName FROM redis_data where times > ? and times < ?",new Object[] {startTime,endTime});
    }

    public List<Map<String,Object>> getRedisNameById(String id){
        return  jdbcTemplate.queryForList("SELECT redisname FROM redisSeting where id=?",new Object[] {id});
    }


    /**
     * The window is resolved the same way as in getRedisNames. With no redisName given, the first
     * name found in the window is used. If there is none, the name stays "null", the query matches
     * no rows, and the result holds empty series and zero maxima.
     */
    public Object getRedisdata(Map<String, Object> requestBody) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
        String startTime = requestBody.get("startTime") + "";
        String endTime = requestBody.get("endTime") + "";
        String rangeHourstr = requestBody.get("rangeHour") + "";
        if (!("".equals(startTime)) && !("null".equals(startTime))) {
            try {
                startTime = Long.toString(simpleDateFormat.parse(startTime).getTime());
                endTime = Long.toString(simpleDateFormat.parse(endTime).getTime());
            } catch (ParseException e) {
                e.printStackTrace();
                return null;
            }
        } else {
            double rangeHour = Double.parseDouble(rangeHourstr);
            startTime = Long.toString((long) (System.currentTimeMillis() - 3600000 * rangeHour));
            endTime = Long.toString(System.currentTimeMillis());
        }
        String redisName = requestBody.get("redisName")+"";
        if(StringUtils.isEmpty(redisName) || "null".equals(redisName)) {
            List<Map<String, Object>> redisNames = getRedisNames(startTime, endTime);
            if(redisNames != null && !redisNames.isEmpty()) {
                redisName =""+ redisNames.get(0).get("redisName");
            }
        }
        // BETWEEN includes both ends of the window.
        List<Map<String, Object>> list = jdbcTemplate.queryForList("select * from redis_data where redisName=? and (times between ? and ?)",new Object[] {redisName,startTime,endTime});
        Map<String, Object> data = new HashMap();
        List<List> redis_RssMem = new ArrayList();
        List<List> redis_userMen = new ArrayList();
        List<List> redis_usercpu = new ArrayList();
        List<List> redis_key = new ArrayList();
        List<List> redis_QPS = new ArrayList();
        List<List> redis_syscpu = new ArrayList();
        List<List> clientNum = new ArrayList();
        long maxRedisRssMem = 0;
        long maxRedisUserMen = 0;
        Double maxRedisUsercpu = 0.0;
        long maxRedisKey = 0;
        Double maxRedisQPS = 0.0;
        Double maxRedisSyscpu = 0.0;
        long maxClientNum = 0;

        // Each sample becomes a [HH:mm:ss, value] pair with the date dropped. Points keep whatever
        // order the query returns, because it has no ORDER BY.
        for (Map<String, Object> m : list) {String sd = sdf.format(new Date(Long.parseLong(String.valueOf(m.get("times")))));

            // memory values are shown in MB
            redis_RssMem.add(Arrays.asList(sd,String.format("%.2f",(Double.valueOf(m.get("redis_RssMem").toString())/1024/1024))));
            // Example: a stored value of 52428800 divided by 1024 twice gives "50.00".
            redis_userMen.add(Arrays.asList(sd,String.format("%.2f",(Double.valueOf(m.get("redis_userMen").toString())/1024/1024))));
            redis_usercpu.add(Arrays.asList(sd,m.get("redis_usercpu")));
            redis_key.add(Arrays.asList(sd,m.get("redis_key")));
            redis_QPS.add(Arrays.asList(sd,m.get("redis_QPS")));
            redis_syscpu.add(Arrays.asList(sd,m.get("redis_syscpu")));
            clientNum.add(Arrays.asList(sd,m.get("clientNum")));



            // Maxima are taken from the raw stored values, so the memory maxima stay in the stored
            // unit rather than MB. Long.parseLong needs these columns to hold integral text, or it
            // throws.
            maxRedisRssMem = Math.max(maxRedisRssMem, Long.parseLong(m.get("redis_RssMem")+""));
            maxRedisUserMen = Math.max(maxRedisUserMen, Long.parseLong(m.get("redis_userMen")+""));
            // Each maximum starts at zero, so with no rows, or with only negative values, the
            // reported maximum is 0.
            maxRedisUsercpu = Math.max(maxRedisUsercpu, Double.parseDouble(m.get("redis_usercpu")+""));
            maxRedisKey = Math.max(maxRedisKey, Long.parseLong(m.get("redis_key")+""));
            maxRedisQPS = Math.max(maxRedisQPS, Double.parseDouble(m.get("redis_QPS")+""));
            maxRedisSyscpu = Math.max(maxRedisSyscpu, Double.parseDouble(m.get("redis_syscpu")+""));
            maxClientNum = Math.max(maxClientNum, Long.parseLong(m.get("clientNum")+""));
        }
        data.put("redis_RssMem", redis_RssMem);
        data.put("redis_userMen", redis_userMen);
        data.put("redis_usercpu", redis_usercpu);
        data.put("redis_key", redis_key);
        data.put("redis_QPS", redis_QPS);
        data.put("redis_syscpu", redis_syscpu);
        data.put("clientNum", clientNum);
        data.put("maxRedisRssMem", maxRedisRssMem);
        data.put("maxRedisUserMen", maxRedisUserMen);
        data.put("maxRedisUsercpu", maxRedisUsercpu);
        data.put("maxRedisKey", maxRedisKey);
        data.put("maxRedisQPS", maxRedisQPS);
        data.put("maxRedisSyscpu", maxRedisSyscpu);
        data.put("maxClientNum", maxClientNum);
        // Server time of the response in epoch milliseconds.
        data.put("LASTTIME",System.currentTimeMillis());
        return data;
    }
}
