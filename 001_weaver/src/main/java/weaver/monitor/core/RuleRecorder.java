package weaver.monitor.core;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.quartz.CronScheduleBuilder;
import org.quartz.DisallowConcurrentExecution;
import org.quartz.Job;
import org.quartz.JobBuilder;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.SimpleScheduleBuilder;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.quartz.impl.StdSchedulerFactory;

import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.log.Logger;
import weaver.monitor.rule.ExamineResult;
import weaver.monitor.rule.RepairResult;
import weaver.monitor.rule.template.CronScheduledExecutableTemplate;
import weaver.monitor.rule.template.ExamineExecutableTemplate;
import weaver.monitor.rule.template.ExecutableTemplate;
import weaver.monitor.rule.template.SimpleScheduleExecutableTemplate;
import weaver.monitor.util.PropUtil;

/**
 * The rule host of the platform server. start() loads every rule cluster found under
 * app/scanned/rules/&lt;clusterId&gt;_&lt;version&gt;/, each described by its rule.properties:
 * <pre>
 * id=rule-base
 * version=3.0.2-SNAPSHOT
 * status=1                      (0: the cluster is not loaded)
 * dependency.id=rule-base       (optional: the cluster whose class loader is this one's parent)
 * &lt;rule class&gt;.ruleId=...        (one block per rule, keyed by its class name)
 * &lt;rule class&gt;.ruleName=...      (optional, defaults to the ruleId)
 * &lt;rule class&gt;.ruleStatus=0      (optional: the rule is not loaded)
 * &lt;rule class&gt;.cronExpression=0 0 2 * * ?   (Quartz cron), or
 * &lt;rule class&gt;.interval=60 and .delay=30     (seconds; without an interval the rule runs once)
 * &lt;rule class&gt;.concurrentExecution=true     (default false: a run waits for the previous one)
 * &lt;rule class&gt;.priority=10       (the UI or bus rule of highest priority serves requests)
 * </pre>
 * Scheduled rules run on a Quartz scheduler, examine rules on demand. Where several versions of a
 * cluster are present, the one rule-reload.properties (in the ext-config folder, lines
 * &lt;clusterId&gt;=&lt;version&gt;) names is loaded, else the highest. When that file changes, the
 * clusters it names are loaded again from their folders and replace the running ones.
 * At start, the cluster folders an update package brought to app/update/rules/ are first moved
 * into app/scanned/rules/, each in place of a folder of its name.
 */
public class RuleRecorder {
    private static final Logger logger = Logger.getLogger(RuleRecorder.class);

    static final String RULE_PROPERTIES = "rule.properties";
    static final String LIB_DIR = "lib";
    static final String RULE_RELOAD_CONFIG_FILE = "rule-reload.properties";
    static final String PROP_CLUSTER_ID = "id";
    static final String PROP_CLUSTER_VERSION = "version";
    static final String PROP_CLUSTER_STATUS = "status";
    static final String PROP_DEPENDENCY_ID = "dependency.id";
    static final String PROP_RULE_ID = "ruleId";
    static final String PROP_RULE_NAME = "ruleName";
    static final String PROP_RULE_STATUS = "ruleStatus";
    static final String PROP_RULE_PRIORITY = "priority";
    static final String PROP_RULE_CRON_EXPRESSION = "cronExpression";
    static final String PROP_RULE_INTERVAL = "interval";
    static final String PROP_RULE_DELAY = "delay";
    static final String PROP_CONCURRENT_EXECUTION = "concurrentExecution";
    static final String JOB_RULE_INSTANCE = "ruleInstance";
    static final String JOB_RULE_NAME = "ruleName";
    private static final String DISABLED = "0";
    private static final int THREAD_COUNT = 20;
    private static final long RELOAD_CHECK_MILLIS = 10000L;

    private final Map<String, RuleClusterInfo> clusters = new LinkedHashMap<>();
    private Scheduler scheduler;
    private long reloadStamp;

    private RuleRecorder() {
    }

