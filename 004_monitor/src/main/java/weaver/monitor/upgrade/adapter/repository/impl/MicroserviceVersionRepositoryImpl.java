/*
 * Looks up the highest recorded version of one single microservice by passing the versions from
 * MicroserviceVersionMapper to VersionUtil.getMaxVersion. The mapper is created with the
 * repository and is its only state.
 */
package weaver.monitor.upgrade.adapter.repository.impl;

import java.util.List;

import org.springframework.stereotype.Component;

import weaver.monitor.upgrade.domain.repository.MicroserviceVersionRepository;
import weaver.monitor.upgrade.infrastructure.mapper.MicroserviceVersionMapper;
import weaver.monitor.util.VersionUtil;

@Component
public class MicroserviceVersionRepositoryImpl implements MicroserviceVersionRepository {
    MicroserviceVersionMapper microserviceVersionMapper = new MicroserviceVersionMapper();

    @Override
    public String getSingleMaxVersionByServerName(String singleServiceName) {
        String maxVersion = "";
        try {
            List<String> versionList = this.microserviceVersionMapper.queryVersionInEm(singleServiceName);
            maxVersion = VersionUtil.getMaxVersion(versionList);
        } catch (Exception e) {
            // Errors are printed and not rethrown. In that case the caller receives the empty
            // string set before the try, never an exception.
            e.printStackTrace();
        }

        return maxVersion;
    }
}
