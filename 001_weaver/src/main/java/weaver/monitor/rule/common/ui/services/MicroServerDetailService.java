/*
 * Declares the data operations for `MicroServerDetail` records on top of MyBatis-Plus `IService`,
 * which already supplies generic CRUD. The methods add saving, lookups by condition, server id,
 * group, db and server name, deletes by server or parent names, several updates, and a query for
 * the last group.
 */
package weaver.monitor.rule.common.ui.services;

import com.baomidou.mybatisplus.extension.service.IService;

import java.util.List;

import weaver.monitor.rule.common.entity.install.MicroServerDetail;

public interface MicroServerDetailService extends IService<MicroServerDetail> {
    public void saveDetail(MicroServerDetail microServerDetail);
    public List<MicroServerDetail> selectByCondition(MicroServerDetail microServerDetail);
    public List<MicroServerDetail> selectAll();
    /**
     * Unlike the other lookups, this returns a single record rather than a list.
     */
    public MicroServerDetail selectByServerId(String serverId);
    public List<MicroServerDetail> selectByGroup(String group);
    public List<MicroServerDetail> selectByDb(String db);
    public List<MicroServerDetail> selectByServerName(String serverName);
    public String queryLastGroup();
    public void deltedByServerId(String serverId);
    public void deltedByServeName(String severName);
    public void deletedByParentName(String groupName,String serverName);
    public void updateDetailId(MicroServerDetail microServerDetail);
    public void updateDetailServeId(MicroServerDetail microServerDetail);
    public void updateDetailByServeId(MicroServerDetail microServerDetail);
}
