/*
 * Reads Ecology upgrade version data through EcologyUpListMapper. One method returns the highest
 * stored label and the other the highest version recorded for one merge server. Each field mapper
 * is created with the repository rather than injected, and calls share no other state.
 */
package weaver.monitor.upgrade.adapter.repository.impl;

import java.util.List;

import org.springframework.stereotype.Component;

import weaver.monitor.upgrade.domain.repository.EcologyUpListRepository;
import weaver.monitor.upgrade.infrastructure.mapper.EcologyUpListMapper;
import weaver.monitor.util.Util;
import weaver.monitor.util.VersionUtil;

@Component
public class EcologyUpListRepositoryImpl implements EcologyUpListRepository {
    private EcologyUpListMapper ecologyUpListMapper = new EcologyUpListMapper();

    @Override
    public String getMaxLableInEm() {
        // An empty or absent label list gives null rather than an empty string, so callers must
        // check for null before comparing versions.
        List<String> list = this.ecologyUpListMapper.queryAllLable();
        if (Util.isEmpty(list)) {
            return null;
        }
        // comparatorVersion reorders the list in place. The method then returns element 0 of the
        // list sorted with flag true as the maximum label, so this call must stay ahead of the
        // get.
        VersionUtil.comparatorVersion(list, true);
        return list.get(0);
    }

    @Override
    public String getMergeMaxVersionByServerName(String mergeServerName) {
        String maxVersion = "";
        try {
            List<String> versionList = this.ecologyUpListMapper.queryMergeServerVersionInEm(mergeServerName);
            maxVersion = VersionUtil.getMaxVersion(versionList);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return maxVersion;
    }
}
