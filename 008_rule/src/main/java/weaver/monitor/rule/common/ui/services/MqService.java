/*
 * Collects monitoring figures for RabbitMQ, nginx, MongoDB and Elasticsearch. Live RabbitMQ data
 * comes from the management HTTP API of each host that AroundUtil reports. Requests use Basic auth
 * built from Nacos credentials, or from a per-node "rabbitmqPass" setting keyed by the port-less
 * ip. History comes from MyBatis-Plus mappers, which are held in static fields fetched from the
 * Spring context when the class loads. getUrlResult gathers the raw queue JSON for each host, and
 * getRabbitMQInfoPageInfo turns it into one page per host. The nginx, MongoDB and Elasticsearch
 * methods read stored rows in a create_time range, and several methods rewrite fields of the
 * request objects passed to them.
 */
package weaver.monitor.rule.common.ui.services;

import cn.hutool.http.HttpGlobalConfig;
import cn.hutool.http.HttpRequest;
import cn.hutool.http.HttpUtil;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.google.gson.Gson;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.xml.bind.DatatypeConverter;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.util.CollectionUtils;

import weaver.monitor.bean.PageInfo;
import weaver.monitor.common.ActionType;
import weaver.monitor.common.SystemSetting;
import weaver.monitor.log.Logger;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.entity.EsData;
import weaver.monitor.rule.common.entity.MongoDBData;
import weaver.monitor.rule.common.entity.MqMonitor;
import weaver.monitor.rule.common.entity.MqMonitorMessage;
import weaver.monitor.rule.common.entity.NginxData;
import weaver.monitor.rule.common.entity.RabbitMQInfo;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.mapper.EsDataMapper;
import weaver.monitor.rule.common.mapper.MongoDBDataMapper;
import weaver.monitor.rule.common.mapper.MqMonitorMapper;
import weaver.monitor.rule.common.mapper.MqMonitorMessageMapper;
import weaver.monitor.rule.common.mapper.NginxDataMapper;
import weaver.monitor.rule.common.mapper.ServerInfoMapper;
import weaver.monitor.rule.common.request.RabbitMqViewReq;
import weaver.monitor.rule.common.response.RabbitMQInfoResp;
import weaver.monitor.rule.common.response.RabbitMqMessageDTO;
import weaver.monitor.rule.common.response.RabbitMqMessageResp;
import weaver.monitor.rule.common.ui.dto.ElasticHealthDTO;
import weaver.monitor.rule.common.ui.manage.AroundServerManager;
import weaver.monitor.rule.common.ui.util.AroundUtil;
import weaver.monitor.rule.common.ui.util.DateUtils;
import weaver.monitor.rule.common.ui.util.NacosUtil;
import weaver.monitor.rule.common.ui.vo.RabbitMQNode;
import weaver.monitor.util.SpringContextUtil;
import weaver.monitor.vo.dto.WaringMessageDTO;
import weaver.monitor.vo.input.EsIptVO;
import weaver.monitor.vo.input.NginxIptVO;
import weaver.monitor.vo.input.RabbitMqViewIptVO;
import weaver.monitor.vo.output.MongoDBOutVO;
import weaver.monitor.vo.output.NginxOutVO;

/**
 * @desc 查询mq的任务指标基础信息
 */
public class MqService {
    /**
     * 日志
     */
    private static Logger logger = Logger.getLogger(MqService.class);

    /**
     * mq mapper
     */
    private static MqMonitorMapper mqMonitorMapper = SpringContextUtil.getBean(MqMonitorMapper.class);
    /**
     * mqMessageMapper
     */
    private static MqMonitorMessageMapper mqMonitorMessageMapper = SpringContextUtil.getBean(MqMonitorMessageMapper.class);
    /**
     * nginx mapper
     */
    private static NginxDataMapper nginxDataMapper = SpringContextUtil.getBean(NginxDataMapper.class);
    /**
     * mongo mapper
     */
    private static MongoDBDataMapper mongoDBDataMapper = SpringContextUtil.getBean(MongoDBDataMapper.class);
    /**
     * es mapper
     */
    private static EsDataMapper esDataMapper = SpringContextUtil.getBean(EsDataMapper.class);


    /**
     * 连接查询mq
     *
     * @param rabbitMqViewReq 请求信息
     * @return 返回内容
     */
    public List<PageInfo<RabbitMQInfo>> queryRabbitMqList(RabbitMqViewReq rabbitMqViewReq) {
        // A null or empty map gives null rather than an empty list, so callers must handle null.
        // getUrlResult returns an empty map when no host matches the requested ip or when every
        // request throws.
        Map<String, String> result = getUrlResult(rabbitMqViewReq);
        if (result == null || result.isEmpty())
            return null;
        return getRabbitMQInfoPageInfo(result);
    }