    private static class RuleRecorderHolder {
        private static final RuleRecorder INSTANCE = new RuleRecorder();
    }

    public static RuleRecorder getInstance() {
        return RuleRecorderHolder.INSTANCE;
    }

    private static String getRulesPath() {
        return RuntimeUtil.getWebAppRootPath() + File.separator + "scanned" + File.separator + "rules";
    }

    private static String getUpdateRulesPath() {
        return RuntimeUtil.getWebAppRootPath() + File.separator + "update" + File.separator + "rules";
    }

    private static File getReloadFile() {
        return new File(RuntimeUtil.getExtConfigFilePath(), RULE_RELOAD_CONFIG_FILE);
    }

    /**
     * Called once by the server's start, after the Spring context is up (rules look up beans when
     * they are made): loads every cluster, schedules its rules and starts watching
     * rule-reload.properties.
     */
    public synchronized void start() throws SchedulerException {
        if (scheduler != null) {
            return;
        }
        Properties quartz = new Properties();
        quartz.setProperty("org.quartz.scheduler.instanceName", "RuleRecorder");
        quartz.setProperty("org.quartz.scheduler.skipUpdateCheck", "true");
        quartz.setProperty("org.quartz.threadPool.class", "org.quartz.simpl.SimpleThreadPool");
        quartz.setProperty("org.quartz.threadPool.threadCount", String.valueOf(THREAD_COUNT));
        quartz.setProperty("org.quartz.jobStore.class", "org.quartz.simpl.RAMJobStore");
        scheduler = new StdSchedulerFactory(quartz).getScheduler();

        File reloadFile = getReloadFile();
        Properties wanted = PropUtil.getProperties(reloadFile);
        reloadStamp = reloadFile.isFile() ? reloadFile.lastModified() : 0L;
        Map<String, File> chosen = new LinkedHashMap<>();
        Map<String, String> versions = new HashMap<>();
        File[] updates = new File(getUpdateRulesPath()).listFiles(File::isDirectory);
        for (File update : updates == null ? new File[0] : updates) {
            File target = new File(getRulesPath(), update.getName());
            try {
                FileUtils.deleteDirectory(target);
                FileUtils.moveDirectory(update, target);
                logger.info("rule cluster {} taken from {}", update.getName(), update.getParent());
            } catch (IOException e) {
                logger.error("rule cluster {} not taken from {}", update.getName(), update.getParent(), e);
            }
        }
        File[] dirs = new File(getRulesPath()).listFiles(dir -> new File(dir, RULE_PROPERTIES).isFile());
        for (File dir : dirs == null ? new File[0] : dirs) {
            Properties props = readClusterProperties(dir);
            String id = props.getProperty(PROP_CLUSTER_ID);
            if (id == null) {
                logger.error("rule cluster {} has no id", dir.getAbsolutePath());
                continue;
            }
            String pinned = StringUtils.trimToNull(wanted.getProperty(id));
            String version = props.getProperty(PROP_CLUSTER_VERSION, "");
            if (!chosen.containsKey(id) || (pinned != null ? pinned.equals(version) : compareVersion(version, versions.get(id)) > 0)) {
                chosen.put(id, dir);
                versions.put(id, version);
            }
        }
        Set<String> visited = new HashSet<>();
        for (String id : chosen.keySet()) {
            loadWithDependency(id, chosen, visited);
        }
        scheduler.scheduleJob(JobBuilder.newJob(ReloadJob.class).withIdentity("reload", "RuleRecorder").build(),
                TriggerBuilder.newTrigger().withIdentity("reload", "RuleRecorder")
                        .startAt(new Date(System.currentTimeMillis() + RELOAD_CHECK_MILLIS))
                        .withSchedule(SimpleScheduleBuilder.simpleSchedule().withIntervalInMilliseconds(RELOAD_CHECK_MILLIS).repeatForever())
                        .build());
        scheduler.start();
        logger.info("rule clusters loaded: {}", clusters.keySet());
    }

