/*
 * Contract for listing a server's upgrade records and inserting or updating them on the Ec and Em
 * sides; every method may throw Exception.
 */
package weaver.monitor.cloudupgrade.mappertable.repository;

import java.util.List;

import weaver.monitor.cloudupgrade.mappertable.entity.Upgrade;

public interface UpgradeRepository {
    List<Upgrade> getList4Ec(String serverId) throws Exception;

    void insertOrUpdate2Ec(Upgrade d) throws Exception;

    List<Upgrade> getList4Em(String serverId) throws Exception;

    void insertOrUpdate2Em(Upgrade d) throws Exception;
}