    /**
     * Returns the raw /api/queues body for each management host, keyed by host:port. The
     * LinkedHashMap keeps the hosts in lookup order. It returns null when the host list is empty,
     * when the lookup throws, or when no username or password is left after the override. The
     * request's ip is rewritten without its port, so the caller's object is changed.
     */
    private Map<String, String> getUrlResult(RabbitMqViewReq rabbitMqViewReq) {
        //获取内部请求返回结果
        HashMap<String, String> headers = new HashMap<String, String>();
        String ip = rabbitMqViewReq.getIp();
        // A value in host:port form is cut at the first ':' and written back, so later host
        // filtering and the per-node setting key both use the bare ip.
        if (ip != null&&ip.contains(":")){
            ip= ip.split(":")[0];
            //存在端口号的情况
            rabbitMqViewReq.setIp(ip);
        }

        Map<String, String> result = new LinkedHashMap<>();
        String username = NacosUtil.getSingleConfigByDataId("weaver.properties", "spring.rabbitmq.username");
        String password = NacosUtil.getSingleConfigByDataId("weaver.properties", "spring.rabbitmq.password");
        //获取单独的节点密码
        String rabbitmqPass = SystemSetting.getProperty("rabbitmqPass" + ip);
        if (!StringUtils.isEmpty(rabbitmqPass)) {
            // The per-node setting must hold user and password joined by '_'. The first part is
            // the user and everything after the first '_' is the password, further '_' included.
            // A value without '_' throws here, outside any try.
            String[] pass = rabbitmqPass.split("_", 2);
            username = pass[0];
            password = pass[1];
        }
        List<String> rabbitMqManageHost = new ArrayList<>();
        String str = "";
        String encoding = null;
        String scheme = "http";

        try {
            // The host lookup and the credential check share one try, so an exception from the
            // lookup also ends in null.
            rabbitMqManageHost = AroundUtil.getRabbitMqManageHostAuto();
            if (CollectionUtils.isEmpty(rabbitMqManageHost)) {
                return null;
            }
            // This check runs after the per-node override, so a node setting can supply
            // credentials even when Nacos returns none.
            if (StringUtils.isEmpty(username) || StringUtils.isEmpty(password)) {
                return null;
            }
        } catch (Exception e) {
            return null;
        }
        for (String host : rabbitMqManageHost) {
            // The filter is a substring test on host:port. With no ip every host is queried, and
            // with an ip each host whose text contains it is kept.
            if (rabbitMqViewReq.getIp() != null && !host.contains(rabbitMqViewReq.getIp()))
                continue;
            //需要排序
            String url = scheme + "://" + host + "/api/queues";
            Map<String, Object> map = new HashMap<>();
            // UI sort names map to management API sort fields, e.g. "readyCount" becomes
            // messages_ready. Any other name adds no sort parameter. The checks are separate ifs,
            // but at most one can match a given name.
            if (!StringUtils.isEmpty(rabbitMqViewReq.getSortName())) {
                //排序名称
                if ("total".equals(rabbitMqViewReq.getSortName())) {
                    //数量
                    map.put("sort", "messages");
                }
                if ("unackedCount".equals(rabbitMqViewReq.getSortName())) {
                    //未确认
                    map.put("sort", "messages_unacknowledged");
                }
                if ("readyCount".equals(rabbitMqViewReq.getSortName())) {
                    //待消费
                    map.put("sort", "messages_ready");
                }

                if ("incoming".equals(rabbitMqViewReq.getSortName())) {
                    //流入
                    map.put("sort", "message_stats.publish_details.rate");
                }

                if ("deliverGet".equals(rabbitMqViewReq.getSortName())) {
                    //流出
                    map.put("sort", "message_stats.deliver_get_details.rate");
                }

                if ("ack".equals(rabbitMqViewReq.getSortName())) {
                    //确认
                    map.put("sort", "message_stats.ack_details.rate");
                }
            }
            // Only a sortReverse of true turns reverse sorting on.
            if (Boolean.TRUE.equals(rabbitMqViewReq.getSortReverse())) {
                map.put("sort_reverse", true);
            }
            // A non-empty search value is sent as the name parameter, so queue filtering happens
            // in the management API.
            if (!StringUtils.isEmpty(rabbitMqViewReq.getSearchValue()))
                map.put("name", rabbitMqViewReq.getSearchValue());

            // Only the first page of 50 queues is ever requested per host. The page_count and
            // total_count that come back are still copied into each PageInfo.
            map.put("page", 1);
            map.put("page_size", 50);
            // The same credentials go to every host in this method, because the override was
            // resolved once from the request ip and not per host.
            str = username + ":" + password;
            encoding = null;
            // getBytes(String) declares a checked exception, which is why this try exists. If it
            // ever threw, the header value would be null.
            try {
                encoding = "Basic " + DatatypeConverter.printBase64Binary(str.getBytes("UTF-8"));
            } catch (Exception e) {
            }
            // One headers map serves all hosts, and its Authorization entry is overwritten on each
            // pass.
            headers.put("Authorization", encoding);
            try {
                // With hutool, form parameters on a GET are appended to the query string. Only an
                // exception drops a host; hutool does not throw on a non-2xx status, so the body
                // is stored whatever the status.
                result.put(host, HttpUtil.createGet(url).addHeaders(headers).form(map).execute().body());
            } catch (Exception e) {
                continue;
            }

        }
        return result;
    }