    /** Loads a cluster after the cluster it depends on, so that its loader has that parent. */
    private void loadWithDependency(String id, Map<String, File> chosen, Set<String> visited) {
        if (!chosen.containsKey(id) || !visited.add(id)) {
            return;
        }
        Properties props = readClusterProperties(chosen.get(id));
        if (props.containsKey(PROP_DEPENDENCY_ID)) {
            loadWithDependency(props.getProperty(PROP_DEPENDENCY_ID), chosen, visited);
        }
        RuleClusterInfo info = load(chosen.get(id), props);
        if (info != null) {
            clusters.put(id, info);
            schedule(info);
        }
    }

    /** Called by the server's stop: stops the scheduler and releases the clusters' jars. */
    public synchronized void stop() {
        if (scheduler == null) {
            return;
        }
        try {
            scheduler.shutdown(false);
        } catch (SchedulerException e) {
            logger.error("rule scheduler shutdown failed", e);
        }
        scheduler = null;
        for (RuleClusterInfo info : clusters.values()) {
            closeLoader(info);
        }
        clusters.clear();
    }

    /** The loaded cluster of that id, or null. */
    public synchronized RuleClusterInfo getLatestRule(String clusterId) {
        return clusters.get(clusterId);
    }

    public synchronized List<RuleClusterInfo> getAllRuleClusterInfo() {
        return new ArrayList<>(clusters.values());
    }

    /** Among the loaded rules of that type, the one of highest priority, or null. */
    public synchronized <T> T getHighPriorityRule(Class<T> type) {
        RuleClusterInfo.Rule best = null;
        for (RuleClusterInfo info : clusters.values()) {
            for (RuleClusterInfo.Rule rule : info.getRules()) {
                if (type.isInstance(rule.getInstance()) && (best == null || rule.getPriority() > best.getPriority())) {
                    best = rule;
                }
            }
        }
        return best == null ? null : type.cast(best.getInstance());
    }

    /** Runs the examine rule of that id; a result without description gets the rule's. */
    public ExamineResult processExamine(String id, Map<String, Object> data) {
        ExamineExecutableTemplate rule = getExamineRule(id);
        ExamineResult result = rule.examine(data == null ? new HashMap<>() : data);
        if (result != null && result.getDescription() == null) {
            result.setDescription(rule.getDesc());
        }
        return result;
    }

    public RepairResult processRepair(String id, Map<String, Object> data) {
        return getExamineRule(id).repair(data == null ? new HashMap<>() : data);
    }

    public RepairResult processRollback(String id, Map<String, Object> data) {
        return getExamineRule(id).rollback(data == null ? new HashMap<>() : data);
    }

    private synchronized ExamineExecutableTemplate getExamineRule(String id) {
        for (RuleClusterInfo info : clusters.values()) {
            for (RuleClusterInfo.Rule rule : info.getRules()) {
                if (rule.getRuleId().equals(id) && rule.getInstance() instanceof ExamineExecutableTemplate) {
                    return (ExamineExecutableTemplate) rule.getInstance();
                }
            }
        }
        throw new IllegalArgumentException("no examine rule " + id);
    }

    /**
     * When rule-reload.properties changed since it was last read, loads each cluster it names from
     * app/scanned/rules/&lt;clusterId&gt;_&lt;version&gt;/ and puts it in place of the running one.
     */
    synchronized void checkReload() {
        File reloadFile = getReloadFile();
        if (scheduler == null || !reloadFile.isFile() || reloadFile.lastModified() == reloadStamp) {
            return;
        }
        reloadStamp = reloadFile.lastModified();
        Properties wanted = PropUtil.getOrderedProperties(reloadFile);
        for (String id : wanted.stringPropertyNames()) {
            File dir = new File(getRulesPath(), id + "_" + wanted.getProperty(id).trim());
            Properties props = readClusterProperties(dir);
            if (!id.equals(props.getProperty(PROP_CLUSTER_ID))) {
                logger.error("rule cluster {} not reloaded: {} holds no rule.properties of that id", id, dir.getAbsolutePath());
                continue;
            }
            RuleClusterInfo loaded = load(dir, props);
            RuleClusterInfo old = clusters.remove(id);
            if (old != null) {
                for (RuleClusterInfo.Rule rule : old.getRules()) {
                    try {
                        scheduler.deleteJob(new JobKey(rule.getRuleId(), id));
                    } catch (SchedulerException e) {
                        logger.error("rule {} of cluster {} not unscheduled", rule.getRuleId(), id, e);
                    }
                }
                closeLoader(old);
            }
            if (loaded != null) {
                clusters.put(id, loaded);
                schedule(loaded);
            }
            logger.info("rule cluster {} reloaded from {}", id, dir.getAbsolutePath());
        }
    }

