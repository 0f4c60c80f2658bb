package weaver.monitor.rule.common.ui.manage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;

import weaver.monitor.rule.common.entity.IncludeServer;
import weaver.monitor.rule.common.ui.bean.MergeModule;
import weaver.monitor.util.SpringContextUtil;

/**
 * The merge rules of the installs (table merge_module): one row a service merged into a combined
 * service (service_name), with the modules, the memory and the databases (db_include, merged into
 * db_name) it brings; status is the merge state of the row.
 */
public class MergeModuleManager {

    private static final String COLUMNS = "id, task_id, module_name, module_include, service_name, service_include, service_old_desc,"
            + " service_new_desc, db_name, db_include, merge_memory, memory, status";

    private static final RowMapper<MergeModule> MAPPER = (rs, i) -> {
        MergeModule m = new MergeModule();
        m.setId(rs.getInt("id"));
        m.setTaskId(rs.getString("task_id"));
        m.setModuleName(rs.getString("module_name"));
        m.setModuleInclude(rs.getString("module_include"));
        m.setServiceName(rs.getString("service_name"));
        m.setServiceInclude(rs.getString("service_include"));
        m.setServiceOldDesc(rs.getString("service_old_desc"));
        m.setServiceNewDesc(rs.getString("service_new_desc"));
        m.setDbName(rs.getString("db_name"));
        m.setDbInclude(rs.getString("db_include"));
        m.setMergeMemory(rs.getObject("merge_memory", Integer.class));
        m.setMemory(rs.getObject("memory", Integer.class));
        m.setMergeStatus(rs.getObject("status", Integer.class));
        m.setServiceCount(StringUtils.isBlank(m.getServiceInclude()) ? 0L : (long) m.getServiceInclude().split(",").length);
        return m;
    };

    private static final MergeModuleManager INSTANCE = new MergeModuleManager();

    public static MergeModuleManager getInstance() {
        return INSTANCE;
    }

    private static JdbcTemplate jdbcTemplate() {
        return SpringContextUtil.getBean(JdbcTemplate.class);
    }

    private static List<MergeModule> list(String where, Object... args) {
        return jdbcTemplate().query("select " + COLUMNS + " from merge_module where deleted = 0 and " + where + " order by id", MAPPER, args);
    }

    private static MergeModule first(List<MergeModule> rows) {
        return rows.isEmpty() ? null : rows.get(0);
    }

    private static List<String> ids(String ids) {
        return Arrays.stream(StringUtils.defaultString(ids).split(",")).map(String::trim).filter(StringUtils::isNotEmpty).collect(Collectors.toList());
    }

    private static String in(List<?> values) {
        return String.join(",", values.stream().map(v -> "?").collect(Collectors.toList()));
    }

    // ---------------------------------------------------------------- saving

    /**
     * Saves the rows under their own task.
     */
    public boolean saveBatch(List<MergeModule> modules) {
        if (modules == null || modules.isEmpty()) {
            return true;
        }
        List<Object[]> args = new ArrayList<>();
        for (MergeModule m : modules) {
            args.add(new Object[]{m.getTaskId(), m.getModuleName(), m.getModuleInclude(), m.getServiceName(), m.getServiceInclude(),
                    m.getServiceOldDesc(), m.getServiceNewDesc(), m.getDbName(), m.getDbInclude(), m.getMergeMemory(), m.getMemory(),
                    m.getMergeStatus() == null ? 0 : m.getMergeStatus()});
        }
        jdbcTemplate().batchUpdate("insert into merge_module (task_id, module_name, module_include, service_name, service_include,"
                + " service_old_desc, service_new_desc, db_name, db_include, merge_memory, memory, status, deleted)"
                + " values (?,?,?,?,?,?,?,?,?,?,?,?,0)", args);
        return true;
    }

    /**
     * Saves the rows under the install task.
     */
    public boolean saveBatch(List<MergeModule> modules, String taskId) {
        if (modules != null) {
            modules.forEach(m -> m.setTaskId(taskId));
        }
        return saveBatch(modules);
    }

    public boolean updateStatus(Integer mergeStatus, String ids) {
        List<String> list = ids(ids);
        if (list.isEmpty()) {
            return false;
        }
        List<Object> args = new ArrayList<>();
        args.add(mergeStatus);
        args.addAll(list);
        return jdbcTemplate().update("update merge_module set status = ? where id in (" + in(list) + ")", args.toArray()) > 0;
    }

    /**
     * Points the rows of the task merged into database oldName at newName.
     */
    public boolean updateDB(String newName, String oldName, String taskId) {
        return jdbcTemplate().update("update merge_module set db_name = ? where db_name = ? and task_id = ? and deleted = 0", newName, oldName, taskId) > 0;
    }