    /**
     * Builds one PageInfo per map entry, in map order. Each body must be a JSON object holding an
     * items array plus page, page_size, page_count and total_count. A body of another shape throws
     * out of this method, so one bad host fails the whole call.
     */
    private List<PageInfo<RabbitMQInfo>> getRabbitMQInfoPageInfo(Map<String, String> hostResponseMap) {
        List<PageInfo<RabbitMQInfo>> rabbitMQInfoPageInfo = new ArrayList<>();
        // 遍历 hostResponseMap 中的每个 RabbitMQ 实例
        for (Map.Entry<String, String> entry : hostResponseMap.entrySet()) {
            // 获取 IP 地址
            String host = entry.getKey();
            String result = entry.getValue();
            String ip = host;
            // The port is dropped, so every queue row carries only the bare ip of its host.
            if(host!=null&&host.contains(":")){
                ip= host.split(":")[0];//去掉端口号
            }
            System.out.println("当前处理的IP地址: " + ip);

            // 解析当前 RabbitMQ 实例的返回数据
            JSONObject jsonObject1 = (JSONObject) JSONObject.parse(result);
            // The items value is turned into text and parsed again, which yields the same array as
            // a JSONArray.
            String items = jsonObject1.get("items").toString(); //内容必须解析才可以
            JSONArray jsonArray = (JSONArray) JSONObject.parse(items);
            ArrayList<RabbitMQInfo> list = new ArrayList<>();

            // 遍历当前 RabbitMQ 实例的队列数据
            for (int i = 0; i < jsonArray.size(); i++) {
                // 把里面的数据遍历就好了
                JSONObject jsonObject = (JSONObject) jsonArray.get(i);
                RabbitMQInfo rabbitMQInfo = new RabbitMQInfo();

                // 设置 IP 地址
                rabbitMQInfo.setIp(ip);

                // 设置队列信息
                rabbitMQInfo.setQueueName(jsonObject.getString("name"));
                // Memory is divided by 1024 with integer division, e.g. 5000 gives 4. It stays
                // null when the field is absent.
                rabbitMQInfo.setMemory(jsonObject.getInteger("memory") == null ? null : jsonObject.getInteger("memory") / 1024);
                rabbitMQInfo.setConsumerCount(jsonObject.getInteger("consumers"));
                rabbitMQInfo.setReadyCount(jsonObject.getInteger("messages_ready"));
                rabbitMQInfo.setTotal(jsonObject.getInteger("messages"));
                rabbitMQInfo.setUnackedCount(jsonObject.getInteger("messages_unacknowledged"));
                rabbitMQInfo.setDurable(jsonObject.getBoolean("durable"));

                // 解析流量信息
                JSONObject messageStats = jsonObject.getJSONObject("message_stats");
                if (messageStats != null) {
                    if (messageStats.getJSONObject("publish_details") != null) {
                        String incoming = messageStats.getJSONObject("publish_details").getString("rate");
                        rabbitMQInfo.setIncoming(incoming);
                    } else {
                        rabbitMQInfo.setIncoming("0.0");
                    }

                    if (messageStats.getJSONObject("deliver_get_details") != null) {
                        String deliverGet = messageStats.getJSONObject("deliver_get_details").getString("rate");
                        rabbitMQInfo.setDeliverGet(deliverGet);
                    } else {
                        rabbitMQInfo.setDeliverGet("0.0");
                    }

                    if (messageStats.getJSONObject("ack_details") != null) {
                        String ack = messageStats.getJSONObject("ack_details").getString("rate");
                        rabbitMQInfo.setAck(ack);
                    } else {
                        rabbitMQInfo.setAck("0.0");
                    }
                } else {
                    // 没有流量统计信息，使用默认值 0.0
                    rabbitMQInfo.setIncoming("0.0");
                    rabbitMQInfo.setDeliverGet("0.0");
                    rabbitMQInfo.setAck("0.0");
                }
                list.add(rabbitMQInfo);
            }

            // 设置分页信息
            PageInfo<RabbitMQInfo> pageInfo = new PageInfo();
            // Each paging field is read through toString and parseInt. A missing field throws a
            // NullPointerException, and a non-integer value throws a NumberFormatException.
            pageInfo.setPage(Integer.parseInt(jsonObject1.get("page").toString()));
            pageInfo.setContent(list);
            pageInfo.setSize(Integer.parseInt(jsonObject1.get("page_size").toString()));
            pageInfo.setTotalPage(Integer.parseInt(jsonObject1.get("page_count").toString()));
            pageInfo.setTotalSize(Integer.parseInt(jsonObject1.get("total_count").toString()));
            rabbitMQInfoPageInfo.add(pageInfo);
        }
        // 返回所有 RabbitMQ 实例的队列数据
        return rabbitMQInfoPageInfo;
    }