    private static Properties readClusterProperties(File dir) {
        Properties props = PropUtil.getOrderedProperties(new File(dir, RULE_PROPERTIES));
        for (String key : props.stringPropertyNames()) {
            props.setProperty(key, props.getProperty(key).trim());
        }
        return props;
    }

    /** Builds the cluster's class loader and makes its rules; null for a disabled cluster. */
    private RuleClusterInfo load(File dir, Properties props) {
        String id = props.getProperty(PROP_CLUSTER_ID);
        if (DISABLED.equals(props.getProperty(PROP_CLUSTER_STATUS))) {
            logger.info("rule cluster {} is disabled", id);
            return null;
        }
        RuleClusterInfo parent = props.containsKey(PROP_DEPENDENCY_ID) ? clusters.get(props.getProperty(PROP_DEPENDENCY_ID)) : null;
        List<URL> jars = new ArrayList<>();
        for (File folder : new File[]{dir, new File(dir, LIB_DIR)}) {
            File[] files = folder.listFiles(file -> file.isFile() && file.getName().endsWith(".jar"));
            for (File jar : files == null ? new File[0] : files) {
                try {
                    jars.add(jar.toURI().toURL());
                } catch (Exception e) {
                    logger.error("jar {} of rule cluster {} not usable", jar.getAbsolutePath(), id, e);
                }
            }
        }
        RuleClusterInfo info = new RuleClusterInfo();
        info.setId(id);
        info.setVersion(props.getProperty(PROP_CLUSTER_VERSION));
        info.setStatus(props.getProperty(PROP_CLUSTER_STATUS));
        info.setRulePath(dir.getAbsolutePath());
        info.setLoadTime(new Date());
        info.setRuleClassloader(new RuleClassLoader(jars.toArray(new URL[0]),
                parent != null ? parent.getRuleClassloader() : RuleRecorder.class.getClassLoader()));

        String suffix = "." + PROP_RULE_ID;
        Thread thread = Thread.currentThread();
        ClassLoader contextLoader = thread.getContextClassLoader();
        thread.setContextClassLoader(info.getRuleClassloader());
        try {
            for (String key : props.stringPropertyNames()) {
                if (!key.endsWith(suffix)) {
                    continue;
                }
                String className = key.substring(0, key.length() - suffix.length());
                Properties settings = new Properties();
                for (String name : props.stringPropertyNames()) {
                    if (name.startsWith(className + ".")) {
                        settings.setProperty(name.substring(className.length() + 1), props.getProperty(name));
                    }
                }
                if (DISABLED.equals(settings.getProperty(PROP_RULE_STATUS))) {
                    continue;
                }
                try {
                    ExecutableTemplate rule = (ExecutableTemplate) Class.forName(className, true, info.getRuleClassloader())
                            .getDeclaredConstructor().newInstance();
                    rule.setClusterId(id);
                    rule.setVersion(info.getVersion());
                    info.getRules().add(new RuleClusterInfo.Rule(settings.getProperty(PROP_RULE_ID), className, settings, rule));
                } catch (Throwable e) {
                    logger.error("rule {} of cluster {} not loaded", className, id, e);
                }
            }
        } finally {
            thread.setContextClassLoader(contextLoader);
        }
        return info;
    }

