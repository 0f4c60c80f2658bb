/*
 * Gathers CPU usage data for the monitored application and acts on the threads it flags. One
 * lazily created singleton gets CPU data in one of two ways. It can call the application's
 * monitorXOperation.jsp endpoint, or send a security POST to another server by ID, and turn the
 * JSON "result" list into CPUDataVO objects. Or it can read stored samples from the CPU_INFO and
 * server_cpu_data tables through row mappers. It can also ask the endpoint to kill threads for
 * given URLs and write a properties file listing URLs to block. Loading the class deploys
 * monitor-filter.jar into the ecology WEB-INF directory whenever its MD5 differs from the bundled
 * copy.
 */
package weaver.monitor.rule.common.serverOperation;

import com.fasterxml.jackson.core.type.TypeReference;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URLEncoder;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.client.config.RequestConfig;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;

import weaver.monitor.common.Const;
import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.core.MonitorConfig;
import weaver.monitor.log.Logger;
import weaver.monitor.rule.common.connect.AppHttpClient;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.entity.ServerCpuData;
import weaver.monitor.rule.common.util.AppFileUtils;
import weaver.monitor.util.JsonUtil;
import weaver.monitor.util.SpringContextUtil;

public class CpuHelper {
    private final static Logger logger = Logger.getLogger(CpuHelper.class);
    public static final float WARNING_RATIO = 70f;// (70代表70%)
    /**
     * Fetched from the Spring context when the singleton is built, so the context must be ready
     * before the first getInstance() call.
     */
    private final JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);
    private static final AppHttpClient APP_HTTP_CLIENT = AppHttpClient.getInstance();
    /**
     * Resolved at class load from the ecologyRootDirectory setting. Because it is declared above
     * the static block at the end of the class, it is set before that block uses it.
     */
    private static final File monitorFilterTargetDir = new File((String) MonitorConfig.getProperty("ecologyRootDirectory"), "WEB-INF" + File.separator + "monitorFilter");
    private static final File monitorFilterTargetFile = new File(monitorFilterTargetDir, "monitor-filter.jar");

    /**
     * minRatio is appended as float text; for example, 50f gives "&minRatio=50.0".
     */
    private static final String CPU_DATA_MAX_URL = "/join/monitorXOperation.jsp?dataType=json&op=getCpuDataMax&minRatio=";
    private static final String KILL_THREADS_BY_URL = "/join/monitorXOperation.jsp?dataType=obj&op=killThreadsByUrl";
    /**
     * Ten-second connect, pool and socket limits used by getCPUInfoByUrl. REQUEST_CONFIG_300 gives
     * 300 seconds and is used by killThreadsByUrl.
     */
    private static final RequestConfig REQUEST_CONFIG_10 = RequestConfig.
            custom().
            setConnectTimeout(10000).
            setConnectionRequestTimeout(10000).
            setSocketTimeout(10000).
            build();
    private static final RequestConfig REQUEST_CONFIG_300 = RequestConfig.
            custom().
            setConnectTimeout(300000).
            setConnectionRequestTimeout(300000).
            setSocketTimeout(300000).
            build();

    private CpuHelper() {
    }

    /**
     * Holder idiom: the JVM initializes this nested class, and so builds the singleton, only on
     * the first getInstance() call, and does so once.
     */
    private static class CpuHelperHolder {
        private final static CpuHelper cpuHelper = new CpuHelper();
    }

    public static CpuHelper getInstance() {
        return CpuHelperHolder.cpuHelper;
    }

    /**
     * 通过应用接口获取CPU信息
     *
     * @param minRatio 最小CPU占比
     * @return List<CPUDataVO> CPU相关信息集合
     */
    List<CPUDataVO> captureAppCPUDatas(float minRatio){
        // Returns null when the endpoint gives a blank reply or anything throws. Returns an empty
        // list when the JSON has no "result" entry, so callers must handle both outcomes.
        try {
            String cpuInfos = getCPUInfoByUrl(minRatio);

            if (cpuInfos == null) {
                return null;
            }
            List<CPUDataVO> vos = new ArrayList<CPUDataVO>();
            Map<String, Object> cpuMap = JsonUtil.toObject(cpuInfos, new TypeReference<Map<String, Object>>() {
            });
            if (cpuMap != null && cpuMap.get("result") != null) {
                List<Map<String, Object>> result  = (List<Map<String, Object>>)cpuMap.get("result");
                if (result != null) {
                    for(Map<String, Object> res : result) {
                        // Each value is joined into a string and parsed again. 12 or "12" parse
                        // fine, but 12.0 or a missing key (which gives "null") throws. The catch
                        // then returns null for the whole list.
                        CPUDataVO vo = new CPUDataVO((String)res.get("key"), Long.parseLong(res.get("count") + ""), Long.parseLong(res.get("timeSum") + ""), Long.parseLong(res.get("excuteTime") + ""), Float.parseFloat(res.get("sumRatio") + ""));
                        vos.add(vo);
                    }
                }
            }
            return vos;
        } catch (Throwable t) {
            logger.warn("captureCPUDatas error, path: {}, msg: {}", new Object[]{CPU_DATA_MAX_URL, t.getMessage()});

        }
        return null;
    }

    /**
     * Uses the same parsing as the one-argument version, but the requestBody ID picks the source.
     * ID -1 means the local application endpoint. Any other ID sends minRatio in a security POST
     * to that server and takes the response's "data" field. An ID that does not parse as an int
     * makes the call return null.
     */
    List<CPUDataVO> captureAppCPUDatas(float minRatio, Map<String, Object> requestBody ) {
        try {
            String cpuInfos;
            if (Integer.parseInt(requestBody.get("ID") + "") == -1) {
                cpuInfos = getCPUInfoByUrl(minRatio);
            } else {
                Map<String, Object> data = new HashMap<String, Object>();
                data.put("minRatio", minRatio);
                String respons =  HttpClient.doPostSecurity("CPU", requestBody.get("ID") + "", data);
                Map<String, Object> resmap =  JsonUtil.toObjectMap(respons);
                // When "data" is absent, this becomes the text "null" rather than a null
                // reference, so the null check below does not stop it. The JSON parse then decides
                // the outcome.
                cpuInfos = resmap.get("data") + "";
            }

            if (cpuInfos == null) {
                return null;
            }
            List<CPUDataVO> vos = new ArrayList<CPUDataVO>();
            Map<String, Object> cpuMap = JsonUtil.toObject(cpuInfos, new TypeReference<Map<String, Object>>() {
            });
            if (cpuMap != null && cpuMap.get("result") != null) {
                List<Map<String, Object>> result  = (List<Map<String, Object>>)cpuMap.get("result");
                if (result != null) {
                    for(Map<String, Object> res : result) {
                        CPUDataVO vo = new CPUDataVO((String)res.get("key"), Long.parseLong(res.get("count") + ""), Long.parseLong(res.get("timeSum") + ""), Long.parseLong(res.get("excuteTime") + ""), Float.parseFloat(res.get("sumRatio") + ""));
                        vos.add(vo);
                    }
                }
            }
            return vos;
        } catch (Throwable t) {
            logger.warn("captureCPUDatas error, path: {}, msg: {}", new Object[]{CPU_DATA_MAX_URL, t.getMessage()});

        }
        return null;
    }

    List<CpuInfo> captureAppCPUDatas(Date start, Date end, String ip){
        try {
            // Both bounds are passed as "yyyy-MM-dd HH:mm:ss" strings, and both ends of the range
            // are inclusive.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy'-'MM'-'dd' 'HH:mm:ss");
            String startDate = sdf.format(start);
            String endDate = sdf.format(end);
            List<CpuInfo> cpuInfoList = null;
            cpuInfoList = jdbcTemplate.query("select * from CPU_INFO where INFO_TIME>=? AND INFO_TIME<=? AND IP=?", new Object[]{ startDate,endDate,ip},cpuInfoRowMapper);
            return cpuInfoList;
        }catch (Throwable t){
            logger.warn("captureCPUDatas error,sql: {} ,msg: {}", new Object[]{"select * from CPU_INFO where INFO_TIME>="+start+" AND INFO_TIME<="+end, t.getMessage()});
        }
        return null;
    }

    List<ServerCpuData> captureAppServerCPUDatas(Date start, Date end, String id){
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy'-'MM'-'dd' 'HH:mm:ss");
            String startDate = sdf.format(start);
            String endDate = sdf.format(end);
            List<ServerCpuData> cpuInfoList = null;
            // The same inclusive range query, run against server_cpu_data, filtered by server_id
            // and mapped with serverCpuInfoRowMapper.
            cpuInfoList = jdbcTemplate.query("select * from server_cpu_data where create_time>=? AND create_time<=? AND server_id=?", new Object[]{ startDate,endDate,id},serverCpuInfoRowMapper);
            return cpuInfoList;
        }catch (Throwable t){
            logger.warn("captureCPUDatas error,sql: {} ,msg: {}", new Object[]{"select * from CPU_INFO where INFO_TIME>="+start+" AND INFO_TIME<="+end, t.getMessage()});
        }
        return null;
    }

    /**
     * Same as the IP-filtered version but across all hosts. Failures are logged at error level
     * instead of warn.
     */
    List<CpuInfo> captureAppCPUDatas(Date start, Date end) {
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy'-'MM'-'dd' 'HH:mm:ss");
            String startDate = sdf.format(start);
            String endDate = sdf.format(end);
            List<CpuInfo> cpuInfoList = null;
            cpuInfoList = jdbcTemplate.query("select * from CPU_INFO where INFO_TIME>=? AND INFO_TIME<=? ", new Object[]{startDate, endDate}, cpuInfoRowMapper);
            return cpuInfoList;
        } catch (Throwable t) {
            logger.error("captureCPUDatas error,sql: {} ,msg: {}", new Object[]{"select * from CPU_INFO where INFO_TIME>=" + start + " AND INFO_TIME<=" + end, t.getMessage()});
        }
        return null;
    }

    private String getCPUInfoByUrl(float minRatio) throws Throwable {
        String resp = APP_HTTP_CLIENT.httpGet(CPU_DATA_MAX_URL + minRatio, Const.UTF8_CHARSET, REQUEST_CONFIG_10);
        // Returns the trimmed reply, or null for a blank reply; the callers turn that null into a
        // null result.
        return StringUtils.isBlank(resp) ? null : resp.trim();
    }

    /**
     * Asks the application to stop threads serving the given URLs. The URLs are comma-joined, then
     * URL-encoded into one threadUrls parameter; for example, [/a, /b] becomes
     * threadUrls=%2Fa%2C%2Fb. Returns the integer the endpoint replies with. Returns -1 for empty
     * input, a blank or non-numeric reply, or any failure.
     */
    int killThreadsByUrl(List<String> urls) {
        if (urls == null || urls.size() == 0) {
            return -1;
        }
        String url = null;
        try {
            url = "/join/monitorXOperation.jsp?dataType=obj&op=killThreadsByUrl&threadUrls="
                    + URLEncoder.encode(StringUtils.join(urls, ","), "UTF-8");
            String resp = APP_HTTP_CLIENT.httpGet(url,
                    Const.UTF8_CHARSET, REQUEST_CONFIG_300);
            return StringUtils.isNotBlank(resp) ? Integer.parseInt(resp.trim()) : -1;
        } catch (Throwable t) {
            logger.error("killThreadsByUrl error, path: {}, msg: {}", new Object[]{url, t.getMessage()});
        }
        return -1;
    }

    /**
     * Writes WEB-INF/monitorForbidden.conf as a Properties file. It holds a period of 600 seconds,
     * startTime in epoch milliseconds and the comma-joined URLs. Each call overwrites the file,
     * and the method returns false only for null or empty input.
     */
    boolean forbiddenByUrl(List<String> urls) {
        if (urls == null || urls.size() == 0) {
            return false;
        }
        FileOutputStream output = null;
        try {
            String ecologyRoot = (String) MonitorConfig.getProperty("ecologyRootDirectory");
            File forbiddenConf = new File(ecologyRoot, "WEB-INF" + File.separator + "monitorForbidden.conf");
            output = new FileOutputStream(forbiddenConf);
            Properties prop = new Properties();
            prop.setProperty("period", "600"); // seconds
            prop.setProperty("startTime", System.currentTimeMillis() + "");
            prop.setProperty("urls", StringUtils.join(urls, ","));
            prop.store(output, "GENERATED BY MONITOR, period:s");
        } catch (Throwable t) {
            logger.error("forbiddenByUrl error, urls: {}, msg: {}", new Object[]{urls, t.getMessage()});
            return true;
        } finally {
            IOUtils.closeQuietly(output);
        }

        return true;
    }

    /**
     * Maps one CPU_INFO row into a CpuInfo per call. Null numeric columns come back as 0 from
     * getInt and getFloat.
     */
    private RowMapper<CpuInfo> cpuInfoRowMapper = new RowMapper<CpuInfo>() {
        @Override
        public CpuInfo mapRow(ResultSet rs, int i) throws SQLException {
            CpuInfo cpu = new CpuInfo();
            cpu.setId(rs.getInt("id"));
            cpu.setInfoTime(rs.getString("info_time"));
            cpu.setTotalCpu(rs.getFloat("total_cpu"));
            cpu.setpCpu(rs.getFloat("p_cpu"));
            cpu.setpName(rs.getString("p_name"));
            cpu.setPid(rs.getInt("pid"));
            cpu.setIp(rs.getString("ip"));
            return cpu;
        }
    };
    private RowMapper<ServerCpuData> serverCpuInfoRowMapper = new RowMapper<ServerCpuData>() {
        @Override
        public ServerCpuData mapRow(ResultSet rs, int i) throws SQLException {
            // A new formatter is created for each row, because SimpleDateFormat is not thread-safe
            // and this mapper is shared by the singleton.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            ServerCpuData cpu = new ServerCpuData();
            cpu.setServerId(rs.getString("server_id"));
            try {
                // An unparseable create_time leaves createTime unset, and the row is still
                // returned.
                cpu.setCreateTime(dateFormat.parse(rs.getString("create_time")));
            } catch (ParseException e) {
                e.printStackTrace();
            }
            cpu.setCpuPercent(rs.getString("cpu_percent"));
            return cpu;
        }
    };
    // 日期格式
    private static final String DATE_FORMAT_PATTERN = "yyyy'-'MM'-'dd' 'HH:mm:ss";

    static {
        try {
            // Deployment is skipped when RuntimeUtil.isResin2() is true.
            if (!RuntimeUtil.isResin2()) {
                if (!monitorFilterTargetDir.isDirectory()) {
                    monitorFilterTargetDir.mkdirs();
                }
                String oriMd5 = null;
                // The MD5 of the deployed jar is compared with that of the jar bundled beside this
                // class. When no jar is deployed, oriMd5 stays null and the copy always happens.
                if (monitorFilterTargetFile.exists()) {
                    InputStream input = new FileInputStream(monitorFilterTargetFile);
                    oriMd5 = DigestUtils.md5Hex(input);
                    IOUtils.closeQuietly(input);
                }

                boolean same = false;
                if (oriMd5 != null) {
                    InputStream input = CpuHelper.class.getResourceAsStream("monitor-filter.jar");
                    String curMd5 = DigestUtils.md5Hex(input);
                    IOUtils.closeQuietly(input);
                    same = oriMd5.equals(curMd5);
                }
                if (!same) {
                    // Overwrites the deployed jar with the bundled one, then sets the directory's
                    // modification time to now.
                    AppFileUtils.copyTo(CpuHelper.class.getResourceAsStream("monitor-filter.jar"), monitorFilterTargetFile);
                    monitorFilterTargetDir.setLastModified(System.currentTimeMillis());
                }
            }
        } catch (Throwable t) {
            // 部署过滤器失败时忽略
        }
    }
}
