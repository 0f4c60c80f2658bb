/*
 * Builds one list of upgradable server records, UpServerInfo, from two sources: servers registered
 * with the scan-side ServerInfoManager and extra rows read through ServerInfoExtraMapper. Every
 * lookup converts both kinds through convert2UpServerInfo. That converter normalises install and
 * root paths, presents an nginx server as the e10-front front end when none is registered, and
 * adds database and grouping data from the microservice tables. convert2ServerInfo goes the other
 * way for callers that need a ServerInfo, and createSpecialServerInfo derives a new extra row from
 * an existing record.
 */
package weaver.monitor.rule.common.upgrade.manager;

import com.sd.wyx.log.Logger;

import java.io.File;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang3.SystemUtils;
import org.springframework.beans.BeanUtils;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.common.ActionType;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.bus.complexOpe.ServerAction;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.upgrade.entity.ServerInfoExtra;
import weaver.monitor.rule.common.upgrade.entity.UpMicroServer;
import weaver.monitor.rule.common.upgrade.entity.UpMicroServerDetail;
import weaver.monitor.rule.common.upgrade.entity.UpServerInfo;
import weaver.monitor.rule.common.upgrade.mapper.ServerInfoExtraMapper;
import weaver.monitor.rule.common.upgrade.mapper.UpMicroServerDetailMapper;
import weaver.monitor.rule.common.upgrade.mapper.UpMicroServerMapper;
import weaver.monitor.rule.common.upgrade.util.UpFileUtil;
import weaver.monitor.util.Util;

public class UpServerInfoManager {
    public static Logger logger = Logger.getLogger(UpServerInfoManager.class);

    /**
     * A detail row whose parent equals this name marks a detail-only server as includeEb 1 in the
     * converter.
     */
    public static final String EB = "weaver-ebuilder-runtime-service";

    /**
     * Lookups here use the UPGRADE view of ServerInfoManager, while getServerStatus uses the OTHER
     * view.
     */
    private ServerInfoManager serverInfoManager = ServerInfoManager.getInstance(ActionType.UPGRADE);
    private UpMicroServerMapper umsm = new UpMicroServerMapper();
    private UpMicroServerDetailMapper uem = new UpMicroServerDetailMapper();
    private ServerInfoExtraMapper extraMapper = new ServerInfoExtraMapper();

    public List<UpServerInfo> getServerInfosByServerName(String serverName) throws Exception {
        List<UpServerInfo> usiList = new ArrayList<UpServerInfo>();
        List<ServerInfo> list = serverInfoManager.getServerInfosByServerName(serverName);
        // If no e10-front server is registered, the query falls back to nginx. The converter then
        // renames those nginx records to e10-front, so a caller asking for e10-front still gets
        // them.
        if (Util.isEmpty(list) && "e10-front".equals(serverName)) {
            serverName = "nginx";
            list = serverInfoManager.getServerInfosByServerName(serverName);
        }
        if (!Util.isEmpty(list)) {
            for (ServerInfo si : list) {
                usiList.add(convert2UpServerInfo(si));
            }
        }

        // Extra rows are looked up under the possibly substituted name, so the e10-front fallback
        // also returns nginx extra rows. Registered records come first in the result and extras
        // after them.
        List<ServerInfoExtra> extraList = extraMapper.queryByServerName(serverName);
        if (!Util.isEmpty(extraList)) {
            for (ServerInfoExtra usie : extraList) {
                usiList.add(convert2UpServerInfo(usie));
            }
        }
        return usiList;
    }

    public List<UpServerInfo> getServerInfosByID(String id) throws Exception {
        List<UpServerInfo> usiList = new ArrayList<UpServerInfo>();
        // Both sources are queried by the same id; registered matches are added before extra ones.
        List<ServerInfo> list = serverInfoManager.getServerInfosByID(id);
        List<ServerInfoExtra> extraList = extraMapper.queryById(id);
        if (!Util.isEmpty(list)) {
            for (ServerInfo si : list) {
                usiList.add(convert2UpServerInfo(si));
            }
        }

        if (!Util.isEmpty(extraList)) {
            for (ServerInfoExtra usie : extraList) {
                usiList.add(convert2UpServerInfo(usie));
            }
        }
        return usiList;
    }

    public String getServerNameByID(String id) {
        return serverInfoManager.getServerNameByID(id);
    }

