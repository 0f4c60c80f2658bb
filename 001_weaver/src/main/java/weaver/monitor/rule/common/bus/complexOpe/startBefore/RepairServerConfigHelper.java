/*
 * Before startup, this code checks the database that each microservice merged into a server is
 * configured for in Nacos against the database the server actually connects to. repairServerConfig
 * gets the merged service names and the recorded real connection. searchMostServerConfig reads
 * each service's Nacos datasource settings and groups the services by derived database name.
 * compareAndModifyConfig uses that grouping to decide whether to repair. modifyConfig then
 * rewrites url, username and password for each service outside the largest group, pushes the file
 * to Nacos and records an operation log.
 */
package weaver.monitor.rule.common.bus.complexOpe.startBefore;

import com.baomidou.mybatisplus.core.conditions.Wrapper;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.toolkit.support.SFunction;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.apache.commons.lang3.StringUtils;

import weaver.monitor.log.Logger;
import weaver.monitor.log.LoggerType;
import weaver.monitor.log.LoggerUtil;
import weaver.monitor.rule.common.cluster.AppClusterConfig;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.entity.check.ServerDbConfig;
import weaver.monitor.rule.common.mapper.ServerDbConfigMapper;
import weaver.monitor.rule.common.operationLog.api.OperationLogUtil;
import weaver.monitor.rule.common.operationLog.entity.OperationLog;
import weaver.monitor.rule.common.ui.manage.MergeModuleManager;
import weaver.monitor.rule.common.ui.util.DBUtil;
import weaver.monitor.rule.common.ui.util.NacosUtil;
import weaver.monitor.util.PropUtil;
import weaver.monitor.util.SpringContextUtil;

/**
 * 数据库配置修正工具类
 */
public class RepairServerConfigHelper {
    /**
     * All progress and skip messages from every method here go to this server-operation logger.
     */
    private static Logger logger = LoggerUtil.createNewTypeLog(LoggerType.SERVER_OPERATION);

    /**
     * The mapper is looked up once through the Spring context helper, when the class is first
     * initialized.
     */
    private static ServerDbConfigMapper serverDbConfigMapper = SpringContextUtil.getBean(ServerDbConfigMapper.class);

    /**
     * Catches Throwable, so any failure anywhere in the check or repair chain is only logged and
     * never reaches the caller.
     */
    public static void repairServerConfig(ServerInfo serverInfo) {
        try {
            logger.info("启动前修正{}数据库配置:开始检查", serverInfo.getServerName());
            List<String> includeServerNames = MergeModuleManager.getInstance().queryRealServiceIncludeByServerName(serverInfo.getServerName());

            // An empty list means the server is not a merge of several services, so there is
            // nothing to reconcile.
            if (includeServerNames.size() == 0) {
                logger.info("启动前修正{}数据库配置:单独部署微服务无需执行", serverInfo.getServerName());
                return;
            }

            // Yields null when no row exists for the server name, and compareAndModifyConfig then
            // skips. MyBatis-Plus selectOne throws if several rows match, and the catch above logs
            // that.
            ServerDbConfig realServerDbConfig = serverDbConfigMapper.selectOne(new LambdaQueryWrapper<ServerDbConfig>().eq(ServerDbConfig::getServerName, serverInfo.getServerName()));

            compareAndModifyConfig(serverInfo, includeServerNames, realServerDbConfig);

        } catch (Throwable t) {
            logger.error("启动前修正数据库配置异常", t);
        }

    }


