/*
 * Collects Elasticsearch metrics on each run and stores one EsData row per cluster node. For every
 * server registered under the name "elasticsearch", it finds basic-auth credentials in one of two
 * property sets, picked by server type. It then calls the cluster's _cluster/health and
 * _nodes/stats endpoints over HTTP. The cluster-wide shard and status figures are joined with each
 * node's indexing and search counters. Servers are handled one at a time.
 */
package weaver.monitor.rule.common.scanRobot;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.Gson;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import weaver.monitor.common.ActionType;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.entity.EsData;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.mapper.EsDataMapper;
import weaver.monitor.rule.common.template.CronScheduleRuleTemplate;
import weaver.monitor.rule.common.ui.dto.ElasticHealthDTO;
import weaver.monitor.rule.common.ui.dto.NodeStats;
import weaver.monitor.rule.common.ui.dto.NodesStatsResponse;
import weaver.monitor.rule.common.ui.manage.AroundServerManager;
import weaver.monitor.rule.common.ui.util.NacosUtil;
import weaver.monitor.util.SpringContextUtil;

public class ScanEsData extends CronScheduleRuleTemplate {

    /**
     * Resolved once from the Spring context when the class loads, and shared by every instance and
     * every run.
     */
    private static EsDataMapper esDataMapper = SpringContextUtil.getBean(EsDataMapper.class);

    @Override
    public void process() {
        // Servers are matched by server name, not by type; the type is checked below only to
        // choose which credential keys to read.
        List<ServerInfo> elasticsearch = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName("elasticsearch");
        for (ServerInfo serverInfo : elasticsearch) {
            // Each server has its own try block, so any failure here is printed and the run moves
            // on to the next server.
            try {
                String userName=null;
                String password=null;
                String nacosDataId = "weaver-architecture-service.properties";
                Map<String, Object> config = null;
                // E10_ELK servers read the architecture-service property set and its es.server
                // keys; every other type reads the esearch search-service set and its
                // client.elasticsearch keys.
                if("E10_ELK".equals(serverInfo.getServertype())){
                    try {
                        // A failed config read is only printed; config then stays null and the
                        // request is sent without real credentials.
                        config = NacosUtil.getAllConfigByDataId(nacosDataId);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if(config != null && config.size() > 0){
                        // Credentials are taken only when the around-server registry lists at
                        // least one elasticsearch entry and both values are non-blank; otherwise
                        // userName and password stay null.
                        List<Map<String,Object>> esList=AroundServerManager.getInstance().queryByType("elasticsearch");
                        if(esList.size()>0){
                            String esUserName = (String) config.get("weaver.architecture.es.server.username");
                            String esPassword = (String) config.get("weaver.architecture.es.server.password");
                            if(StringUtils.isNotBlank(esUserName)&& StringUtils.isNotBlank(esPassword)){
                                userName=esUserName;
                                password=esPassword;
                            }
                        }
                    }
                }else{
                    try {
                        config = NacosUtil.getAllConfigByDataId("weaver-esearch-search-service.properties");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if(config != null && config.size() > 0){
                        List<Map<String,Object>> esList=AroundServerManager.getInstance().queryByType("elasticsearch");
                        if(esList.size()>0){
                             String esUserName=(String) config.get("weaver.common.esearch.client.elasticsearch.account");
                             String esPassword=(String) config.get("weaver.common.esearch.client.elasticsearch.password");

                            if(StringUtils.isNotBlank(esUserName)&& StringUtils.isNotBlank(esPassword)){
                                userName=esUserName;
                                password=esPassword;
                            }
                        }
                    }
                }

                serverInfo.setServerUrl("http://" + serverInfo.getMachineInfo().getIp() + ":" + serverInfo.getServerport());
                Map<String, Object> map;
                Map<String, String> headers = new HashMap<>();
                // With no credentials found, both values are null, so string concatenation yields
                // "null:null" and that text is Base64-encoded into the Basic header.
                String auth = userName + ":" + password;
                byte[] encodedAuth = Base64.getEncoder().encode(auth.getBytes(StandardCharsets.UTF_8));
                String authHeader = "Basic " + new String(encodedAuth);
                headers.put("Authorization",authHeader);
                // The response body is read from the "content" entry of the returned map; the same
                // headers are reused for the node stats call below.
                map=HttpClient.doGetAndTimeOut(serverInfo.getServerUrl() +"/_cluster/health", "utf-8", "9999", 5000,headers);
                String content = (String)map.get("content");
                Gson gson = new Gson();
                // Gson maps the cluster health JSON; its shard counts and status are the
                // cluster-wide values copied into every node's row.
                ElasticHealthDTO health = gson.fromJson(content, ElasticHealthDTO.class);
                health.getStatus();
                map=HttpClient.doGetAndTimeOut(serverInfo.getServerUrl() +"/_nodes/stats", "utf-8", "9999", 5000,headers);
                content = (String)map.get("content");
                ObjectMapper mapper = new ObjectMapper();
                NodesStatsResponse response = null;
                try {
                    // If Jackson cannot parse the node stats, the error is printed and response
                    // stays null. The next line then throws, and the server-level catch ends this
                    // server's run with nothing stored.
                    response = mapper.readValue(content, NodesStatsResponse.class);
                } catch (JsonProcessingException e) {
                    e.printStackTrace();
                }
                // Only the first node in the map feeds the printed average query latency; the
                // storage step below covers every node.
                NodeStats node = response.getNodes().values().iterator().next();
                double avgQueryLatency = node.getIndices().getSearch().getAvgQueryLatency();
                System.out.println("平均查询延迟：" + avgQueryLatency + " ms/次");
                // Copied into a new local because response is assigned twice and so cannot be
                // captured by the lambda directly.
                NodesStatsResponse finalResponse = response;
                response.getNodes().forEach((x,y) ->{
                    // Each node key x gets one row. Shard counts and status come from the health
                    // call, and numberOfNodes and dataNodes come from the stats response's total
                    // and successful counts. Indexing and search totals and times come from that
                    // node y.
                    esDataMapper.insert(EsData.builder().activeShards(health.getActive_shards()).unassignedShards(health.getUnassigned_shards()).activePrimaryShards(health.getActive_primary_shards()).relocatingShards(health.getRelocating_shards()).nodekey(x).ip(serverInfo.getMachineInfo().getIp()).status(health.getStatus()).numberOfNodes(finalResponse.getNods().getTotal()).dataNodes(finalResponse.getNods().getSuccessful()).indexTotal(y.getIndices().getIndexing().getIndexTotal()).indexTimeInMillis(y.getIndices().getIndexing().getIndexTimeMillis()).queryTotal(y.getIndices().getSearch().getQueryTotal()).queryTimeInMillis(y.getIndices().getSearch().getQueryTimeMillis()).fetchTimeInMillis(y.getIndices().getSearch().getFetchTimeMillis()).build());
                });
            }catch (Exception ex){
                ex.printStackTrace();
            }
        }

    }


}