    /**
     * For every management host, reads /api/overview and /api/nodes. It builds one DTO per
     * reachable host with queue totals and per-node socket, memory and disk figures. It returns
     * null under the same host and credential conditions as getUrlResult.
     */
    public List<RabbitMqMessageDTO> queryRabbitMq() {
        String username = NacosUtil.getSingleConfigByDataId("weaver.properties", "spring.rabbitmq.username");
        String password = NacosUtil.getSingleConfigByDataId("weaver.properties", "spring.rabbitmq.password");
        List<String> rabbitMqManageHost = new ArrayList<>();
        String encoding;
        String str = "";
        try {
            rabbitMqManageHost = AroundUtil.getRabbitMqManageHostAuto();
            if (CollectionUtils.isEmpty(rabbitMqManageHost)) {
                return null;
            }
            if (StringUtils.isEmpty(username) || StringUtils.isEmpty(password)) {
                return null;
            }
        } catch (Exception e) {
            return null;
        }
        List<RabbitMqMessageDTO> result = new ArrayList<>();
        String defaultUsername = username;
        String defaultPassword = password;
        for (String host : rabbitMqManageHost) {
            // Credentials are reset to the Nacos values on each pass, so one host's per-node
            // override does not carry over to the next host.
            username = defaultUsername;
            password = defaultPassword;
            // The part before the first ':' is used both for the per-node setting key and as the
            // DTO's ip.
            String ip = host.split(":")[0];
            String rabbitmqPass = SystemSetting.getProperty("rabbitmqPass" + ip);
            if (!StringUtils.isEmpty(rabbitmqPass)) {
                String[] pass = rabbitmqPass.split("_", 2);
                username = pass[0];
                password = pass[1];
            }
            Map<String, Object> map = new HashMap<>();
            HashMap<String, String> headers = new HashMap<String, String>();

            str = username + ":" + password;
            encoding = null;
            try {
                encoding = "Basic " + DatatypeConverter.printBase64Binary(str.getBytes("UTF-8"));
            } catch (Exception e) {
            }
            headers.put("Authorization", encoding);
            String overviewUrl = "http://" + host + "/api/overview";
            // HttpGlobalConfig is process-wide, so this 5000 ms timeout also applies to every
            // other hutool request made afterwards.
            HttpGlobalConfig.setTimeout(5000);
            // A host whose requests fail is skipped and gets no result.
            String overviewResult;
            String nodeResult;
            // Both calls share one try, so a failed node request also discards an overview that
            // already succeeded.
            try {
                overviewResult = HttpUtil.createGet(overviewUrl).addHeaders(headers).form(map).execute().body();
                String nodeUrl = "http://" + host + "/api/nodes";
                nodeResult = HttpUtil.createGet(nodeUrl).addHeaders(headers).form(map).execute().body();
            } catch (Exception e) {
                continue;
            }
            //获取消息情况
            JSONObject overviewObject = (JSONObject) JSONObject.parse(overviewResult);
            // queue_totals and object_totals are read as text and parsed again into objects. A
            // missing object leads to a NullPointerException on the next read.
            JSONObject queueTotals = (JSONObject) JSONObject.parse(overviewObject.getString("queue_totals"));
            Integer total = queueTotals.getInteger("messages");
            Integer ready = queueTotals.getInteger("messages_ready");
            Integer unacknowledged = queueTotals.getInteger("messages_unacknowledged");
            JSONObject objectTotals = (JSONObject) JSONObject.parse(overviewObject.getString("object_totals"));
            Integer queuesTotal = objectTotals.getInteger("queues");
            // /api/nodes returns an array with one object per node. Each node adds at most one
            // RabbitMQNode.
            JSONArray jsonArray = (JSONArray) JSONArray.parse(nodeResult);
            List<RabbitMQNode> rabbitMQNodes = new ArrayList<>();
            for (int i = 0; i < jsonArray.size(); i++) {
                JSONObject ondeObject = jsonArray.getJSONObject(i);
                Integer socketsUsed = ondeObject.getInteger("sockets_used");
                Integer socketsTotal = ondeObject.getInteger("sockets_total");
                Long memUsed = ondeObject.getLong("mem_used");
                Long memLimit = ondeObject.getLong("mem_limit");
                Long diskFree = ondeObject.getLong("disk_free");
                Long diskFreeLimit = ondeObject.getLong("disk_free_limit");
                // cluster_links lists the node's links to its peers. The existing note ties an
                // empty list to non-cluster deployment.
                JSONArray array = (JSONArray) JSONArray.parse(ondeObject.getString("cluster_links"));
                //未成功部署集群的情况下，array长度为0

                if(array.size()==0){//未生成的/（非集群模式）

                    RabbitMQNode rabbitMQNode = new RabbitMQNode();
                    rabbitMQNode.setSocketsUsed(socketsUsed);
                    rabbitMQNode.setSocketsTotal(socketsTotal);
                    rabbitMQNode.setDiskFree(diskFree+"");
                    rabbitMQNode.setDiskFreeLimit(diskFreeLimit);
                    rabbitMQNode.setMemUsed((memUsed/1024)+"");//kb
                    rabbitMQNode.setMemLimit(memLimit/1024);
                    rabbitMQNode.setIp(host.split(":")[0]);
                    rabbitMQNodes.add(rabbitMQNode);
                }else {//集群模式
                    // Only the first link is read, and its sock_addr becomes the node's ip. A node
                    // whose first link has an empty sock_addr is left out.
                    JSONObject jsonObject = array.getJSONObject(0);
                    String peerAddr = jsonObject.getString("sock_addr");
                    if(!StringUtils.isEmpty(peerAddr)){
                        RabbitMQNode rabbitMQNode = new RabbitMQNode();
                        rabbitMQNode.setSocketsUsed(socketsUsed);
                        rabbitMQNode.setSocketsTotal(socketsTotal);
                        rabbitMQNode.setDiskFree(diskFree+"");
                        rabbitMQNode.setDiskFreeLimit(diskFreeLimit);
                        rabbitMQNode.setMemUsed((memUsed/1024)+"");//kb
                        rabbitMQNode.setMemLimit(memLimit/1024);
                        rabbitMQNode.setIp(peerAddr);
                        rabbitMQNodes.add(rabbitMQNode);
                    }
                }

            }
            // One DTO is added per host. Its node list may hold several entries when the API
            // reports several nodes.
            result.add(RabbitMqMessageDTO.builder().ip(host.split(":")[0]).mqMonitors(rabbitMQNodes).ready(ready).total(total).unacknowledged(unacknowledged).queuesTotal(queuesTotal).build());
        }

        return result;
    }

    /**
     * Returns a stateful filter that passes only the first element for each extracted key. The
     * ConcurrentHashMap lets it run in a parallel stream. Each call creates a fresh map, so a
     * predicate should serve one stream only.
     */
    static <T> Predicate<T> distinctByKey1(Function<? super T, ?> keyExtractor) {
        Map<Object, Boolean> seen = new ConcurrentHashMap<>();
        return t -> seen.putIfAbsent(keyExtractor.apply(t), Boolean.TRUE) == null;
    }