    /**
     * 比较各服务的数据库配置与实际连接库，
     * 最多配置包含实际连接库时修正其余服务的配置，否则跳过
     */
    private static void compareAndModifyConfig(ServerInfo serverInfo, List<String> includeServerNames, ServerDbConfig realServerDbConfig) throws Exception {
        // The Nacos configs are read and grouped before the null check below, so those reads
        // happen even when no real connection is recorded.
        SearchConfigResult mostUrlRs = searchMostServerConfig(includeServerNames);
        if (realServerDbConfig == null) {
            logger.info("启动前修正{}数据库配置:未检查到实际连接库，跳过执行", serverInfo.getServerName());
            return;
        }

        if (mostUrlRs.getType() == SearchConfigResult.NOT_FOUND) {
            logger.info("启动前修正{}数据库配置:未找到数据库配置", serverInfo.getServerName());
            return;
        }

        //唯一的最多配置，若与实际连接库一致则修正其余服务，若不一致则跳过
        if (mostUrlRs.getType() == SearchConfigResult.ONE_MOST) {
            // mostConfig keys are database names derived by DBUtil, so the match is exact string
            // equality with the recorded dbName. Example: with five services, three on A and two
            // on B, and real A, otherConfig is {B:2} and the two B services are rewritten. With
            // real B, nothing is changed.
            if (mostUrlRs.getMostConfig().containsKey(realServerDbConfig.getDbName())) {
                logger.info("启动前修正{}数据库配置:最多配置{}与实际连接一致", serverInfo.getServerName(), mostUrlRs.getMostConfig());
                if (mostUrlRs.getOtherConfig().size() > 0) {
                    logger.info("启动前修正{}数据库配置:最多配置{}与实际连接一致，需执行修正服务：{}",
                            serverInfo.getServerName(), mostUrlRs.getMostConfig(),mostUrlRs.getOtherConfig().keySet().stream().map(dbName->mostUrlRs.getDbConfServerNames().get(dbName)).collect(Collectors.toList()));
                    modifyConfig(serverInfo, realServerDbConfig, mostUrlRs);
                } else {
                    logger.info("启动前修正{}数据库配置:最多配置{}与实际连接一致,无需执行",
                            serverInfo.getServerName(), mostUrlRs.getMostConfig());
                }
            } else {
                logger.info("启动前修正{}数据库配置:最多配置{}与实际连接{}不一致,跳过执行",
                        serverInfo.getServerName(), mostUrlRs.getMostConfig(), realServerDbConfig.getDbName());
            }
        } else if (mostUrlRs.getType() == SearchConfigResult.ONE_ALL) {
            if (!mostUrlRs.getMostConfig().containsKey(realServerDbConfig.getDbName())) {
                //若有一个数据库，但和实际配置不一致，为异常记录
                logger.info("启动前修正{}数据库配置:配置统一,但与实际连接库不一致,异常跳过",
                        serverInfo.getServerName(), mostUrlRs.getMostConfig());
            } else {
                logger.info("启动前修正{}数据库配置:配置统一且正确,无需执行",
                        serverInfo.getServerName(), mostUrlRs.getMostConfig());
            }
        } else if (mostUrlRs.getType() == SearchConfigResult.MORE_MOST) {
            //如果存在多个最多数量的，则判断是否包含实际连接库，若包含则修正其余服务，若不包含则跳过
            if (mostUrlRs.getMostConfig().containsKey(realServerDbConfig.getDbName())) {
                logger.info("启动前修正{}数据库配置:最多配置(存在多个){}包含与实际连接一致的", serverInfo.getServerName(), mostUrlRs.getMostConfig());
                if (mostUrlRs.getOtherConfig().size() > 0) {
                    logger.info("启动前修正{}数据库配置:最多配置(存在多个){}包含与实际连接一致的,需执行修正服务：{}",
                            serverInfo.getServerName(), mostUrlRs.getMostConfig(),mostUrlRs.getOtherConfig().keySet().stream().map(dbName->mostUrlRs.getDbConfServerNames().get(dbName)).collect(Collectors.toList()));
                    modifyConfig(serverInfo, realServerDbConfig, mostUrlRs);
                } else {
                    logger.info("启动前修正{}数据库配置:最多配置(存在多个){}包含与实际连接一致的,无需执行",
                            serverInfo.getServerName(), mostUrlRs.getMostConfig());
                }
            } else {
                logger.info("启动前修正{}数据库配置:最多配置(存在多个){}不包含与实际连接{},跳过执行",
                        serverInfo.getServerName(), mostUrlRs.getMostConfig(), realServerDbConfig.getDbName());
            }
        }

    }

    /**
     * 修正配置错误
     */
    private static void modifyConfig(ServerInfo serverInfo, ServerDbConfig realServerDbConfig, SearchConfigResult mostUrlRs) throws Exception {
        // All five fields must be non-empty before anything is written, although only url,
        // username and password are copied into the files.
        if(StringUtils.isEmpty(realServerDbConfig.getUrl())){
            logger.info("启动前修正{}数据库配置失败:url空：{}", serverInfo.getServerName(), realServerDbConfig);
            return;
        }
        if(StringUtils.isEmpty(realServerDbConfig.getPassword())){
            logger.info("启动前修正{}数据库配置失败:password空：{}", serverInfo.getServerName(), realServerDbConfig);
            return;
        }
        if(StringUtils.isEmpty(realServerDbConfig.getUserName())){
            logger.info("启动前修正{}数据库配置失败:username空：{}", serverInfo.getServerName(), realServerDbConfig);
            return;
        }
        if(StringUtils.isEmpty(realServerDbConfig.getDriver())){
            logger.info("启动前修正{}数据库配置失败:driver空：{}", serverInfo.getServerName(), realServerDbConfig);
            return;
        }
        if(StringUtils.isEmpty(realServerDbConfig.getDbType())){
            logger.info("启动前修正{}数据库配置失败:dbType空：{}", serverInfo.getServerName(), realServerDbConfig);
            return;
        }

        // Each key is a database name below the top count. dbConfServerNames holds the services
        // that pointed at it, and each of them gets the real connection values.
        for (String key : mostUrlRs.otherConfig.keySet()) {
            for (String serverName : mostUrlRs.dbConfServerNames.get(key)) {
                String propPath = NacosUtil.getPropPath(serverName);

                // The Nacos dataId is the file name of the service's properties path.
                String dataId = new File(propPath).getName();//获取dataId

                // The local file is updated before the push. A failed push skips only this
                // service's log record, and the loop goes on to the next service.
                PropUtil.putSafeProperties(propPath, "spring.datasource.url", realServerDbConfig.getUrl());
                PropUtil.putSafeProperties(propPath, "spring.datasource.username", realServerDbConfig.getUserName());
                PropUtil.putSafeProperties(propPath, "spring.datasource.password", realServerDbConfig.getPassword());

                if (!NacosUtil.pushNew(dataId, propPath)) {
                    logger.info("启动前修正{}数据库配置失败(nacos配置推送失败):执行修正服务：{}", serverInfo.getServerName(), serverName);
                    continue;
                }

                //记录修正日志
                String msg="启动前修正"+serverInfo.getServerName()+"数据库配置("+serverName+".properties),执行修正为："+
                        "[spring.datasource.url="+realServerDbConfig.getUrl()+
                        ",spring.datasource.username="+realServerDbConfig.getUserName()+
                        ",spring.datasource.password=*******]";
                logger.info(msg);
                // The record carries the local intranet IP and the "system" operator, marking the
                // change as automatic.
                OperationLog ol = new OperationLog("system_operation", AppClusterConfig.getInstance().getLOCAL_INTRANET_IP_USE(),
                        "autoRestoreNACOSConfig", "系统自动恢复nacos配置",
                        msg,"system");
                OperationLogUtil.getInstance().addLog(ol);
            }
        }
    }


