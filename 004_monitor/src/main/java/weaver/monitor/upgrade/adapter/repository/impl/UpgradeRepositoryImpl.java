/*
 * Passes upgrade records straight to UpgradeMapper, which has one read and one insert-or-update
 * call for the Ec store and another pair for the Em store. Lists come back exactly as the mapper
 * returns them.
 */
package weaver.monitor.upgrade.adapter.repository.impl;

import java.util.List;

import org.springframework.stereotype.Component;

import weaver.monitor.upgrade.domain.Upgrade;
import weaver.monitor.upgrade.domain.repository.UpgradeRepository;
import weaver.monitor.upgrade.infrastructure.mapper.UpgradeMapper;

@Component
public class UpgradeRepositoryImpl implements UpgradeRepository {

    /**
     * Each repository instance creates its own mapper and does not take one from the container.
     */
    UpgradeMapper upgradeMapper = new UpgradeMapper();

    @Override
    public List<Upgrade> getList4Ec(String serverId) throws Exception {
        List<Upgrade> list = upgradeMapper.getListInEC(serverId);
        return list;
    }

    @Override
    public void insertOrUpdate2Ec(Upgrade upgrade) throws Exception {
        upgradeMapper.insertOrUpdate2Ec(upgrade);
    }

    @Override
    public List<Upgrade> getList4Em(String serverId) throws Exception {
        List<Upgrade> list = upgradeMapper.getListInEM(serverId);
        return list;
    }

    @Override
    public void insertOrUpdate2Em(Upgrade upgrade) throws Exception {
        upgradeMapper.insertOrUpdate2Em(upgrade);
    }

}