    /**
     * @desc 加载MQ数据图表
     */
    public RabbitMqMessageResp queryRabbitMqMessage(RabbitMqViewIptVO rabbitMqViewReq) {
        // The time window is written into the request before the mappers read it. End is now and
        // start is DateUtils.addHour applied to that end with latelyTime, so the order of these
        // two lines matters.
        rabbitMqViewReq.setEndTime(new Date());
        rabbitMqViewReq.setStartTime(DateUtils.addHour(rabbitMqViewReq.getEndTime(), rabbitMqViewReq.getLatelyTime()));
        String ip = rabbitMqViewReq.getIp();
        // The ip is rewritten without its port, so both mapper queries match on the bare ip.
        if (ip != null&&ip.contains(":")){
            ip= ip.split(":")[0];
        }
        rabbitMqViewReq.setIp(ip);
        List<MqMonitor> mqMonitors = mqMonitorMapper.selectMqMonitor(rabbitMqViewReq);
        List<MqMonitorMessage> mqMonitorMessages = mqMonitorMessageMapper.selectMqMonitor(rabbitMqViewReq);
        List<RabbitMQNode> mqMonitorList = new ArrayList<>();
        //总数去重
        mqMonitors = mqMonitors.stream().collect(Collectors.collectingAndThen(
                Collectors.toCollection(() -> new TreeSet<>(Comparator.comparing(o -> o.getCreateTime() + "#" + o.getIp()))), ArrayList::new));

        for (MqMonitor mqMonitor : mqMonitors) {
            // A zero diskFree is replaced by 1 on the entity itself so the division below cannot
            // hit zero.
            if (mqMonitor.getDiskFree() == 0) {
                mqMonitor.setDiskFree(1L);
            }
            // Ratios are computed with two decimals and rounded up. For example, limit 50000000
            // over free 200000000 gives 0.25, and sockets 30 of 100 give 0.30. A zero socketsTotal
            // or memLimit throws ArithmeticException out of the method. Used memory is divided by
            // 1024 and labelled MiB.
            mqMonitorList.add(RabbitMQNode.builder()
                    .diskPercent(new BigDecimal(mqMonitor.getDiskFreeLimit()).divide(new BigDecimal(mqMonitor.getDiskFree()), 2, RoundingMode.UP))
                    .diskFree((mqMonitor.getDiskFree() / 1024 / 1024) + " GiB")//剩余磁盘
                    .socketPercent(new BigDecimal(mqMonitor.getSocketsUsed()).divide(new BigDecimal(mqMonitor.getSocketsTotal()), 2, RoundingMode.UP))
                    .socketsUsed(Integer.parseInt(mqMonitor.getSocketsUsed() + ""))
                    .memPercent(new BigDecimal(mqMonitor.getMemUsed()).divide(new BigDecimal(mqMonitor.getMemLimit()), 2, RoundingMode.UP))
                    .memUsed((mqMonitor.getMemUsed() / 1024) + " MiB")
                    .ip(mqMonitor.getIp())
                    .createTime(mqMonitor.getCreateTime()).build());
        }
        // Raw message rows are returned unchanged next to the node rows derived above.
        return RabbitMqMessageResp.builder().monitorMessages(mqMonitorMessages).mqMonitor(mqMonitorList).build();
    }

    /**
     * Reads every nginx row in the request's create_time range, with no ip condition. Each row
     * gets reqTime set to requestTime divided by requests, rounded HALF_UP at the scale of
     * requestTime. For example, 125 over 50 is 2.5, which rounds to "3" at scale 0.
     */
    public HashMap<String, List<NginxData>> nginxData(NginxIptVO nginxIptVO) {
        QueryWrapper<NginxData> query = new QueryWrapper<>();
        query.between("create_time", nginxIptVO.getStartTime(), nginxIptVO.getEndTime());
        HashMap<String, List<NginxData>> result = new HashMap<>();
        List<NginxData> nginxData = nginxDataMapper.selectList(query);
        for (NginxData nginxDatum : nginxData) {
            try {
                // The value is preset to "0" so a row whose division throws shows 0.
                nginxDatum.setReqTime("0");
                nginxDatum.setReqTime(new BigDecimal(nginxDatum.getRequestTime()).divide(new BigDecimal(nginxDatum.getRequests()), RoundingMode.HALF_UP).toString());
            } catch (Exception e) {

            }
        }

        // The same list object goes under every chart key. Each key is left to read its own field
        // from the shared rows.
        result.put("activeConn", nginxData);
        result.put("reading", nginxData);
        result.put("writing", nginxData);
        result.put("waiting", nginxData);
        result.put("accepts", nginxData);
        result.put("handled", nginxData);
        result.put("reqTime", nginxData);
        return result;
    }

    /**
     * Returns MongoDB rows in the create_time range with no ip condition and no derived values.
     * One list is shared by all six keys.
     */
    public HashMap<String, List<MongoDBData>> mongodbData(NginxIptVO nginxIptVO) {
        QueryWrapper<MongoDBData> query = new QueryWrapper<>();
        query.between("create_time", nginxIptVO.getStartTime(), nginxIptVO.getEndTime());
        HashMap<String, List<MongoDBData>> result = new HashMap<>();
        List<MongoDBData> mongoDBData = mongoDBDataMapper.selectList(query);
        result.put("resident", mongoDBData);
        result.put("mongodb_virtual", mongoDBData);
        result.put("mongodb_current", mongoDBData);
        result.put("available", mongoDBData);
        result.put("regular", mongoDBData);
        result.put("currentQueueTotal", mongoDBData);
        return result;
    }

    /**
     * queryAve is query milliseconds over query count to 2 places, so 1234 over 100 gives 12.34.
     * writeAve works the same way for indexing. A zero count throws, and the catch skips the rest
     * of that row only.
     */
    public HashMap<String, List<EsData>> esData(EsIptVO esIptVO) {
        QueryWrapper<EsData> query = new QueryWrapper<>();
        query.between("create_time", esIptVO.getStartTime(), esIptVO.getEndTime());
        // Unlike nginxData and mongodbData, this query is also limited to the request's ip.
        query.eq("ip", esIptVO.getIp());
        HashMap<String, List<EsData>> result = new HashMap<>();
        List<EsData> esData = esDataMapper.selectList(query);
        // Rows are updated in place, so the averages appear under every key that shares this list.
        // A null count or time becomes the text "null" and fails in BigDecimal parsing, which the
        // catch absorbs.
        for (EsData esDatum : esData) {
            try {
                //query_time_in_millis/query_total
                esDatum.setQueryAve(new BigDecimal(esDatum.getQueryTimeInMillis() + "").divide(new BigDecimal(esDatum.getQueryTotal() + ""), 2, BigDecimal.ROUND_HALF_UP).doubleValue());
                //index_time_in_millis/index_total
                esDatum.setWriteAve(new BigDecimal(esDatum.getIndexTimeInMillis() + "").divide(new BigDecimal(esDatum.getIndexTotal() + ""), 2, BigDecimal.ROUND_HALF_UP).doubleValue());
            } catch (Exception e) {

            }
        }


        // One list serves every key, as in nginxData.
        result.put("active_shards", esData);
        result.put("unassigned_shards", esData);
        result.put("relocating_shards", esData);
        result.put("fetch_time_in_millis", esData);
        result.put("active_primary_shards", esData);
        result.put("queryAve", esData);
        result.put("writeAve", esData);
        return result;
    }