    /**
     * 检索最多的服务配置
     */
    private static SearchConfigResult searchMostServerConfig(List<String> includeServerNames) throws Exception {

        //每个数据库和对应数量
        Map<String, Integer> dbConfCount = new HashMap<>();
        //每个数据库和对应微服务名称
        Map<String, List<String>> dbConfServerNames = new HashMap<>();

        //获取每个服务库配置
        for (String includeServerName : includeServerNames) {
            // A service missing any of url, dbType or username is skipped entirely, so it is
            // neither counted nor later repaired.
            Map<String, Object> prop = NacosUtil.getNacosConfigByServerName(includeServerName);
            String target = (String) prop.get("spring.datasource.url");
            String dbType = (String) prop.get("spring.datasource.dbType");
            String username = (String) prop.get("spring.datasource.username");

            if (target == null || dbType == null || username == null) {
                continue;
            }
            // The grouping key comes from type, username and url together, so different urls that
            // resolve to the same name fall into one group.
            String dbName = DBUtil.getDBNameByUrl(dbType, username, target);

            int count = 0;
            List<String> serverNames = new ArrayList<>();
            // On a repeat database the existing count and server list are extended rather than
            // replaced.
            if (dbConfCount.containsKey(dbName)) {
                count = dbConfCount.get(dbName);
                serverNames = dbConfServerNames.get(dbName);
            }
            dbConfCount.put(dbName, count + 1);
            serverNames.add(includeServerName);
            dbConfServerNames.put(dbName, serverNames);
        }
        // One group gives ONE_ALL with only the counts filled. No group, for example when every
        // service was skipped, gives NOT_FOUND.
        if (dbConfCount.size() == 1) {
            return SearchConfigResult.builder().type(SearchConfigResult.ONE_ALL).mostConfig(dbConfCount).build();
        } else if (dbConfCount.size() == 0) {
            return SearchConfigResult.builder().type(SearchConfigResult.NOT_FOUND).build();
        }

        // get() cannot fail here because at least two groups exist at this point.
        int mostCount = dbConfCount.values().stream().max(Integer::compareTo).get();
        Map<String, Integer> mostConfig = new HashMap<>();
        Map<String, Integer> otherConfig = new HashMap<>();
        for (String key : dbConfCount.keySet()) {
            // The Integer is unboxed against the int, so this compares numbers, not references.
            if (dbConfCount.get(key) == mostCount) {
                mostConfig.put(key, mostCount);
            } else {
                otherConfig.put(key, dbConfCount.get(key));
            }
        }

        // If exactly one database reaches the top count the result is ONE_MOST, otherwise
        // MORE_MOST. When every group ties, otherConfig is empty and no repair follows.
        if (mostConfig.size() == 1) {
            return SearchConfigResult.builder().type(SearchConfigResult.ONE_MOST).mostConfig(mostConfig).otherConfig(otherConfig).dbConfServerNames(dbConfServerNames).build();
        } else {
            return SearchConfigResult.builder().type(SearchConfigResult.MORE_MOST).mostConfig(mostConfig).otherConfig(otherConfig).dbConfServerNames(dbConfServerNames).build();
        }
    }


    /**
     * This is the grouping result passed from the search to compareAndModifyConfig. mostConfig and
     * otherConfig map database name to service count, split by whether the count equals the
     * maximum. dbConfServerNames maps every group's name to its services. Fields that the builder
     * does not set stay null.
     */
    @Data
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    private static class SearchConfigResult {
        /**
         * Values of type, which is chosen by searchMostServerConfig from the number of groups and
         * how many of them share the top count.
         */
        private static final int ONE_MOST = 0;
        private static final int ONE_ALL = 1;
        private static final int MORE_MOST = 2;
        private static final int NOT_FOUND = 3;

        //0：存在一个最多的，1：只有一个配置，2，存在多个最多的，3：未找到配置
        private int type;
        private Map<String, Integer> mostConfig;
        private Map<String, Integer> otherConfig;
        private Map<String, List<String>> dbConfServerNames;

    }
}