    public List<UpServerInfo> getAllServerInfos() throws Exception {
        List<UpServerInfo> usiList = new ArrayList<UpServerInfo>();
        List<ServerInfo> list = serverInfoManager.getAllServerInfos();
        List<ServerInfoExtra> extraList = extraMapper.queryAll();
        // The registered list is iterated without an empty check, so getAllServerInfos must return
        // a non-null list.
        for (ServerInfo si : list) {
            usiList.add(convert2UpServerInfo(si));
        }
        if (!Util.isEmpty(extraList)) {
            for (ServerInfoExtra usie : extraList) {
                usiList.add(convert2UpServerInfo(usie));
            }
        }
        return usiList;
    }

    public List<UpServerInfo> getE10ServerInfoList() throws Exception {
        List<UpServerInfo> usiList = new ArrayList<UpServerInfo>();
        // ServerInfoManager filters the registered servers, while extra rows are filtered here by
        // the server type E10_MICRO.
        List<ServerInfo> list = serverInfoManager.getE10ServerInfoList(serverInfoManager.getAllServerInfos());
        List<ServerInfoExtra> extraList = extraMapper.queryAll();
        for (ServerInfo si : list) {
            usiList.add(convert2UpServerInfo(si));
        }

        if (!Util.isEmpty(extraList)) {
            for (ServerInfoExtra sie : extraList) {
                if ("E10_MICRO".equals(sie.getServerType())) {
                    usiList.add(convert2UpServerInfo(sie));
                }
            }
        }
        return usiList;
    }

    public List<UpServerInfo> getServerInfoByDbName(String dbname) throws Exception {
        List<UpServerInfo> usiList = new ArrayList<UpServerInfo>();
        // A null or blank name returns an empty list at once.
        if (Util.isBlank(dbname)) {
            return usiList;
        }
        // Loads and converts every server on each call, then keeps records whose mainDb equals
        // dbname exactly, case included. mainDb is stored trimmed by the converter, and a null
        // value becomes an empty string, which cannot match because blank names were rejected
        // above.
        List<UpServerInfo> allList = getAllServerInfos();
        for (UpServerInfo usi : allList) {
            if (Util.null2String(usi.getMainDb()).equals(dbname)) {
                usiList.add(usi);
            }
        }
        return usiList;
    }

    public ServerInfo convert2ServerInfo(UpServerInfo usi) {
        // A registered server with this id is returned as it is, taking the first match. Otherwise
        // a new ServerInfo is built from the UpServerInfo fields.
        List<ServerInfo> list = serverInfoManager.getServerInfosByID(usi.getServerId());
        if (list != null && list.size() != 0) {
            return list.get(0);
        } else {
            ServerInfo serverInfo = new ServerInfo(usi.getServerId());
            // A fresh MachineInfo is attached first, because Spring's copyProperties needs a
            // non-null target; the result then holds its own machine object rather than usi's.
            serverInfo.setMachineInfo(new MachineInfo());

            BeanUtils.copyProperties(usi.getMachineInfo(), serverInfo.getMachineInfo());

            serverInfo.setServerport(usi.getServerPort());
            serverInfo.setRootdir(usi.getRootDir());
            serverInfo.setServertype(usi.getServerType());
            serverInfo.setInstallPath(usi.getInstallPath());
            serverInfo.setServerName(usi.getServerName());
            serverInfo.setServerDir(usi.getServerDir());
            return serverInfo;
        }
    }