    /**
     * The input is ignored, and the method returns the elasticsearch entries held by
     * ServerInfoManager.
     */
    public List<ServerInfo> esList(EsIptVO esIptVO) {
        List<ServerInfo> elasticsearch = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName("elasticsearch");
        return elasticsearch;
    }
    /**
     * This mapper is an instance field, unlike the static mappers, so it is fetched from the
     * Spring context each time an MqService is constructed.
     */
    private ServerInfoMapper serverInfoMapper = SpringContextUtil.getBean(ServerInfoMapper.class);
    /**
     * Node list holds the ipPortServer of each rabbitmq server whose enable flag is "1", plus each
     * non-blank, trimmed entry of the comma-separated rabbitMqUrl setting. isColony is true when
     * the combined list has more than one entry; entries are not de-duplicated, so a host listed
     * in both places counts twice.
     */
    public RabbitMQInfoResp queryRabbitMqInfo() {
        List<ServerInfo> rabbitmq = serverInfoMapper.getServerInfoByName("rabbitmq");
        List<ServerInfo> newList = rabbitmq.stream().filter(object -> "1".equals(object.getEnable())).collect(Collectors.toList());
        List<String> collect = newList.stream().map(ServerInfo::getIpPortServer).collect(Collectors.toList());
        //获取额外配置的
        String rabbitMqUrl = SystemSetting.getProperty("rabbitMqUrl");
        if (!StringUtils.isEmpty(rabbitMqUrl)) {
            //不为空
            String[] urls = rabbitMqUrl.split(",");
            for (String url : urls) {
                url = url.trim();
                if (!StringUtils.isEmpty(url)) {
                    collect.add(url);
                    String s = url.contains(":") ? url.split(":")[0] : url;
                }

            }
        }
        // The whole message table is read newest first, and only the first row's queuesTotal is
        // used. An empty table gives 0.
        QueryWrapper<MqMonitorMessage> query = new QueryWrapper<>();
        query.orderByDesc("create_time");
        List<MqMonitorMessage> mqMonitorMessages = mqMonitorMessageMapper.selectList(query);
        if (CollectionUtils.isEmpty(mqMonitorMessages)) {
            return RabbitMQInfoResp.builder().nodeNum(collect).isColony(collect.size() > 1).queuesTotal(0).build();
        }
        return RabbitMQInfoResp.builder().nodeNum(collect).isColony(collect.size() > 1).queuesTotal(mqMonitorMessages.get(0).getQueuesTotal()).build();
    }

    /**
     * Status here is 0 for healthy, 1 for a warning and 2 for a failure. It is 2 when the host
     * lookup fails or throws and 1 when credentials are missing. It is 2 when the overview call
     * throws, and a backlog over 50000 raises it to at least 1. Only the first host matching the
     * request ip is checked.
     */
    public RabbitMQInfoResp checkRabbitMq(RabbitMqViewReq rabbitMqViewReq) {
        List<WaringMessageDTO> waringMessage = new ArrayList<>();
        List<String> rabbitMqManageHost = new ArrayList<>();
        Integer status = 0;
        String username = NacosUtil.getSingleConfigByDataId("weaver.properties", "spring.rabbitmq.username");
        String password = NacosUtil.getSingleConfigByDataId("weaver.properties", "spring.rabbitmq.password");
        try {
            rabbitMqManageHost = AroundUtil.getRabbitMqManageHostAuto();
            if (CollectionUtils.isEmpty(rabbitMqManageHost)) {
                waringMessage.add(WaringMessageDTO.builder().mqMessage("RabbitMQ地址获取失败").build());
                status = 2;
                return RabbitMQInfoResp.builder().message(waringMessage).status(status).build();
            }
            if (StringUtils.isEmpty(username) || StringUtils.isEmpty(password)) {
                waringMessage.add(WaringMessageDTO.builder().mqMessage("RabbitMQ账号密码获取失败,请检查Nacos是否安装").build());
                status = 1;
                return RabbitMQInfoResp.builder().message(waringMessage).status(status).build();
            }
        } catch (Exception e) {
            waringMessage.add(WaringMessageDTO.builder().mqMessage("RabbitMQ地址获取失败").build());
            status = 2;
            return RabbitMQInfoResp.builder().message(waringMessage).status(status).build();
        }

        for (String host : rabbitMqManageHost) {
            // The request ip must be non-null, because String.contains(null) throws a
            // NullPointerException. The match is a substring test on host:port.
            String ip =rabbitMqViewReq.getIp();
            if(!host.contains(ip))
                continue;
            String ip2 = host.split(":")[0];
            // The override key uses the host's own bare ip rather than the request value.
            // Credentials are not reset, but the loop returns after the first match, so only one
            // override is ever applied.
            String rabbitmqPass = SystemSetting.getProperty("rabbitmqPass" + ip2);
            if (!StringUtils.isEmpty(rabbitmqPass)) {
                String[] pass = rabbitmqPass.split("_", 2);
                username = pass[0];
                password = pass[1];
            }
            Map<String, Object> map = new HashMap<>();
            HashMap<String, String> headers = new HashMap<String, String>();
            String str = username + ":" + password;
            String encoding = null;
            String overviewUrl = null;
            // The body is not read, so the check passes whenever the GET completes without an
            // exception.
            try {
                HttpGlobalConfig.setTimeout(5000);
                encoding = "Basic " + DatatypeConverter.printBase64Binary(str.getBytes("UTF-8"));
                headers.put("Authorization", encoding);
                overviewUrl = "http://" + host + "/api/overview";
                HttpUtil.createGet(overviewUrl).addHeaders(headers).form(map).execute().body();
            } catch (Exception e) {
                e.printStackTrace();
                waringMessage.add(WaringMessageDTO.builder().ip(host).mqMessage("RabbitMQ接口检测失败").build());
                status = 2;
            }
            // The query has no ip condition, so the newest row of any host decides the backlog
            // warning.
            QueryWrapper<MqMonitorMessage> query = new QueryWrapper<>();
            query.orderByDesc("create_time");
            List<MqMonitorMessage> monitor = mqMonitorMessageMapper.selectList(query);
            if (!CollectionUtils.isEmpty(monitor)) {
                MqMonitorMessage monitor1 = monitor.get(0);
                // A total of 60000, for example, adds a warning. Math.max keeps a status of 2 set
                // by a failed interface call.
                if (monitor1.getTotal() > 50000) {
                    waringMessage.add(WaringMessageDTO.builder().mqMessage("RabbitMQ消息检测告警:消息堆积数量：" + monitor1.getTotal() + "条").build());
                    status = Math.max(status, 1);
                }
            }
            // Returning inside the loop stops after the first matching host.
            return RabbitMQInfoResp.builder().message(waringMessage).status(status).build();
        }
        // Reached when no host contains the request ip, with status 0 and no messages.
        return RabbitMQInfoResp.builder().message(waringMessage).status(status).build();
    }

