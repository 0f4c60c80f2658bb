/*
 * Warns when the Redis configuration check marks the memory allocator as wrong, and skips
 * container deployments.
 */
package weaver.monitor.rule.common.dfault.warn;

import java.util.List;
import java.util.Map;

import weaver.monitor.rule.common.entity.MonitorDataSource;
import weaver.monitor.rule.common.serviceInspection.ConfigCheckService;
import weaver.monitor.rule.common.serviceInspection.inspection.ConfigCheckResult;
import weaver.monitor.rule.common.util.ContainerUtil;
import weaver.monitor.rule.common.warn.entity.WarnRawDataList;

/**
* @Classname RedisAllocatorWarning
* @Description 检测redis内存分配器是否为jemalloc
*/
public class RedisAllocatorWarning implements WarnData {

    /**
     * A single static service is shared by all instances of this check.
     */
    private static ConfigCheckService configCheckService = new ConfigCheckService();


    @Override
    public WarnRawDataList getData(MonitorDataSource monitorDataSource, Map<String, Object> conditions) {
        // 判断是不是容器部署,容器部署的就过滤掉
        if(ContainerUtil.isContainerDeploy()){
           return null;
        }

        // At most one warning is returned, at the first result flagged "wrong", however many
        // results are wrong. The constant-first equals also handles a null flag.
        List<ConfigCheckResult> redisConfig = configCheckService.getExamineResults4Alarm("redisConfig");
        for (ConfigCheckResult configCheckResult : redisConfig) {
            String flag = configCheckResult.getFlag();
            if ("wrong".equals(flag)) {
                return  WarnRawDataList.newWarnRawDataList("redis内存分配器配置异常，推荐配置为：jemalloc，请联系李明协助。");
            }
        }
        // An empty result list or one with no wrong flag raises nothing.
        return null;
    }
}