    /**
     * Brings back the rows of a module of the task that a merge of modules took away.
     */
    public boolean recovery(String module, String taskId) {
        return jdbcTemplate().update("update merge_module set deleted = 0, status = 0 where module_include = ? and task_id = ? and deleted = 1",
                module, taskId) > 0;
    }

    // ---------------------------------------------------------------- deleting

    public boolean deleteById(String id) {
        return jdbcTemplate().update("update merge_module set deleted = 1 where id = ?", id) > 0;
    }

    public boolean deleteByIds(String ids) {
        List<String> list = ids(ids);
        return !list.isEmpty() && jdbcTemplate().update("update merge_module set deleted = 1 where id in (" + in(list) + ")", list.toArray()) > 0;
    }

    public boolean deleteByTid(String taskId) {
        return jdbcTemplate().update("update merge_module set deleted = 1 where task_id = ?", taskId) > 0;
    }

    /** Takes a service out of its combined service. */
    public boolean deleteByTidAndIncludeName(String taskId, String serviceInclude) {
        return jdbcTemplate().update("update merge_module set deleted = 1 where task_id = ? and service_include = ?", taskId, serviceInclude) > 0;
    }

    /** Same, by the name of the service taken out. */
    public boolean deleteByServicName(String taskId, String serviceInclude) {
        return deleteByTidAndIncludeName(taskId, serviceInclude);
    }

    /** Drops the combined service of that name. */
    public boolean deleteByName(String taskId, String serviceName) {
        return jdbcTemplate().update("update merge_module set deleted = 1 where task_id = ? and service_name = ?", taskId, serviceName) > 0;
    }

    // ---------------------------------------------------------------- queries

    public MergeModule queryById(Integer id) {
        return first(list("id = ?", id));
    }

    /**
     * The rows of those ids as one: their modules, services and databases joined, memory added up.
     */
    public MergeModule queryByIds(String ids) {
        List<String> list = ids(ids);
        if (list.isEmpty()) {
            return null;
        }
        List<MergeModule> rows = list("id in (" + in(list) + ")", list.toArray());
        if (rows.isEmpty()) {
            return null;
        }
        MergeModule merged = new MergeModule();
        merged.setTaskId(rows.get(0).getTaskId());
        merged.setServiceName(rows.get(0).getServiceName());
        merged.setDbName(rows.get(0).getDbName());
        merged.setModuleInclude(join(rows, MergeModule::getModuleInclude));
        merged.setServiceInclude(join(rows, MergeModule::getServiceInclude));
        merged.setDbInclude(join(rows, MergeModule::getDbInclude));
        merged.setMemory(rows.stream().map(MergeModule::getMemory).filter(Objects::nonNull).mapToInt(Integer::intValue).sum());
        merged.setServiceCount(rows.stream().map(MergeModule::getServiceCount).filter(Objects::nonNull).mapToLong(Long::longValue).sum());
        return merged;
    }

    private static String join(List<MergeModule> rows, java.util.function.Function<MergeModule, String> field) {
        Set<String> values = new LinkedHashSet<>();
        for (MergeModule row : rows) {
            values.addAll(ids(field.apply(row)));
        }
        return String.join(",", values);
    }

    public List<MergeModule> queryByTid(String taskId) {
        return list("task_id = ?", taskId);
    }

    /** The rows of the task confirmed for merging. */
    public List<MergeModule> queryConfirmModule(String taskId) {
        return list("task_id = ? and status = 1", taskId);
    }

    /** The other modules of the task that work only on the eteams database, by module name. */
    public List<MergeModule> queryEteamsModule(String taskId, Integer id, String keyword) {
        return list("task_id = ? and id <> ? and db_include = 'eteams' and module_name like ?", taskId, id, "%" + StringUtils.defaultString(keyword) + "%");
    }

    /** The other modules of the task that do not touch the eteams database, by module name. */
    public List<MergeModule> queryNoEteamsModule(String taskId, Integer id, String keyword) {
        return list("task_id = ? and id <> ? and (db_include is null or db_include not like '%eteams%') and module_name like ?",
                taskId, id, "%" + StringUtils.defaultString(keyword) + "%");
    }

    /** The name of the last combined module (组合模块N) of the task; null when none. */
    public String queryLastMerge(String taskId) {
        List<MergeModule> rows = jdbcTemplate().query("select " + COLUMNS + " from merge_module where deleted = 0 and task_id = ?"
                + " and module_name like ? order by id desc", MAPPER, taskId, "组合模块%");
        return rows.isEmpty() ? null : rows.get(0).getModuleName();
    }

    /** The row of the task for the service, as included service or as combined service. */
    public MergeModule queryMergeModule(String taskId, String serverName) {
        return first(list("task_id = ? and (service_include = ? or service_name = ?)", taskId, serverName, serverName));
    }