    /** Puts each scheduled rule of the cluster on the scheduler: job group = cluster id, job name = rule id. */
    private void schedule(RuleClusterInfo info) {
        for (RuleClusterInfo.Rule rule : info.getRules()) {
            if (!(rule.getInstance() instanceof SimpleScheduleExecutableTemplate || rule.getInstance() instanceof CronScheduledExecutableTemplate)) {
                continue;
            }
            Properties settings = rule.getSettings();
            JobDataMap data = new JobDataMap();
            data.put(JOB_RULE_INSTANCE, rule.getInstance());
            data.put(JOB_RULE_NAME, rule.getRuleName());
            boolean concurrent = Boolean.parseBoolean(settings.getProperty(PROP_CONCURRENT_EXECUTION));
            TriggerBuilder<Trigger> builder = TriggerBuilder.newTrigger().withIdentity(rule.getRuleId(), info.getId())
                    .startAt(new Date(System.currentTimeMillis() + NumberUtils.toLong(settings.getProperty(PROP_RULE_DELAY), 0L) * 1000L));
            try {
                String cron = settings.getProperty(PROP_RULE_CRON_EXPRESSION);
                long interval = NumberUtils.toLong(settings.getProperty(PROP_RULE_INTERVAL), 0L);
                Trigger trigger;
                if (StringUtils.isNotBlank(cron)) {
                    trigger = builder.withSchedule(CronScheduleBuilder.cronSchedule(cron).withMisfireHandlingInstructionDoNothing()).build();
                } else if (interval > 0) {
                    trigger = builder.withSchedule(SimpleScheduleBuilder.simpleSchedule().withIntervalInMilliseconds(interval * 1000L)
                            .repeatForever().withMisfireHandlingInstructionNextWithRemainingCount()).build();
                } else {
                    trigger = builder.build();
                }
                scheduler.scheduleJob(JobBuilder.newJob(concurrent ? RuleJob.class : SerialRuleJob.class)
                        .withIdentity(rule.getRuleId(), info.getId()).usingJobData(data).build(), trigger);
            } catch (Exception e) {
                logger.error("rule {} of cluster {} not scheduled", rule.getRuleId(), info.getId(), e);
            }
        }
    }

    private static void closeLoader(RuleClusterInfo info) {
        try {
            info.getRuleClassloader().close();
        } catch (Exception e) {
            logger.error("class loader of rule cluster {} not closed", info.getId(), e);
        }
    }

    /** Compares versions number by number: 3.0.10 is above 3.0.9. */
    static int compareVersion(String a, String b) {
        String[] x = a.split("\\D+");
        String[] y = b.split("\\D+");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int diff = Long.compare(i < x.length ? NumberUtils.toLong(x[i]) : 0L, i < y.length ? NumberUtils.toLong(y[i]) : 0L);
            if (diff != 0) {
                return diff;
            }
        }
        return 0;
    }

    /** Runs a scheduled rule's process() with the rule's class loader as context loader. */
    public static class RuleJob implements Job {
        @Override
        public void execute(JobExecutionContext context) {
            JobDataMap data = context.getMergedJobDataMap();
            Object rule = data.get(JOB_RULE_INSTANCE);
            Thread thread = Thread.currentThread();
            ClassLoader contextLoader = thread.getContextClassLoader();
            thread.setContextClassLoader(rule.getClass().getClassLoader());
            try {
                if (rule instanceof CronScheduledExecutableTemplate) {
                    ((CronScheduledExecutableTemplate) rule).process();
                } else {
                    ((SimpleScheduleExecutableTemplate) rule).process();
                }
            } catch (Throwable e) {
                logger.error("rule {} failed", data.getString(JOB_RULE_NAME), e);
            } finally {
                thread.setContextClassLoader(contextLoader);
            }
        }
    }

    /** A rule whose concurrentExecution is not true: a run starts only after the previous one ended. */
    @DisallowConcurrentExecution
    public static class SerialRuleJob extends RuleJob {
    }

    @DisallowConcurrentExecution
    public static class ReloadJob implements Job {
        @Override
        public void execute(JobExecutionContext context) {
            getInstance().checkReload();
        }
    }
}
