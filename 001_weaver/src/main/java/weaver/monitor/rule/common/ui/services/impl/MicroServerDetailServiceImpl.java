/*
 * Reads and writes microservice detail records through MicroServerDetailMapper. Each lookup builds
 * a probe MicroServerDetail with one field set and passes it to the mapper's single
 * selectByCondition query. saveDetail reuses the serverId lookup so that it never inserts a second
 * row for a server that already has one. Deletes and updates go straight to separate mapper
 * statements.
 */
package weaver.monitor.rule.common.ui.services.impl;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import java.util.List;

import org.apache.commons.lang3.ObjectUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import weaver.monitor.rule.common.entity.install.MicroServerDetail;
import weaver.monitor.rule.common.mapper.MicroServerDetailMapper;
import weaver.monitor.rule.common.ui.services.MicroServerDetailService;
import weaver.monitor.util.SpringContextUtil;

@Service
public class MicroServerDetailServiceImpl extends ServiceImpl<MicroServerDetailMapper, MicroServerDetail> implements MicroServerDetailService {

    @Autowired
    private MicroServerDetailMapper mapper = SpringContextUtil.getBean(MicroServerDetailMapper.class);

    @Override
    public void saveDetail(MicroServerDetail microServerDetail) {
        // Inserts only when no row has this serverId. Saving two details with serverId "s1" stores
        // the first and silently drops the second, so a changed detail for a known server must go
        // through one of the update methods.
        MicroServerDetail existing = selectByServerId(microServerDetail.getServerId());
        if (existing == null){
            mapper.saveDetail(microServerDetail);
        }
    }

    /**
     * 根据条件查询包信息
     *
     * @param microServerDetail
     * @return
     */
    public List<MicroServerDetail> selectByCondition(MicroServerDetail microServerDetail) {
        return mapper.selectByCondition(microServerDetail);
    }

    /**
     * 查询所有
     *
     * @return
     */
    public List<MicroServerDetail> selectAll() {
        // Passes a probe with no field set, so the result is whatever the mapper's condition query
        // returns when no filter value is supplied.
        return mapper.selectByCondition(new MicroServerDetail());
    }

    /**
     * 根据serverId查询
     *
     * @param serverId
     * @return
     */
    public MicroServerDetail selectByServerId(String serverId) {
        MicroServerDetail microServerDetail = new MicroServerDetail();
        microServerDetail.setServerId(serverId);
        List<MicroServerDetail> microServerDetails = mapper.selectByCondition(microServerDetail);
        // ObjectUtils.isNotEmpty is false for both a null list and an empty list, so either case
        // returns null. When several rows share the serverId, only the first in the mapper's
        // result order is returned.
        if (ObjectUtils.isNotEmpty(microServerDetails)) {
            return microServerDetails.get(0);
        }
        return null;
    }
    /**
     * 根据groupName查询
     * @param group
     * @return
     */
    public List<MicroServerDetail> selectByGroup(String group){
        MicroServerDetail microServerDetail = new MicroServerDetail();
        microServerDetail.setGroupName(group);
        return mapper.selectByCondition(microServerDetail);
    }

    /**
     * 根据所属db查询
     * @param dbName
     * @return
     */
    public List<MicroServerDetail> selectByDb(String dbName){
        MicroServerDetail microServerDetail = new MicroServerDetail();
        microServerDetail.setMainDb(dbName);
        return mapper.selectByCondition(microServerDetail);
    }

    /**
     * 根据服务名称查询安装信息
     * @param serverName
     * @return
     */
    public List<MicroServerDetail> selectByServerName(String serverName){
        MicroServerDetail microServerDetail = new MicroServerDetail();
        microServerDetail.setServerName(serverName);
        return mapper.selectByCondition(microServerDetail);
    }
    /**
     * 查询最新groupName
     * @return
     */
    public String queryLastGroup(){
        return mapper.queryLastGroup();
    }

    @Override
    public void deltedByServerId(String serverId) {
        mapper.deleteDetail(serverId);
    }

    @Override
    public void deltedByServeName(String serverName) {
        mapper.deleteDetailBySname(serverName);
    }


    @Override
    public void deletedByParentName(String parentName, String taskId) {
        mapper.deletedByParentName(parentName, taskId);
    }

    @Override
    public void updateDetailId(MicroServerDetail microServerDetail) {
        mapper.updateDetailId(microServerDetail);
    }

    @Override
    public void updateDetailServeId(MicroServerDetail microServerDetail) {
        mapper.updateDetailServerId(microServerDetail);
    }

    /**
     * Each of the three update methods calls a different mapper statement. Which columns are
     * written and which key is matched is defined in the mapper, not here.
     */
    @Override
    public void updateDetailByServeId(MicroServerDetail microServerDetail) {
        mapper.updateDetail(microServerDetail);
    }

}