    /**
     * The input is ignored. The window is the last hour, formatted as yyyy-MM-dd HH:mm:ss strings.
     * It returns null when no nginx service is configured or no rows fall in the window. Address
     * and port come from the first configured entry, and the output is always marked as
     * non-cluster with status "1".
     */
    public NginxOutVO nginxBasInfo(NginxIptVO nginxIptVO) {
        NginxOutVO nginxOutVO = new NginxOutVO();
        List<Map<String, Object>> mapList = AroundServerManager.getInstance().queryByType("nginx");
        if (ObjectUtils.isEmpty(mapList)) {
            return null;
        }
        // 获取当前时间
        LocalDateTime now = LocalDateTime.now();
        // 计算时间段
        LocalDateTime oneHourAgo = now.minusHours(1);
        // 定义日期时间格式
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
        // 格式化开始时间和结束时间
        String startTime = oneHourAgo.format(formatter);
        String endTime = now.format(formatter);
        QueryWrapper<NginxData> query = new QueryWrapper<>();
        query.between("create_time", startTime, endTime);
        HashMap<String, List<NginxData>> result = new HashMap<>();
        List<NginxData> nginxData = nginxDataMapper.selectList(query);
        if (CollectionUtils.isEmpty(nginxData)) {
            return null;
        }
        String ip = (String) mapList.get(0).get("ip");
        String port = (String) mapList.get(0).get("port");
        nginxOutVO.setIpPort(ip + ":" + port);
        nginxOutVO.setIsColony(false);
        nginxOutVO.setStatus("1");
        // selectList has no ordering here, so the last row is whichever row the database returns
        // last.
        NginxData nginxData1 = nginxData.get(nginxData.size() - 1);
        try {
            nginxData1.setReqTime("0");
            // The division works as in nginxData. If it throws, the output's reqTime stays unset,
            // because it is copied only after the division succeeds.
            nginxData1.setReqTime(new BigDecimal(nginxData1.getRequestTime()).divide(new BigDecimal(nginxData1.getRequests()), RoundingMode.HALF_UP).toString());
            nginxOutVO.setReqTime(nginxData1.getReqTime());
        } catch (Exception e) {

        }
        return nginxOutVO;
    }

    /**
     * Uses the last hour of rows for the request's ip. With no rows, the result holds only status
     * "1". Otherwise it takes the last returned row, then sets status from every mongodb
     * ServerInfo in turn, so the last server in that list decides.
     */
    public MongoDBOutVO mongodbBasInfo(NginxIptVO mongoDBIptVO) {
        MongoDBOutVO mongoDBOutVO = new MongoDBOutVO();
        List<Map<String, Object>> mapList = AroundServerManager.getInstance().queryByType("mongodb");
        if (ObjectUtils.isEmpty(mapList)) {
            return null;
        }
        // 获取当前时间
        LocalDateTime now = LocalDateTime.now();
        // 计算时间段
        LocalDateTime oneHourAgo = now.minusHours(1);
        // 定义日期时间格式
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
        // 格式化开始时间和结束时间
        String startTime = oneHourAgo.format(formatter);
        String endTime = now.format(formatter);
        QueryWrapper<MongoDBData> query = new QueryWrapper<>();
        query.between("create_time", startTime, endTime);
        query.eq("ip",mongoDBIptVO.getIp());
        HashMap<String, List<MongoDBData>> result = new HashMap<>();
        List<MongoDBData> mongoDBData = mongoDBDataMapper.selectList(query);
        if (mongoDBData.isEmpty()) {
            mongoDBOutVO.setStatus("1");
            return mongoDBOutVO;
        }
        mongoDBOutVO.setMongoDBData(mongoDBData.get(mongoDBData.size() - 1));
        List<ServerInfo> list = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName("mongodb");
        list.forEach(item -> {
            Integer serverstatus = item.getServerstatus();
            // serverstatus 6 gives status "1". Any other value gives status "2" and sets the row's
            // uptime to "0". A null serverstatus throws a NullPointerException here.
            if (serverstatus.equals(6)) {
                //启用状态
                mongoDBOutVO.setStatus("1");
            } else {
                mongoDBOutVO.setStatus("2");
                mongoDBOutVO.getMongoDBData().setUptime("0");
            }
        });
        return mongoDBOutVO;
    }

