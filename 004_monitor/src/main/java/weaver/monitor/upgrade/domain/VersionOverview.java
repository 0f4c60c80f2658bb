/*
 * Keeps a cached picture of the version of each managed service and serves it to callers through a
 * single shared instance. Every call to getInstance runs load, which compares fresh row counts
 * against the stored ones and rebuilds the cache when they differ or when the last build failed. A
 * rebuild walks every server info through loadOneServiceInfo. That method writes one combined
 * record per server ID into upServerVerMap and a list of member-service records into
 * singleServerVerMap, filling versions from the version tables, merge-module settings and
 * front-end build folders. loadEcDbVer can later add database versions to those same records, and
 * the lookup methods only read the two maps.
 */
package weaver.monitor.upgrade.domain;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.ui.bean.MergeModule;
import weaver.monitor.rule.common.ui.manage.MergeModuleManager;
import weaver.monitor.rule.common.upgrade.entity.UpMicroServer;
import weaver.monitor.rule.common.upgrade.entity.UpServerInfo;
import weaver.monitor.rule.common.upgrade.manager.UpMicroServerManager;
import weaver.monitor.rule.common.upgrade.manager.UpServerInfoManager;
import weaver.monitor.rule.common.upgrade.util.UpDBUtils;
import weaver.monitor.rule.common.upgrade.util.UpFileUtil;
import weaver.monitor.upgrade.adapter.repository.impl.EcologyUpListRepositoryImpl;
import weaver.monitor.upgrade.adapter.repository.impl.MicroserviceVersionRepositoryImpl;
import weaver.monitor.upgrade.domain.repository.EcologyUpListRepository;
import weaver.monitor.upgrade.domain.repository.MicroserviceVersionRepository;
import weaver.monitor.upgrade.infrastructure.mapper.MicroserviceVersionMapper;
import weaver.monitor.upgrade.microup.TaskManager;
import weaver.monitor.upgrade.microup.UpHelper;
import weaver.monitor.util.SpringContextUtil;
import weaver.monitor.util.Util;
import weaver.monitor.util.VersionUtil;

/**
 * Instances are created only through getInstance. Both caches are ConcurrentHashMaps keyed by
 * server ID, so readers on other threads can iterate them while a reload overwrites entries.
 */
public class VersionOverview {
    /**
     * volatile is needed for the double-checked locking in getInstance, so a thread that reads the
     * field outside the lock sees a fully built instance.
     */
    private volatile static VersionOverview versionOverview = null;
    /**
     * Together with serverinfoCount, this holds the counts seen at the last successful rebuild.
     * Both are static, are compared in load, and are only advanced after loadServicesInfoNew
     * returns without throwing.
     */
    private static int microserviceversionCount=0;
    private static int serverinfoCount = 0;
    private EcologyUpListRepository ecologyUpListRepository = new EcologyUpListRepositoryImpl();
    private MicroserviceVersionRepository microserviceVersionRepository = new MicroserviceVersionRepositoryImpl();
    private UpMicroServerManager umsm = new UpMicroServerManager();
    private MergeModuleManager mmm = new MergeModuleManager();
    private UpServerInfoManager usim = new UpServerInfoManager();
    private Logger logger = LogManager.getLogger(VersionOverview.class);
    /**
     * Holds the messages of failures recorded during the last rebuild. If the list is non-empty,
     * the next load rebuilds even when both counts are unchanged.
     */
    private CopyOnWriteArrayList<String> exceptionList = new CopyOnWriteArrayList<>();

    private EnvInfoVO envInfo;
    /**
     * Maps a server ID to the combined record for that server, whether it is a merged service, the
     * front-end server or a plain service.
     */
    private Map<String, UpServerVer> upServerVerMap = new ConcurrentHashMap<>();
    /**
     * Maps a server ID to the per-service records behind its combined record. getServerVer and
     * loadEcDbVer read it.
     */
    private Map<String,List<UpServerVer>> singleServerVerMap = new ConcurrentHashMap<>();

    private VersionOverview(){

    }