    /** The row of the task that merges that service. */
    public MergeModule queryBySname(String taskId, String serviceInclude) {
        return first(list("task_id = ? and service_include = ?", taskId, serviceInclude));
    }

    /** The rows of the combined service in the task. */
    public List<MergeModule> queryByServer(String taskId, String serviceName) {
        return list("task_id = ? and service_name = ?", taskId, serviceName);
    }

    /** The rows of the combined service. */
    public List<MergeModule> queryByServiceName(String serviceName) {
        return list("service_name = ?", serviceName);
    }

    public List<MergeModule> queryByServiceName(String taskId, String serviceName) {
        return queryByServer(taskId, serviceName);
    }

    public List<Map<String, Object>> queryByServiceInlude(String serviceInclude) {
        return jdbcTemplate().queryForList("select * from merge_module where deleted = 0 and service_include = ?", serviceInclude);
    }

    public List<Map<String, Object>> queryByServiceInludeAndTid(String serviceInclude, String taskId) {
        return jdbcTemplate().queryForList("select * from merge_module where deleted = 0 and service_include = ? and task_id = ?", serviceInclude, taskId);
    }

    public List<Map<String, Object>> queryByDbinclude(String dbInclude) {
        return jdbcTemplate().queryForList("select * from merge_module where deleted = 0 and db_include = ?", dbInclude);
    }

    /** The combined services of the task. */
    public List<String> queryAllMergeServiceByTid(String taskId) {
        return queryByTid(taskId).stream().map(MergeModule::getServiceName).filter(Objects::nonNull).distinct().collect(Collectors.toList());
    }

    /** The old databases of the task merged into the same database as oldDB. */
    public List<String> queryOldDB(String taskId, String oldDB) {
        String mergeDB = queryMergeDBByOldDB(taskId, oldDB);
        String target = StringUtils.isEmpty(mergeDB) ? oldDB : mergeDB;
        return list("task_id = ? and db_name = ?", taskId, target).stream().map(MergeModule::getDbInclude)
                .filter(StringUtils::isNotEmpty).distinct().collect(Collectors.toList());
    }

    /** The database the task merges oldDB into; null when it is not merged. */
    public String queryMergeDBByOldDB(String taskId, String oldDB) {
        MergeModule row = first(list("task_id = ? and db_include = ?", taskId, oldDB));
        return row == null ? null : row.getDbName();
    }

    /** Per combined service of the task, its old databases ("dbs", comma separated). */
    public List<Map<String, Object>> queryGroupByDBInclude(String taskId) {
        Map<String, Set<String>> byService = new LinkedHashMap<>();
        for (MergeModule row : queryByTid(taskId)) {
            Set<String> dbs = byService.computeIfAbsent(StringUtils.defaultString(row.getServiceName()), k -> new LinkedHashSet<>());
            if (StringUtils.isNotEmpty(row.getDbInclude())) {
                dbs.add(row.getDbInclude());
            }
        }
        List<Map<String, Object>> result = new ArrayList<>();
        byService.forEach((service, dbs) -> {
            Map<String, Object> map = new LinkedHashMap<>();
            map.put("service_name", service);
            map.put("dbs", String.join(",", dbs));
            result.add(map);
        });
        return result;
    }

    /** The services merged into the combined service. */
    public List<String> queryServiceIncludeByServerName(String serviceName) {
        return queryByServiceName(serviceName).stream().map(MergeModule::getServiceInclude).filter(StringUtils::isNotEmpty)
                .distinct().collect(Collectors.toList());
    }

    /** The services really merged into it: the combined service itself left out. */
    public List<String> queryRealServiceIncludeByServerName(String serviceName) {
        return queryServiceIncludeByServerName(serviceName).stream().filter(s -> !s.equals(serviceName)).collect(Collectors.toList());
    }

    public List<IncludeServer> queryRealServiceIncludeInfoByServerName(String serviceName) {
        return queryRealServiceIncludeByServerName(serviceName).stream().map(s -> IncludeServer.builder().serverName(s).build())
                .collect(Collectors.toList());
    }

    /** The install path of the service, or of the combined service it is merged into. */
    public String getMergePathBySname(String serviceName) {
        List<Map<String, Object>> rows = jdbcTemplate().queryForList("select install_path from server_machine where deleted = '0' and server_name = ?"
                + " union select sm.install_path from server_machine sm, merge_module mm where sm.server_name = mm.service_name"
                + " and sm.deleted = '0' and mm.deleted = 0 and mm.service_include = ?", serviceName, serviceName);
        return rows.isEmpty() ? null : Objects.toString(rows.get(0).get("install_path"), null);
    }
}
