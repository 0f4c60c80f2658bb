/*
 * Stores and queries server install records. Saving uses MyBatis-Plus's inherited saveBatch, while
 * clearing and every lookup go through the mapper field. Each named lookup builds a
 * ServerInstallInfo probe with one field set and hands it to selectByCondition.
 */
package weaver.monitor.rule.common.ui.services.impl;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import weaver.monitor.rule.common.entity.install.ServerInstallInfo;
import weaver.monitor.rule.common.mapper.ServerInstallInfoMapper;
import weaver.monitor.rule.common.ui.services.ServerInstallInfoService;
import weaver.monitor.util.SpringContextUtil;

@Service
public class ServerInstallInfoServiceImpl extends ServiceImpl<ServerInstallInfoMapper, ServerInstallInfo> implements ServerInstallInfoService {

    @Autowired
    private ServerInstallInfoMapper mapper = SpringContextUtil.getBean(ServerInstallInfoMapper.class);
    /**
     * 安装数据保存
     *
     * @param serverInstallInfoList
     */
    public void save(List<ServerInstallInfo> serverInstallInfoList) {
        // Uses the inherited ServiceImpl.saveBatch, which batch-inserts the list through
        // MyBatis-Plus rather than through the mapper field below.
        this.saveBatch(serverInstallInfoList);
    }

    /**
     * 安装数据清除
     */
    public void delete() {
        // Takes no condition, so what is removed is exactly what the mapper's deleteAll statement
        // targets; no filter is applied here.
        mapper.deleteAll();
    }

    /**
     * 根据条件查询包信息
     *
     * @param installInfo
     * @return
     */
    public List<ServerInstallInfo> selectByCondition(ServerInstallInfo installInfo) {
        return mapper.selectByCondition(installInfo);
    }

    /**
     * 查询所有
     *
     * @return
     */
    public List<ServerInstallInfo> selectAll() {
        ServerInstallInfo serverInstallInfo = new ServerInstallInfo();
        // An empty probe leaves every filter field unset, so the result depends on how the
        // mapper's query treats unset fields.
        return selectByCondition(serverInstallInfo);
    }

    /**
     * 根据服务名称查询安装信息
     * @param serverName
     * @return
     */
    public List<ServerInstallInfo> selectByServerName(String serverName){
        ServerInstallInfo serverInstallInfo = new ServerInstallInfo();
        serverInstallInfo.setServerName(serverName);
        // Each single-field helper works the same way. For example, selectByServerName("a") hands
        // the mapper a probe whose only set field is serverName "a".
        return selectByCondition(serverInstallInfo);
    }

    /**
     * 根据项目名称查询安装信息
     * @param projectName
     * @return
     */
    public List<ServerInstallInfo> selectByProjectName(String projectName){
        ServerInstallInfo serverInstallInfo = new ServerInstallInfo();
        serverInstallInfo.setProjectName(projectName);
        return selectByCondition(serverInstallInfo);
    }
    /**
     * 根据包名称查询安装信息
     * @param packageName
     * @return
     */
    public List<ServerInstallInfo> selectByPackageName(String packageName){
        ServerInstallInfo serverInstallInfo = new ServerInstallInfo();
        serverInstallInfo.setPackageName(packageName);
        return selectByCondition(serverInstallInfo);
    }

    /**
     * 根据所属DB查询安装信息
     * @param mainDB
     * @return
     */
    public List<ServerInstallInfo> selectByMainDB(String mainDB){
        ServerInstallInfo serverInstallInfo = new ServerInstallInfo();
        serverInstallInfo.setMainDb(mainDB);
        return selectByCondition(serverInstallInfo);
    }
}
