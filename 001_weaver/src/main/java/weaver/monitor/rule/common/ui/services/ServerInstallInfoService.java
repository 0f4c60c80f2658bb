/*
 * Declares the service for ServerInstallInfo records on top of MyBatis-Plus IService, adding bulk
 * save, delete, and lookups by condition, server, project, package or main database.
 */
package weaver.monitor.rule.common.ui.services;

import com.baomidou.mybatisplus.extension.service.IService;

import java.util.List;

import weaver.monitor.rule.common.entity.install.ServerInstallInfo;

public interface ServerInstallInfoService extends IService<ServerInstallInfo> {

    void save(List<ServerInstallInfo> serverInstallInfos);

    void delete();

    List<ServerInstallInfo> selectByCondition(ServerInstallInfo record);

    List<ServerInstallInfo> selectAll();

    List<ServerInstallInfo> selectByServerName(String name);

    List<ServerInstallInfo> selectByProjectName(String name);

    List<ServerInstallInfo> selectByPackageName(String name);

    List<ServerInstallInfo> selectByMainDB(String name);


}
