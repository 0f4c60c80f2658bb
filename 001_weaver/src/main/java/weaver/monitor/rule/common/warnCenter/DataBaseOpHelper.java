/*
 * Collects database tables above a size threshold from the micro-service servers. For each server,
 * getInstanceByNacos reads its connection settings through UpDBUtils and reduces the JDBC URL to a
 * host:port key. selectSizeGtN queries table sizes only when the driver maps to MySQL.
 * checkAllServerTableSizeGtN uses the host:port key so that servers sharing one database instance
 * are scanned once. checkEcTableSizeGtN4Upgrade instead reads previously stored, enabled rows
 * through TableSizeMapper without touching any live database.
 */
package weaver.monitor.rule.common.warnCenter;

import cn.hutool.core.map.MapUtil;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import weaver.monitor.common.ActionType;
import weaver.monitor.log.Logger;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.constant.DBTypeEnum;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.entity.warn.TableSize;
import weaver.monitor.rule.common.mapper.TableSizeMapper;
import weaver.monitor.rule.common.upgrade.util.UpDBUtils;
import weaver.monitor.util.SpringContextUtil;
import weaver.monitor.util.Util;

public class DataBaseOpHelper {

    private static Logger logger = Logger.getLogger(DataBaseOpHelper.class);

    

    /**
     * The threshold is in gigabytes, because sizegb in the scan query is computed in GB.
     */
    public static List<TableSize> checkAllServerTableSizeGt50() {
        return checkAllServerTableSizeGtN(50);
    }

    public static List<TableSize> checkAllServerTableSizeGtN(int gtn){
        List<TableSize> rs = new ArrayList<>();
        List<ServerInfo> serverInfoList = ServerInfoManager.getInstance(ActionType.UPGRADE).getServerInfosByType("E10_MICRO");
        Map<String, List<TableSize>> dbInstanceTableSize = new HashMap<>();
        for (ServerInfo serverInfo : serverInfoList) {
            try {
                // 获取db信息
                DBInfo dbInfo = getInstanceByNacos(serverInfo);
                // An instance already in the map is skipped. That includes a non-MySQL instance
                // stored with an empty list. If selectSizeGtN threw for an instance, nothing was
                // stored, so the next server on that instance tries the scan again.
                if (dbInstanceTableSize.get(dbInfo.getInstance()) != null) {
                    continue;
                }
                // 扫描表大小
                List<TableSize> tableSizes = selectSizeGtN(serverInfo, gtn);
                dbInstanceTableSize.put(dbInfo.getInstance(), tableSizes);
            } catch (URISyntaxException uriSyntaxException) {
                logger.error("url解析失败", uriSyntaxException);
            } catch (Exception e) {
                logger.error("nacos error", e);
            }
        }
        // Results come out in HashMap key order, not in server order.
        for (String instance : dbInstanceTableSize.keySet()) {
            rs.addAll(dbInstanceTableSize.get(instance));
        }
        return rs;
    }

    /**
     * Rows must have enable = 1 and sizeGb strictly greater than gtn. The method always returns a
     * new list, which is empty when nothing matches.
     */
    public static List<TableSize> checkEcTableSizeGtN4Upgrade(int gtn){
        List<TableSize> resList = new ArrayList<>();
        TableSizeMapper tableSizeMapper = SpringContextUtil.getBean(TableSizeMapper.class);
        List<TableSize> list = tableSizeMapper.selectList(new LambdaQueryWrapper<TableSize>()
                .eq(TableSize::getEnable,1)
                .gt(TableSize::getSizeGb,gtn));
        if (!Util.isEmpty(list)){
            resList.addAll(list);
        }
        return resList;
    }

    public static List<TableSize> selectSizeGtN(ServerInfo serverInfo,int gtn) throws Exception{
        // Data and index bytes are summed per schema and table, then divided by 1024 three times
        // and rounded to 2 places. For example, 3221225472 bytes gives 3.00. Only rows strictly
        // above gtn are kept, ordered by the third column (sizegb) descending. The extra constant
        // and now() columns are not read by the row mapping below.
        String sql = "select * from (select table_schema,table_name,round(sum(data_length+index_length)/1024/1024/1024,2) sizegb,1,now()cnt from information_schema.tables group by table_schema,table_name) a where a.sizegb>" + gtn + " order by 3 desc";
        List<TableSize> tableSizes = new ArrayList<>();
        // The connection settings are looked up again here, so that this method can also be called
        // on its own.
        DBInfo dbInfo = getInstanceByNacos(serverInfo);
        // Any non-MySQL type, including null for an unrecognised driver, returns an empty list
        // without running the query.
        if (dbInfo.getDbType() != DBTypeEnum.MYSQL) {
            return tableSizes;
        }
        UpDBUtils dbUtils = new UpDBUtils();
        dbUtils.executeQuery(serverInfo.getId(), sql);
        while (dbUtils.next()) {
            tableSizes.add(TableSize.builder()
                    .tableSchema(dbUtils.getString("table_schema"))
                    .tableName(dbUtils.getString("table_name"))
                    .sizeGb(Double.valueOf(dbUtils.getString("sizegb")))
                    .dbInstance(dbInfo.getInstance())
                    .enable(1)
                    .build());
        }

        return tableSizes;
    }

    public static DBInfo getInstanceByNacos(ServerInfo serverInfo) throws Exception{
        Map<String,String> dbparamsMap = UpDBUtils.getNacosDbConfig(MapUtil.builder(new HashMap<String,String>())
                .put("serverId",serverInfo.getId())
                .build());
        return DBInfo.builder()
                .url(dbparamsMap.get("url"))
                .instance(parseDbInstanceByUrl(dbparamsMap.get("url")))
                .dbType(getDbType(dbparamsMap.get("driver")))
                .driver(dbparamsMap.get("driver"))
                .username(dbparamsMap.get("username"))
                .password(dbparamsMap.get("password"))
                .build();
    }

    public static String parseDbInstanceByUrl(String url) throws URISyntaxException{
        URI uri = new URI(url.replace("jdbc:", ""));
        String host = uri.getHost();
        int port = uri.getPort();
        return host + ":" + port;
    }

    public static DBTypeEnum getDbType(String driver){
        // The tests run in order and the first case-insensitive substring match wins. The short
        // "dm" test runs only after mysql, oracle, sqlserver and oscar. An unmatched driver gives
        // null.
        if (driver.toLowerCase().contains("mysql")){
            return DBTypeEnum.MYSQL;
        } else if(driver.toLowerCase().contains("oracle")){
            return DBTypeEnum.ORACLE;
        } else if(driver.toLowerCase().contains("sqlserver")){
            return DBTypeEnum.SQLSERVER;
        } else if(driver.toLowerCase().contains("oscar")){
            return DBTypeEnum.ST;
        } else if(driver.toLowerCase().contains("dm")){
            return DBTypeEnum.DM;
        } else if(driver.toLowerCase().contains("postgresql")){
            return DBTypeEnum.PG;
        } else{
            return null;
        }
    }

    @Data
    @Builder
    @AllArgsConstructor
    @NoArgsConstructor
    public static class DBInfo{
        private String url;
        private DBTypeEnum dbType;
        private String instance;
        private String driver;
        private String username;
        private String password;
    }

}