    /**
     * Accepts either a registered ServerInfo or a ServerInfoExtra. Any other type leaves every
     * field at its empty default and machineInfo null.
     */
    private UpServerInfo convert2UpServerInfo(Object obj) {
        UpServerInfo usi = new UpServerInfo();
        String id = "";
        String serverName = "";
        MachineInfo machineInfo = null;
        String serverDir = "";
        String serverPort = "";
        String serverType = "";
        String installPath = "";
        String rootDir = "";
        String showName = "";
        String fromServerId = "";
        String projectName = "";

        if (obj instanceof ServerInfo) {
            ServerInfo si = (ServerInfo) obj;
            serverDir = si.getServerDir();
            serverName = si.getServerName();
            machineInfo = si.getMachineInfo();
            serverPort = si.getServerport();
            id = si.getId();
            // A registered server is its own origin, so fromServerId equals id.
            fromServerId = si.getId();
            serverType = si.getServertype();
            installPath = si.getInstallPath();
            rootDir = si.getRootdir();
            showName = si.getShowName();
        } else if (obj instanceof ServerInfoExtra) {
            ServerInfoExtra si = (ServerInfoExtra) obj;
            serverDir = si.getServerDir();
            serverName = si.getServerName();
            // Extra rows store only a machine id, which is resolved here through the
            // MachineInfoManager singleton.
            machineInfo = MachineInfoManager.getInstance().getMachineInfoById(si.getMachineId());
            serverPort = si.getServerPort();
            id = si.getId();
            fromServerId = si.getFromServerId();
            serverType = si.getServerType();
            installPath = si.getInstallPath();
            rootDir = si.getRootDir();
            showName = si.getShowName();
            projectName = si.getPackageName();
        }

        try {
            usi.setServerId(id);
            // 判断是否是nginx,然后判断表里有没有e10-front的数据，有e10-front的用front的信息，没有nginx的用nginx的
            usi.setFromServerId(fromServerId);
            // An nginx server is renamed e10-front, with parent nginx, only while no e10-front
            // server is registered; otherwise it keeps its name. Each nginx record triggers its
            // own registry query.
            if ("nginx".equalsIgnoreCase(serverName)) {
                List<ServerInfo> e10FrontList = serverInfoManager.getServerInfosByServerName("e10-front");
                if (Util.isEmpty(e10FrontList)) {
                    serverName = "e10-front";
                    usi.setServerNameParent("nginx");
                }
            }
            usi.setServerName(serverName);

            // Spring's copyProperties throws if machineInfo is null. The outer catch prints the
            // error and returns the record with only id, fromServerId and serverName set.
            BeanUtils.copyProperties(machineInfo, usi.getMachineInfo());

            usi.setServerDir(serverDir);
            usi.setServerPort(serverPort);
            usi.setServerType(serverType);
            // On Windows, or when the record was renamed from nginx, build is appended straight to
            // the front-end install path. Otherwise it goes under nginx/build, so on Linux
            // /opt/front becomes /opt/front/nginx/build.
            if ("e10-front".equalsIgnoreCase(serverName)) {
                if (SystemUtils.IS_OS_WINDOWS || "nginx".equalsIgnoreCase(usi.getServerNameParent())) {
                    installPath = installPath + File.separator + "build";
                } else {
                    installPath = installPath + File.separator + "nginx" + File.separator + "build";
                }
            } else {
                // Other servers fall back to serverDir when no install path is stored.
                installPath = Util.isBlank(installPath) ? serverDir : installPath;
            }
            // The path is passed through UpFileUtil.formatLinuxPath and always ends with a slash,
            // and the root directory below is built from this value.
            installPath = UpFileUtil.formatLinuxPath(installPath) + "/";
            usi.setInstallPath(installPath);

            // When no root dir is stored, e10-front and weaver-im use the install path itself.
            // Other servers default to webapps/ROOT under it, so /opt/svc/ leads to
            // /opt/svc/webapps/ROOT/ before formatting.
            if (Util.isBlank(rootDir)) {
                if ("e10-front".equalsIgnoreCase(serverName) || "weaver-im".equalsIgnoreCase(serverName)) {
                    rootDir = installPath;
                } else {
                    rootDir = installPath + File.separator + "webapps" + File.separator + "ROOT" + File.separator;
                }
            }
            rootDir = UpFileUtil.formatLinuxPath(Util.null2String(rootDir)) + "/";
            usi.setRootDir(rootDir);
            if ("e10-front".equalsIgnoreCase(serverName)) {
                projectName = "build";
            } else {
                // The project name is the last path element. Paths ignores the trailing slash, so
                // /opt/svc/ gives svc.
                projectName = Paths.get(installPath).getFileName().toString();
            }
            usi.setProjectName(projectName);

            // Failures while adding database data are caught here, so the paths and names already
            // set are still returned.
            try {
                if ("e10-front".equalsIgnoreCase(serverName)) {
                    usi.setShowName("前端nginx服务");
                } else {
                    usi.setShowName(Util.isBlank(showName) ? serverName : showName);

                    List<UpMicroServer> umsList = umsm.queryByServerName(serverName);
                    // Base rows are matched by service name. Detail rows are looked up by server
                    // id only when no base row exists; otherwise an empty list stands in.
                    List<UpMicroServerDetail> umsDetailList = Util.isEmpty(umsList) ? uem.queryByServerId(id) : new ArrayList<UpMicroServerDetail>();
                    UpMicroServer ums = null;
                    if (Util.isEmpty(umsList)) {
                        // A detail-only server takes its database, data id and parent from the
                        // first detail row. It counts as includeEb 1 when that parent equals EB.
                        if (!Util.isEmpty(umsDetailList)) {
                            UpMicroServerDetail umsd = umsDetailList.get(0);
                            usi.setMainDb(Util.null2String(umsd.getMainDb()).trim());
                            usi.setDataId(umsd.getDataId());
                            usi.setServerNameParent(umsd.getServerNameParent());
                            usi.setIncludeEb(umsd.getServerNameParent().equalsIgnoreCase(EB) ? 1 : 0);
                        } else {
                            // Missing base data is only logged, and the record is returned without
                            // database fields.
                            logger.error("未找到服务:" + serverName + "对应的基础数据信息");
                        }
                    } else {
                        ums = umsList.get(0);
                        int includeEb = ums.getIncludeEb();
                        usi.setProjectType(ums.getProjectType());
                        usi.setIncludeEb(includeEb);
                        usi.setGroup(ums.getGroup());
                        // With includeEb 1 the database comes from this server's detail row. A
                        // missing row throws into the inner catch, which leaves project type,
                        // includeEb and group set but no database.
                        if (includeEb == 1) {
                            umsDetailList = uem.queryByServerId(id);
                            if (Util.isEmpty(umsDetailList)) {
                                throw new Exception("未找到服务:" + serverName + "对应的基础数据信息");
                            }
                            usi.setMainDb(Util.null2String(umsDetailList.get(0).getMainDb()).trim());
                            usi.setDataId(umsDetailList.get(0).getDataId());
                            usi.setServerNameParent(umsDetailList.get(0).getServerNameParent());
                        } else {
                            usi.setMainDb(Util.null2String(ums.getMainDb()).trim());
                            usi.setDataId(ums.getDataId());
                            // A server with includeEb 0 is recorded as its own parent.
                            usi.setServerNameParent(serverName);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return usi;
    }


    public int getServerStatus(String serverId) throws Exception {
        try {
            // Resolves the record by id, whether registered or extra, then scans registered
            // servers of the same name through the OTHER view. It returns the status of the server
            // with this id, or else that of the first server with that name. An unknown id, or a
            // name with no registered servers, throws IndexOutOfBoundsException, which is printed
            // and rethrown.
            UpServerInfo usi = getServerInfosByID(serverId).get(0);
            List<ServerInfo> serverInfos = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName(usi.getServerName());
            for (ServerInfo serverInfo : serverInfos) {
                if (serverInfo.getId().equals(serverId)) {
                    Map<String, Object> requestMap = new HashMap<>();
                    // ServerAction reads the server id from the key id in the request map.
                    requestMap.put("id", serverInfo.getId());
                    return ServerAction.getInstance().getStatus(requestMap).getServerstatus();
                }
            }

            Map<String, Object> requestMap = new HashMap<>();
            requestMap.put("id", serverInfos.get(0).getId());
            return ServerAction.getInstance().getStatus(requestMap).getServerstatus();

        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Returns an extra row that this method does not store. It copies location, port and machine
     * from usi under the new name, with usi's server id as fromServerId and projectType special.
     */
    public ServerInfoExtra createSpecialServerInfo(UpServerInfo usi, String specialServerName) {
        // 构造serverInfoExtra
        ServerInfoExtra sie = new ServerInfoExtra();
        // The id is a random UUID, lower-cased with its hyphens removed, which gives 32 hex
        // characters.
        sie.setId(UUID.randomUUID().toString().toLowerCase().replace("-", ""));
        sie.setFromServerId(usi.getServerId());
        sie.setServerName(specialServerName);
        sie.setShowName(specialServerName);
        // The project name is stored as packageName, which convert2UpServerInfo reads back as the
        // starting projectName.
        sie.setPackageName(usi.getProjectName());
        sie.setMachineId(usi.getMachineInfo().getId());
        sie.setServerPort(usi.getServerPort());
        sie.setServerType(usi.getServerType());
        sie.setInstallPath(usi.getInstallPath());
        sie.setRootDir(usi.getRootDir());
        sie.setServerDir(usi.getServerDir());
        sie.setProjectType("special");
        return sie;
    }
}
