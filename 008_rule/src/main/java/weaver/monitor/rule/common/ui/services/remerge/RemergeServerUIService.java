/*
 * Converts a flat list of merge servers into a UI graph result with three parts: a tree of servers
 * and their child servers, a tree of database hosts and their database names, and link lines from
 * each server to its database node. Hosts and names are first grouped from the top-level entries
 * and turned into host nodes with fresh random ids. mapId then looks up each server's host and
 * name among those nodes to find the id its line points to.
 */
package weaver.monitor.rule.common.ui.services.remerge;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import weaver.monitor.rule.common.entity.remerge.MergeServerVO;
import weaver.monitor.rule.common.entity.remerge.RemergeUILine;
import weaver.monitor.rule.common.entity.remerge.RemergeUiResult;
import weaver.monitor.rule.common.entity.remerge.UIVO;
import weaver.monitor.rule.common.ui.services.remerge.helper.RemergeServerHelper;

public class RemergeServerUIService {
    private RemergeServerUIService() {

    }

    /**
     * The JVM initializes the holder class only on the first getInstance call, so the single
     * instance is created lazily and only once.
     */
    private static class RemergeServerUIServiceHolder {
        private static final RemergeServerUIService HOLDER = new RemergeServerUIService();
    }

    public static RemergeServerUIService getInstance() {
        return RemergeServerUIServiceHolder.HOLDER;
    }

    public RemergeUiResult conversionToUIObject(List<MergeServerVO> serverAndInclude) {
        // Maps each database host to its distinct database names. Only top-level entries feed this
        // map, not child servers.
        Map<String, Set<String>> tmpMap = new HashMap<>();
        for (MergeServerVO mergeServerVO : serverAndInclude) {
            String host = mergeServerVO.getDbHost();
            // Entries without a host get no host node, but they still appear in the server list
            // built below.
            if (host == null) {
                continue;
            }
            String dbName = mergeServerVO.getDbName();
            if (tmpMap.containsKey(host)) {
                Set<String> tmpSet = tmpMap.get(host);
                tmpSet.add(dbName);
                tmpMap.put(host, tmpSet);
            } else {
                Set<String> tmpSet = new HashSet<>();
                tmpSet.add(dbName);
                tmpMap.put(host, tmpSet);
            }
        }

        // Type 0 marks server nodes. A null child list becomes an empty list, so every server node
        // gets a list of children.
        List<UIVO> servers = serverAndInclude.stream().map(mergeServerVO -> UIVO.builder()
                .id(mergeServerVO.getId())
                .serverName(mergeServerVO.getServerName())
                .chineseName(mergeServerVO.getChineseName())
                .isChild(mergeServerVO.isChild())
                .taskId(mergeServerVO.getTaskId())
                .type(0)
                .childs(mergeServerVO.getChildServer() == null ? new ArrayList<>() : new ArrayList<>(mergeServerVO.getChildServer().stream().map(childServer -> UIVO.builder()
                        .id(childServer.getId())
                        .serverName(childServer.getServerName())
                        .chineseName(childServer.getChineseName())
                        .microDbName(RemergeServerHelper.getInstance().getRawMainDB(childServer.getServerName()))
                        .isChild(childServer.isChild())
                        .type(0)
                        .taskId(childServer.getTaskId())
                        .build()).collect(Collectors.toList()))).build()).collect(Collectors.toList());

        // Type 1 marks database nodes. The ids are random UUIDs, so they differ on every call and
        // only tie lines to nodes within this one result.
        List<UIVO> dbHostUIVOS = tmpMap.entrySet().stream().map(entry -> UIVO.builder()
                .id(UUID.randomUUID().toString())
                .dbHost(entry.getKey())
                .isChild(false)
                .type(1)
                .childs(new ArrayList<>(entry.getValue().stream().map(value -> UIVO.builder()
                        .id(UUID.randomUUID().toString())
                        .dbName(value)
                        .isChild(true)
                        .type(1)
                        .build()).collect(Collectors.toList())))
                .build()).collect(Collectors.toList());

        List<RemergeUILine> remergeUILines = new ArrayList<>();
        for (MergeServerVO mergeServerVO : serverAndInclude) {
            // A server with children gets no line of its own; each child is linked instead. For
            // example, a parent with two children yields up to two lines.
            if (mergeServerVO.getChildServer() == null || mergeServerVO.getChildServer().size() == 0) {
                mapId(dbHostUIVOS, remergeUILines, mergeServerVO);
            } else {
                for (MergeServerVO serverVO : mergeServerVO.getChildServer()) {
                    mapId(dbHostUIVOS, remergeUILines, serverVO);
                }
            }
        }
        return RemergeUiResult.builder().servers(servers).dbs(dbHostUIVOS).maps(remergeUILines).build();
    }

    /**
     * Adds at most one line, from the server's id to the id of the matching database node. It adds
     * none when the host or the name is not found, or when the name is null.
     */
    private static void mapId(List<UIVO> dbHostUIVOS, List<RemergeUILine> remergeUILines, MergeServerVO mergeServerVO) {
        List<UIVO> dbHostUIVOS1 = dbHostUIVOS.stream().filter(dbHostUIVO -> dbHostUIVO.getDbHost().equals(mergeServerVO.getDbHost())).collect(Collectors.toList());
        if (dbHostUIVOS1.size() == 0) {
            return;
        }
        // Only the first matching host node is used; because hosts were map keys, there is one
        // node per host.
        List<UIVO> dbUIVOS = dbHostUIVOS1.get(0).getChilds().stream().filter(dbUIVO -> mergeServerVO.getDbName() != null && mergeServerVO.getDbName().equals(dbUIVO.getDbName())).collect(Collectors.toList());
        if (dbUIVOS.size() == 0) {
            return;
        }
        String dbId = dbUIVOS.get(0).getId();
        remergeUILines.add(RemergeUILine.builder().id(mergeServerVO.getId()).nextId(dbId).build());
    }
}
