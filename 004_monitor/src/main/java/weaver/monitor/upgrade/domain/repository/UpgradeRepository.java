/*
 * Declares matching list-by-type and insert-or-update operations on Upgrade records, one pair for
 * EC and one for EM.
 */
package weaver.monitor.upgrade.domain.repository;

import java.util.List;

import weaver.monitor.upgrade.domain.Upgrade;

public interface UpgradeRepository {
    List<Upgrade> getList4Ec(String type) throws Exception;
    void insertOrUpdate2Ec(Upgrade upgrade) throws Exception;
    List<Upgrade> getList4Em(String type) throws Exception;
    void insertOrUpdate2Em(Upgrade upgrade) throws Exception;
}
