/*
 * Passes each repository call straight to an UpgradeMapper: getList4Ec to getListInEC, getList4Em
 * to getListInEM, and the two insert-or-update methods to their namesakes, adding no logic.
 */
package weaver.monitor.cloudupgrade.mappertable.repository.impl;

import java.util.List;

import org.springframework.stereotype.Component;

import weaver.monitor.cloudupgrade.mappertable.entity.Upgrade;
import weaver.monitor.cloudupgrade.mappertable.mapper.UpgradeMapper;
import weaver.monitor.cloudupgrade.mappertable.repository.UpgradeRepository;

@Component
public class UpgradeRepositoryImpl implements UpgradeRepository {
    /**
     * Own instance made with new; the mapper fetches its JdbcTemplate from the Spring context when
     * constructed, so building this repository triggers that lookup.
     */
    UpgradeMapper upgradeMapper = new UpgradeMapper();
    /**
     * 查询升级记录list
     */
    @Override
    public List<Upgrade> getList4Ec(String serverId) throws Exception {
        // Exceptions from the mapper, already wrapped there, pass through unchanged.
        List<Upgrade> list = upgradeMapper.getListInEC(serverId);
        return list;
    }

    @Override
    public void insertOrUpdate2Ec(Upgrade d) throws Exception {
        upgradeMapper.insertOrUpdate2Ec(d);
    }

    /**
     * 查询升级记录信息
     */
    @Override
    public List<Upgrade> getList4Em(String serverId) throws Exception {
        List<Upgrade> list = upgradeMapper.getListInEM(serverId);
        return list;
    }

    /**
     * 插入或修改升级记录信息
     */
    @Override
    public void insertOrUpdate2Em(Upgrade d) throws Exception {
        upgradeMapper.insertOrUpdate2Em(d);
    }
}
