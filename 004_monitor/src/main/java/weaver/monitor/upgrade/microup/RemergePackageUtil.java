/*
 * Reads the remerge_package_version table through a shared JdbcTemplate, using only rows with
 * enable=1. One query orders the distinct package numbers with VersionUtil and returns the first.
 * The other lists the distinct after_server names for one package number. When asked, it keeps
 * only names whose microservice record from UpMicroServerManager has isMerge equal to 1.
 */
package weaver.monitor.upgrade.microup;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.rule.common.upgrade.entity.UpMicroServer;
import weaver.monitor.rule.common.upgrade.manager.UpMicroServerManager;
import weaver.monitor.util.SpringContextUtil;
import weaver.monitor.util.Util;
import weaver.monitor.util.VersionUtil;

/**
 * 查询重新合并包版本表的信息，如最大版本号及对应的服务名
 */
public class RemergePackageUtil {
    /**
     * Fetched once when the class loads, so the Spring context must already be available at that
     * point.
     */
    private static JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);

    public static String getMaxRemergePackageNumber() {
        String sql = "select  distinct package_number from remerge_package_version  where enable=1 ";
        List<String> list = jdbcTemplate.queryForList(sql, String.class);
        // A null or empty result gives null rather than an exception from get(0).
        if (Util.isEmpty(list)) return null;
        // Reorders the list in place, and the first element afterwards is what gets returned.
        VersionUtil.comparatorVersion(list,true);
        return list.get(0);
    }

    /**
     *
     * @param packageNumber 重新合并包代码
     * @param justMerge     是否仅返回合并的
     * @return 合并后的服务名列表
     * @throws Exception
     */
    public static List<String> getRemergeServerNameByPgNumber(String packageNumber, boolean justMerge) throws Exception {
        String sql = "select distinct after_server from remerge_package_version  where enable=1 and package_number=?" ;
        List<String> list = jdbcTemplate.queryForList(sql, new Object[]{packageNumber},String.class);
        // Without justMerge the queried names come back unfiltered.
        if(justMerge&&!Util.isEmpty(list)){
            // If two servers share a name, the first one wins in the map.
            UpMicroServerManager umsm = new UpMicroServerManager();
            // 构建微服务名到 UpMicroServer 对象的映射关系
            Map<String, UpMicroServer> upMicroServerMap = (Map) umsm.getMicroServerList().stream()
                    .collect(Collectors.toMap(UpMicroServer::getServerName, Function.identity(), (o1, o2) -> o1));
            for (Iterator<String> iterator = list.iterator(); iterator.hasNext(); ) {
                String serverName = iterator.next();
                UpMicroServer ums = upMicroServerMap.get(serverName);
                // 如果当前微服务不存在合并项，则将其从列表中删除
                if (ums == null || ums.getIsMerge() != 1) {
                    // Removing through the iterator avoids a ConcurrentModificationException, and
                    // it also drops names that have no server record.
                    iterator.remove();
                }
            }
        }
        return list;
    }
}