    /**
     * load is synchronized and runs on every call, so concurrent callers take turns and each one
     * may run the two count queries against the database.
     */
    public static VersionOverview getInstance() {
        if (versionOverview == null) {
            synchronized (VersionOverview.class) {
                if (versionOverview == null) {
                    versionOverview = new VersionOverview();
                }
            }
        }
        // This call also runs for an existing instance, so a change in the tables shows up on the
        // next access without any separate refresh call.
        versionOverview.load();
        return versionOverview;
    }

    private synchronized void load(){
        MicroserviceVersionMapper microserviceVersionMapper = new MicroserviceVersionMapper();
        // -1 is what remains if a count query throws. It forces a rebuild unless the stored count
        // is itself -1, which happens after a rebuild that succeeded while the count was failing.
        int countRecord_new = -1,serverinfoCount_new=-1;
        try {
            countRecord_new = microserviceVersionMapper.countRecord();
            serverinfoCount_new = usim.getAllServerInfos().size();
        }catch(Exception e){
            e.printStackTrace();
        }
        // Loads the environment first when TaskManager has none yet, so the assignment below picks
        // up a value whenever the reload succeeds.
        if (TaskManager.envInfo==null){
            loadEnvInfo();
        }
        //保证环境信息始终为最新的
        envInfo = TaskManager.envInfo;
        //记录数变化或上次加载出现异常时，从数据库重新加载版本信息
        if (countRecord_new != microserviceversionCount
                || serverinfoCount_new!=serverinfoCount
                ||exceptionList.size()>0){
            // Example: the stored counts are 120 and 8 and a new version row arrives.
            // countRecord_new is now 121, the first test is true, and the cache is rebuilt.
            if (exceptionList.size()>0){
                logger.info("检测到历史加载VersionOverview出现异常，本次重新加载。异常信息： exceptionList："+exceptionList);
            }
            //重新加载环境信息
            loadEnvInfo();
            //加载组合服务和单个微服务的版本信息
            try {
                // Cleared before the rebuild so that only failures from this run remain.
                // loadOneServiceInfo adds its own failures here without throwing, so those
                // failures still allow the counts below to advance and also force another rebuild
                // next time.
                exceptionList.clear();
                loadServicesInfoNew();
                // Reached only if loadServicesInfoNew did not throw. If listing the servers fails,
                // the old counts stay in place and the message is recorded, so the next call
                // retries.
                microserviceversionCount = countRecord_new;
                serverinfoCount = serverinfoCount_new;
            }catch (Exception e) {
                e.printStackTrace();
                exceptionList.add(e.getMessage());
            }
        }
    }



    /**
     * 根据服务ID和服务名获取服务版本
     * @param serverId 服务ID
     * @param serverName 服务名称（不带weapp）
     * @return
     * @throws Exception
     */
    public UpServerVer getServerVer(String serverId,String serverName) throws Exception{
        //获取服务信息
        UpServerInfo usi = usim.getServerInfosByID(serverId).get(0);
        // The first server info with this ID is used, and an ID with no server info throws.
        // Example: the server "weapp-A" is asked for with name "A". endsWith matches, so the
        // combined record is returned. An empty serverName always goes to the member search.
        if (!Util.isEmpty(serverName) && usi.getServerName().endsWith(serverName)){
            return upServerVerMap.get(serverId);
        }else{
            //A/weapp-A 对应组合服务，B/weapp-B,C/weapp-C 对应独立服务，否则使用独立服务中的对应版本信息
            List<UpServerVer> list = singleServerVerMap.get(serverId);
            // Returns null when the server has no member list, for example a server that is not
            // E10_MICRO and not the front end.
            if (Util.isEmpty(list)) return null;
            for(UpServerVer usv:list){
                // Example: the name "B" matches a member record named "B" or one named "weapp-B".
                if (usv.getServerName().equals(serverName) || usv.getServerName().equals("weapp-"+serverName)){
                    return usv;
                }
            }
        }
        return null;
    }