    /**
     * Returns the configured mongodb entries unchanged.
     */
    public List<Map<String, Object>> mongodbList() {
        return AroundServerManager.getInstance().queryByType("mongodb");
    }

    /**
     * For each elasticsearch server whose machine ip equals the request ip, reads credentials from
     * Nacos and calls /_cluster/health with Basic auth. It maps the JSON onto ElasticHealthDTO.
     * When several servers match the last one wins, and when none match an empty DTO is returned.
     */
    public ElasticHealthDTO esBasInfo(EsIptVO esIptVO) {
        ElasticHealthDTO health = new ElasticHealthDTO();
        List<ServerInfo> elasticsearch = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName("elasticsearch");
        for (ServerInfo serverInfo : elasticsearch) {
            if (!esIptVO.getIp().equals(serverInfo.getMachineInfo().getIp())) continue;
            String userName = null;
            String password = null;
            Map<String,Object> config = null;
            // The server type selects which Nacos data id and keys hold the credentials. They are
            // used only when that config is non-empty, at least one elasticsearch service is
            // configured, and both values are non-blank.
            if ("E10_ELK".equals(serverInfo.getServertype())) {
                // 10.0 使用getAllConfigByDataId获取所有配置
                try {
                    config = NacosUtil.getAllConfigByDataId("weaver-architecture-service.properties");
                } catch (Exception e) {
                    // 处理可能的异常（例如：网络问题，配置ID不存在等）
                    e.printStackTrace();
                }
                // 检查配置是否成功获取并且不为空
                if (config != null && config.size() > 0) {
                    List<Map<String, Object>> esList = AroundServerManager.getInstance().queryByType("elasticsearch");
                    if (esList.size() > 0) {
                        // 从配置中获取用户名和密码
                        String esUserName = (String) config.get("weaver.architecture.es.server.username");
                        String esPassword = (String) config.get("weaver.architecture.es.server.password");

                        if (StringUtils.isNotBlank(esUserName) && StringUtils.isNotBlank(esPassword)) {
                            // 使用从配置文件中获取的用户名和密码
                            userName = esUserName;
                            password = esPassword;
                        }
                    }
                }
            }else{
                try {
                    config = NacosUtil.getAllConfigByDataId("weaver-esearch-search-service.properties");
                } catch (Exception e) {
                    // 处理可能的异常（例如：网络问题，配置ID不存在等）
                    e.printStackTrace();
                }
                // 检查配置是否成功获取并且不为空
                if (config != null && config.size() > 0) {
                    List<Map<String, Object>> esList = AroundServerManager.getInstance().queryByType("elasticsearch");
                    if (esList.size() > 0) {
                        // 从配置中获取用户名和密码
                        String esUserName = (String) config.get("weaver.common.esearch.client.elasticsearch.account");
                        String esPassword = (String) config.get("weaver.common.esearch.client.elasticsearch.password");

                        if (StringUtils.isNotBlank(esUserName) && StringUtils.isNotBlank(esPassword)) {
                            // 使用从配置文件中获取的用户名和密码
                            userName = esUserName;
                            password = esPassword;
                        }
                    }
                }
            }

            // The URL is written back into the ServerInfo object taken from ServerInfoManager.
            serverInfo.setServerUrl("http://" + serverInfo.getMachineInfo().getIp() + ":" + serverInfo.getServerport());
            Map<String, String> headers = new HashMap<>();
            // With no credentials found, the header carries the encoding of "null:null" and is
            // still sent.
            String auth = userName + ":" + password;
            byte[] encodedAuth = Base64.getEncoder().encode(auth.getBytes(StandardCharsets.UTF_8));
            String authHeader = "Basic " + new String(encodedAuth);
            headers.put("Authorization", authHeader);
            Map<String, Object> map = HttpClient.doGetAndTimeOut(serverInfo.getServerUrl() + "/_cluster/health", "utf-8", "9999", 5000, headers);
            // code is unboxed in the comparisons below, so a map without a code throws a
            // NullPointerException.
            Integer code = (Integer) map.get("code");
            try {
                String content = (String) map.get("content");
                Gson gson = new Gson();
                // If parsing throws, health keeps its earlier value: the initial empty DTO or the
                // previous match. Gson returns null for null or empty content, which is replaced
                // next.
                health = gson.fromJson(content, ElasticHealthDTO.class);
            } catch (Exception e) {

            }
            if (health == null) {
                health = new ElasticHealthDTO();
            }
            // Health is reset to true for each server and cleared only on code 402. Code 401 marks
            // security false, and every other code marks it true.
            health.setServerHealth(true);
            if (code == 401) {
                health.setSecurity(false);//表示无权限
            } else if (code == 402) {
                health.setServerHealth(false);
            } else {
                health.setSecurity(true);//表示有权限
            }
            // The shard percentage is rounded HALF_UP to two places, e.g. 99.456 becomes 99.46.
            BigDecimal bd = BigDecimal.valueOf(health.getActive_shards_percent_as_number());
            bd = bd.setScale(2, RoundingMode.HALF_UP); // 四舍五入并保留两位小数
            health.setActive_shards_percent_as_number(bd.doubleValue());
        }
        return health;
    }

}