    /**
     * 根据独立服务的服务名获取包含它的组合服务信息
     *
     * @param singleServerName 独立服务名
     * @return 包含该独立服务的服务信息列表
     */
    public List<UpServerInfo> getUpServerInfoBySingleServerName(String singleServerName) {
        // Failures inside the try are caught, printed and swallowed, so the caller gets whatever
        // matches were collected before the failure, possibly an empty list.
        List<UpServerInfo> usiList = new ArrayList<UpServerInfo>();
        try {
            List<UpServerInfo> serverInfos = usim.getAllServerInfos();
            // Finds the server IDs whose combined record lists the given service among its
            // included services.
            List<String> matchingKeys = upServerVerMap.entrySet().stream()
                    .filter(entry -> {
                        Object value = entry.getValue();
                        if (value instanceof UpServerVer) {
                            UpServerVer usv = (UpServerVer) value;

                            return usv.getServiceInclude().contains(singleServerName);
                        }
                        return false;
                    })
                    .map(Map.Entry::getKey)
                    .collect(Collectors.toList());

            // For each matching ID, every server info with that ID is added. The result has no set
            // order, because it follows the iteration order of the concurrent map.
            for (String serverId : matchingKeys) {
                List<UpServerInfo> matchingServerInfos = serverInfos.stream()
                        .filter(usi -> usi.getServerId().equals(serverId))
                        .collect(Collectors.toList());
                usiList.addAll(matchingServerInfos);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return usiList;
    }

    /**
     * 加载指定服务的版本信息
     * @param serverId
     */
    public void loadOneServiceInfo(String serverId){
        UpServerInfo usi = null;
        // The template is taken from the Spring context, so this method needs that context to be
        // started.
        JdbcTemplate jdbcTemplate =SpringContextUtil.getBean(JdbcTemplate.class);
        try {
            //获取单个服务信息
            usi  =usim.getServerInfosByID(serverId).get(0);
            String serverName = usi.getServerName();

            UpServerVer mergeUsv = new UpServerVer(usi.getServerId(),serverName,usi.getMachineInfo().getIp()
                    ,usi.getServerPort(),usi.getDataId(),usi.getInstallPath());
            //e10-front
            if (serverName.equalsIgnoreCase("e10-front")){
                // Keys are project names. Rows from the database step go in first, and the file
                // step then adds new projects or raises the version of existing ones.
                Map<String, UpServerVer> singleMap = new HashMap<>();

                // The front-end server is always marked as merged. Its included services are the
                // project names collected below.
                mergeUsv.setIsMerge(1);
                mergeUsv.setProjectName(usi.getProjectName());
                fillFrontVersionFromEmDb(usi,singleMap);
                fillFrontVersionFromFile(usi,singleMap);
                mergeUsv.setServiceInclude(new ArrayList<>(singleMap.keySet()));
                singleServerVerMap.put(usi.getServerId(),singleMap.values().stream().collect(Collectors.toList()));
            }else {
                // Only servers of type E10_MICRO get their versions filled. Servers of any other
                // type, except the front end, are still stored at the end, but without versions or
                // included services.
                if (usi.getServerType().equalsIgnoreCase("E10_MICRO")){
                    //后端
                    List<UpMicroServer> umsList = umsm.getMicroServerByServerName(usi.getServerName());
                    //一个服务名只可能对应一个项目名
                    if (usi.getIncludeEb() == 1){
                        mergeUsv.setProjectName(serverName);
                    }else{
                        // This line sits outside the inner try. If no micro server exists for the
                        // name, the exception reaches the outer catch and nothing is stored for
                        // this ID.
                        mergeUsv.setProjectName(umsList.get(0).getProductName());
                    }
                    mergeUsv.setDbName(usi.getMainDb());
                    Map<String, UpServerVer> singleMap = new HashMap<>();
                    //填充e10数据中心数据
                    try {
                        // Both fill methods change singleMap in place, and their return values are
                        // not used here.
                        fillVersionFromEmDb(usi,singleMap);
                        //填充E10微服务数据中心数据
                        fillVersionFromEcDb(usi,singleMap);
                        if (usi.getIncludeEb() == 1){
                            mergeUsv.setIsMerge(0);
                            // fillVersionFromEmDb stores the EB case under the server's own name,
                            // so this lookup finds the entry it just added.
                            mergeUsv.setVerEmDb(singleMap.get(serverName).getVerEmDb());
                            mergeUsv.setVerEcDb(singleMap.get(serverName).getVerEcDb());
                        }else{
                            // For a merged service, the combined version is the highest
                            // merge_service_version among the non-deleted up_ecologyuplist rows
                            // for this name. Only verEmDb is set in this case, not verEcDb.
                            if (umsList.get(0).getIsMerge() == 1){
                                mergeUsv.setIsMerge(1);
                                String mergeSql = "select merge_service_version as version from up_ecologyuplist where deleted=0 and merge_service_name=? ";
                                //直接更新合并服务版本为所有sql的最大版本
                                mergeUsv.setVerEmDb(VersionUtil.getMaxVersion(jdbcTemplate.queryForList(mergeSql, new Object[]{serverName}, String.class)));
                            }else{
                                //普通服务即作为单个服务也作为组合服务的情况
                                mergeUsv.setIsMerge(0);
                                // A plain service has a single entry, keyed by its own server
                                // name, which supplies both versions. If that entry is missing,
                                // the resulting exception is caught below.
                                mergeUsv.setVerEmDb(singleMap.get(serverName).getVerEmDb());
                                mergeUsv.setVerEcDb(singleMap.get(serverName).getVerEcDb());
                            }
                        }

                        mergeUsv.setServiceInclude(new ArrayList<>(singleMap.keySet()));
                        singleServerVerMap.put(usi.getServerId(),singleMap.values().stream().collect(Collectors.toList()));
                    }catch (Exception e){
                        e.printStackTrace();
                        logger.error("", new Object[]{"处理组合服务"+serverName+"版本信息出现异常:"+e});
                        exceptionList.add(e.getMessage());
                    }
                }
            }

            // The entry for this ID is overwritten. The maps are never cleared, so a server ID
            // that no longer appears in the server list keeps its old entry.
            upServerVerMap.put(usi.getServerId(),mergeUsv);
        }catch (Exception e){
            logger.error("",e);
            exceptionList.add(e.getMessage());
        }
    }


    /**
     * This method throws only if listing the servers fails. Failures for individual servers are
     * logged and recorded by loadOneServiceInfo, and the loop goes on to the next server.
     */
    private void loadServicesInfoNew() throws Exception{

        //获取所有代管服务信息
        List<UpServerInfo> upServerInfos = usim.getAllServerInfos();
        JdbcTemplate jdbcTemplate =SpringContextUtil.getBean(JdbcTemplate.class);
        for (UpServerInfo usi:upServerInfos){
            loadOneServiceInfo(usi.getServerId());
        }

    }

    /**
     * 填充e10中心版本信息
     * @param usi
     */
    private Map<String,UpServerVer> fillVersionFromEmDb(UpServerInfo usi,Map<String, UpServerVer> singleMap){
        // For the EB case, the version is looked up by the parent server name but stored under
        // this server's own name.
        if (usi.getIncludeEb() == 1){
            String serviceVersion = microserviceVersionRepository.getSingleMaxVersionByServerName(usi.getServerNameParent());
            UpServerVer singleUsv = new UpServerVer(usi.getServerId(),usi.getServerName()
                    ,usi.getMachineInfo().getIp()
                    ,usi.getServerPort(),usi.getDataId(),usi.getInstallPath());
            singleUsv.setIsMerge(0);
            singleUsv.setServiceInclude(new ArrayList<>(Arrays.asList(usi.getServerName())));
            singleUsv.setVerEmDb(serviceVersion);
            singleUsv.setProjectName(usi.getProjectName());
            singleMap.put(usi.getServerName(),singleUsv);

        }else{
            //组合服务的判断逻辑
            UpMicroServer mergeService = umsm.getMicroServerByServerName(usi.getServerName()).get(0);
            //是组合服务才获取组合模块对应的微服务列表，分别获取单个服务的版本
            if (mergeService.getIsMerge()==1){
                List<MergeModule> mergeModuleList = mmm.queryByServiceName(mergeService.getServerName());
                // If no modules are configured, the map is returned unchanged. The merged service
                // then has no member entries.
                if (Util.isEmpty(mergeModuleList)){
                    logger.info("获取组合服务"+mergeService.getServerName()+"对应的微服务列表失败！");
                    return singleMap;
                }
                for (MergeModule mm:mergeModuleList){
                    try {
                        String serviceName = mm.getServiceInclude();
                        UpMicroServer ums = umsm.getMicroServerByServerName(serviceName).get(0);
                        String projectName = ums.getProductName();
                        // An entry may already exist for this service, for example when a module
                        // list names the same service twice. In that case the existing entry is
                        // updated instead of replaced.
                        UpServerVer singleUsv = singleMap.get(serviceName);
                        String serviceVersion = microserviceVersionRepository.getSingleMaxVersionByServerName(serviceName);
                        if (singleUsv == null){
                            singleUsv = new UpServerVer(usi.getServerId(),serviceName,usi.getMachineInfo().getIp()
                                    ,usi.getServerPort(),usi.getDataId(),usi.getInstallPath());
                        }

                        //SQL版本可能比最后一个包版本更高，取较高者
                        if (!Util.isBlank(singleUsv.getVerEcDb())){
                            if (VersionUtil.compareVersion(serviceVersion,Util.null2String(singleUsv.getVerEcDb()))<0){
                                serviceVersion = singleUsv.getVerEcDb();
                            }
                        }
                        singleUsv.setIsMerge(0);
                        singleUsv.setServiceInclude(new ArrayList<>(Arrays.asList(serviceName)));
                        singleUsv.setVerEmDb(serviceVersion);
                        singleUsv.setProjectName(projectName);
                        singleMap.put(serviceName,singleUsv);

                    }catch (Exception e){
                        e.printStackTrace();
                        logger.info("获取组合服务"+mergeService.getServerName()+"包含的服务出现异常："+e);
                    }
                }
            }else{
                //普通服务的判断逻辑
                String serviceVersion = microserviceVersionRepository.getSingleMaxVersionByServerName(usi.getServerName());
                UpServerVer singleUsv = new UpServerVer(usi.getServerId(),usi.getServerName()
                        ,usi.getMachineInfo().getIp()
                        ,usi.getServerPort(),usi.getDataId(),usi.getInstallPath());
                singleUsv.setIsMerge(0);
                singleUsv.setServiceInclude(new ArrayList<>(Arrays.asList(usi.getServerName())));
                singleUsv.setVerEmDb(serviceVersion);
                singleUsv.setProjectName(usi.getProjectName());
                singleMap.put(usi.getServerName(),singleUsv);
            }
        }
        return singleMap;
    }

    /**
     * E10微服务数据中心的版本信息，当前不做填充，原样返回
     * @param usi
     */
    private Map<String, UpServerVer>  fillVersionFromEcDb(UpServerInfo usi,Map<String, UpServerVer> singleMap){
        // The caller ignores the return value and keeps using the map it passed in.
        return singleMap;
    }


    /**
     * 从版本表填充weapp前端服务的版本信息
     * @param usi
     * @return
     */
    private Map<String,UpServerVer> fillFrontVersionFromEmDb(UpServerInfo usi,Map<String, UpServerVer> resMap){
        // loadOneServiceInfo always passes a map, so this guard only matters for other callers.
        if (resMap == null) {
            resMap = new HashMap<>();
        }
        JdbcTemplate jdbcTemplate =SpringContextUtil.getBean(JdbcTemplate.class);
        // This test is case-sensitive, while the caller matches "e10-front" ignoring case. A
        // server named with different casing therefore gets no rows from this step, only entries
        // from the files.
        if (!"e10-front".equals(usi.getServerName())){
            return resMap;
        }
        //反向放入map，返回给上级
        String sql = "select  single_service_name,single_service_version from up_microserviceversion um where single_service_name like 'weapp-%' ";


        // Reads every weapp-* row in the whole version table, whichever server it belongs to.
        List<Map<String, Object>> versionRows = jdbcTemplate.queryForList(sql);
        for (Map<String, Object> map:versionRows){
            String serviceName = Util.null2String(map.get("single_service_name"));
            String serviceVersion = Util.null2String(map.get("single_service_version"));
            //还原projectName
            String projectName = null;
            //是否在不规范映射表中存在?
            if (UpTask.projectToFolderMap.containsValue(serviceName)){
                for (Map.Entry<String, String> entry:UpTask.projectToFolderMap.entrySet()){
                    if (entry.getValue().equals(serviceName)){
                        projectName = entry.getKey();
                        break;
                    }
                }
            }
            if (Util.isBlank(projectName)){
                // Used when no mapping exists. Only the first prefix is removed, so "weapp-crm"
                // becomes "crm".
                projectName = serviceName.replaceFirst("weapp-","");
            }

            UpServerVer singleUsv = resMap.get(projectName);
            if (singleUsv == null){
                // The new entry is named by project, and serviceInclude keeps the original weapp-
                // service name.
                singleUsv = new UpServerVer(usi.getServerId(),projectName
                        ,usi.getMachineInfo().getIp()
                        ,usi.getServerPort(),usi.getDataId(),usi.getInstallPath());
                singleUsv.setIsMerge(0);
                singleUsv.setVerEmDb(serviceVersion);
                singleUsv.setProjectName(projectName);
                singleUsv.setServiceInclude(new ArrayList<>(Arrays.asList(serviceName)));
            }else{
                // A blank version never replaces a stored one. Otherwise, when several rows map to
                // the same project, the highest version is kept.
                if (!Util.isBlank(serviceVersion)){
                    if (VersionUtil.compareVersion(serviceVersion,Util.null2String(singleUsv.getVerEmDb()))>0){
                        singleUsv.setVerEmDb(serviceVersion);
                    }
                }
            }

            resMap.put(projectName,singleUsv);
        }



        return resMap;

    }


    /** 前端版本信息直接获取的文件中的版本
     * @return
     */
    private Map<String,UpServerVer> fillFrontVersionFromFile(UpServerInfo usi,Map<String, UpServerVer> resMap){
        if (resMap == null) {
            resMap = new HashMap<>();
        }

        //webApps 文件中的版本信息
        JSONObject webappJson = getWebappVersionInfo(usi);

        // getIntValue gives 0 when "status" is missing, so a response without a status is skipped
        // just like one with status 0.
        if (webappJson.getIntValue("status")!=0) {
            List<JSONObject> data = (List<JSONObject>)webappJson.get("versionInfo");
            for (int i = 0; i < data.size(); i++) {
                try {
                    JSONObject singleJson = data.get(i);
                    String serviceName = singleJson.getString("serviceName");
                    String projectName = singleJson.getString("projectName");
                    String serviceVersion = singleJson.getString("serviceVersion");

                    // Entries are matched by project name only. A folder whose project name
                    // differs from every database-derived project gets a separate entry, named
                    // after the folder.
                    UpServerVer singleUsv = resMap.get(projectName);
                    if (singleUsv == null){
                        singleUsv = new UpServerVer(usi.getServerId(),serviceName
                                ,usi.getMachineInfo().getIp()
                                ,usi.getServerPort(),usi.getDataId(),usi.getInstallPath());
                        singleUsv.setIsMerge(0);
                        singleUsv.setProjectName(projectName);
                        singleUsv.setServiceInclude(new ArrayList<>(Arrays.asList(serviceName)));
                        singleUsv.setVerEmDb(serviceVersion);
                    }else{
                        if (!Util.isBlank(serviceVersion)){
                            if (VersionUtil.compareVersion(serviceVersion,Util.null2String(singleUsv.getVerEmDb()))>0){
                                singleUsv.setVerEmDb(serviceVersion);
                            }
                        }
                    }
                    resMap.put(projectName,singleUsv);



                }catch (Exception e) {
                    e.printStackTrace();
                    logger.info("获取前端版本信息出现异常"+e.getMessage());
                }

            }
        }

        return resMap;






    }


    /**
     * 加载E10数据中心的最新版本到包版本信息中
     */
    public void loadEcDbVer(){

        // Each server gets its own UpDBUtils, and the same one is reused for the member queries of
        // that server below.
        for (String serverId:upServerVerMap.keySet()){
            UpDBUtils rs = new UpDBUtils();

            UpServerVer usv = upServerVerMap.get(serverId);
            String singleSql = " select single_service_version as version  from up_microserviceversion where   single_service_name=?";
            String mergeSql = "select merge_service_version as version from up_ecologyuplist where deleted=0 and merge_service_name=? ";

            if (Util.isBlank(usv.getDbName())) continue;

            // Merged records query up_ecologyuplist by merge name. All other records query
            // up_microserviceversion by single service name.
            rs.executeSqlNew(usv.getServerId(),usv.getIsMerge()==1?mergeSql:singleSql, true
                    , new Object[]{usv.getServerName()});
            while (rs.next()) {
                String ver_t =Util.null2String( rs.getString("version"));
                // Keeps the highest version across all returned rows. A null current value is
                // compared as an empty string.
                if (VersionUtil.compareVersion(ver_t,Util.null2String(usv.getVerEcDb(),""))>0){
                    usv.setVerEcDb(ver_t);
                }
            }
            //组合服务，同时需要处理单服务的版本号
            if (usv.getIsMerge() == 0) continue;
            List<UpServerVer> subUsvList = singleServerVerMap.get(usv.getServerId());
            for (UpServerVer subUsv : subUsvList){
                List<String> subVerList = new ArrayList<>();
                rs.executeSqlNew(usv.getServerId(),singleSql, true
                        , new Object[]{subUsv.getServerName()});
                while (rs.next()) {
                    subVerList.add(Util.null2String( rs.getString("version")));
                }
                // Unlike the combined record above, each member's verEcDb is replaced with the
                // maximum of its own rows rather than compared with the value it already had.
                subUsv.setVerEcDb(VersionUtil.getMaxVersion(subVerList));
            }
        }
    }


    /**
     * 获取前端webapp组件版本信息
     * @param usi
     * @return
     */
    public JSONObject getWebappVersionInfo(UpServerInfo usi){
        List<JSONObject> array = new ArrayList<>();
        try {
            //非主监控节点时通过代理获取
            if (!MachineInfoManager.getInstance().isMasterMonitor(usi.getMachineInfo().getId())){
                Map<String, Object> requestParam = new HashMap<>();

                requestParam.put("versionType",Util.null2String("webapp"));
                requestParam.put("upServerInfo",usi.toJSONObject());
                requestParam.put("serverId",usi.getServerId());
                String resp = HttpClient.doPostSecurity("getVersionInfo", "e-monitor-robot-upgrade", usi.getMachineInfo().getIp(),requestParam,
                        889032704,1000 * 60 * 60 * 24);

                // An empty reply is reported as a failed call. A reply without versionInfo is
                // reported as an unreadable result on the next line.
                if (Util.isBlank(resp)) return UpHelper.failed("调用代理["+usi.getMachineInfo().getIp()+"]服务"+usi.getServerName()+"失败,请检查代理后重试!");

                JSONObject json = JSON.parseObject(resp);
                if (!Util.isBlank(json.getString("versionInfo"))) return json;
                else return UpHelper.failed("调用["+usi.getMachineInfo().getIp()+"]服务"+usi.getServerName()+"服务失败,无法解析的结果："+resp);
            }

            String installPath = usi.getInstallPath();
            File f = new File(installPath);
            // The install path must be an existing directory, and the path text must contain
            // "build".
            if (!f.exists() || !f.isDirectory() || !installPath.contains("build")){
                return UpHelper.failed("获取前端服务目录："+installPath+"失败!");
            }

            // listFiles returns null if the directory cannot be read. The loop then throws, and
            // the outer catch turns that into a failed response.
            File[] files = f.listFiles();
            //补充平台获取包版本号的逻辑，查看build/xxx/version目录下的最大版本号
            for(File file:files){
                try {
                    String filename = file.getName();

                    // Only subfolders are kept whose names have no dot, do not contain META-INF,
                    // and do not end in "bak" in any letter case.
                    if (file.isDirectory() && !filename.contains(".")
                            && !filename.contains("META-INF")
                            && !filename.toLowerCase().endsWith("bak")){
                        JSONObject singleJson = new JSONObject();
                        singleJson.put("serviceName",file.getName());
                        singleJson.put("projectName",file.getName());
                        singleJson.put("serviceType","single");
                        //默认空版本，根据版本目录修正
                        singleJson.put("serviceVersion","");

                        //输出静态目录下的版本信息
                        File assetManifestFile = new File(UpFileUtil.formatLinuxPath(file.getAbsolutePath()+File.separator+"asset-manifest.json"));
                        if (assetManifestFile.exists()){
                            String jsonStr ="";
                            try {
                                jsonStr = UpFileUtil.readJsonFile(assetManifestFile);
                            } catch (Exception e) {
                                e.printStackTrace();
                                logger.error("",e);
                            }

                            if (!Util.isBlank(jsonStr)){
                                JSONObject jsonObj = JSONObject.parseObject(jsonStr);
                                JSONObject detail = jsonObj.getJSONObject("files");
                                if (detail!=null){
                                    // Keys from the manifest's "files" object are copied in after
                                    // the base keys, so a key with the same name replaces the base
                                    // value.
                                    singleJson.putAll(detail.getInnerMap());
                                }
                            }
                        }

                        //版本目录输出结果
                        File versionDir = new File(UpFileUtil.formatLinuxPath(file.getAbsolutePath()+File.separator+"version"+File.separator));
                        if (versionDir.exists() && versionDir.isDirectory()){
                            File[] versionList = versionDir.listFiles();
                            List<String> list = new ArrayList<>();
                            for (File version:versionList){
                                // Version folder names that give no version string are ignored. If
                                // none is usable, serviceVersion stays empty.
                                String v = VersionUtil.pickUpVersionStr(version.getName());
                                if (!Util.isBlank(v)){
                                    list.add(v);
                                }
                            }
                            if (list.size()>0){
                               String maxVersion = VersionUtil.getMaxVersion(list) ;
                                singleJson.put("serviceVersion",maxVersion);
                            }
                        }
                        array.add(singleJson);
                    }
                }catch (Exception e){
                    e.printStackTrace();
                    logger.error("",e);
                }
            }

        }catch (Exception e){
            e.printStackTrace();
            logger.error("",e);
            return UpHelper.failed("获取前端版本信息出现异常"+e.getMessage());
        }
        JSONObject resObj = UpHelper.successed("获取前端版本信息成功！");
        // The success result lists the folders sorted by serviceName, which for local scans is the
        // folder name.
        Collections.sort(array, Comparator.comparing(jsonObject -> jsonObject.getString("serviceName")));
        resObj.put("versionInfo",array);
        return resObj;
    }
    /**
     * 获取当前最新的环境信息
     */
    private void loadEnvInfo(){
        try {
            // If the reload throws, the exception is printed and envInfo keeps its previous value.
            TaskManager.reloadEnvInfo();
            envInfo = TaskManager.envInfo;
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    public EnvInfoVO getEnvInfo() {
        return envInfo;
    }

    /**
     * A value set here is replaced by TaskManager.envInfo on the next load, which runs on every
     * getInstance call.
     */
    public void setEnvInfo(EnvInfoVO envInfo) {
        this.envInfo = envInfo;
    }

    /**
     * Returns the live cache itself, so callers see later reloads, and any changes they make alter
     * the shared state.
     */
    public Map<String, UpServerVer> getUpServerVerMap() {
        return upServerVerMap;
    }

    public Map<String, List<UpServerVer>> getSingleServerVerMap() {
        return singleServerVerMap;
    }
}
