/*
 * Reads and writes the environment-tag settings kept in env-tag.properties. Loads go through
 * readConfigInternal, which fills defaults and the current server address for a missing file or
 * bad values. Saves first run normalize to trim, upper-case and validate the request. They then
 * copy the old file to a .bak sibling, write all six keys and return the before and after states.
 * A read-write lock per instance lets loads run together while a save excludes them.
 */
package weaver.monitor.rule.common.envtag;

import com.alibaba.fastjson.JSON;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.log.Logger;
import weaver.monitor.rule.common.cluster.AppClusterConfig;
import weaver.monitor.util.PropUtil;

/**
 * 环境标记配置读写服务
 */
public class EnvTagConfigService {

    private static final Logger LOGGER = Logger.getLogger(EnvTagConfigService.class);

    private static final String FILE_NAME = "env-tag.properties";

    private static final String KEY_ENABLED = "env.tag.enabled";
    private static final String KEY_DISPLAY_NAME = "env.tag.displayName";
    private static final String KEY_CODE = "env.tag.code";
    private static final String KEY_COLOR = "env.tag.color";
    private static final String KEY_HOST = "env.tag.host";
    private static final String KEY_TEMPLATE = "env.tag.template";

    private static final String DEFAULT_COLOR = "#1890FF";
    private static final int MAX_NAME_LENGTH = 20;

    /**
     * Checked after upper-casing, so "ab1" passes as "AB1" while "A" or "AB-1" fail.
     */
    private static final Pattern CODE_PATTERN = Pattern.compile("^[A-Z0-9]{2,10}$");
    /**
     * Needs exactly six hex digits after the #: "#1890ff" passes once upper-cased, "#FFF" does
     * not.
     */
    private static final Pattern COLOR_PATTERN = Pattern.compile("^#[0-9A-F]{6}$");

    /**
     * Serializes callers of this instance only; other instances writing the same file are not
     * excluded.
     */
    private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();

    public EnvTagConfig loadConfig() {
        lock.readLock().lock();
        try {
            EnvTagConfig config = readConfigInternal();
            if (StringUtils.isBlank(config.getHost())) {
                config.setHost(resolveCurrentServer());
            }
            return config;
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Throws EnvTagValidationException for bad input or a failed write; normalize runs before any
     * file access, so invalid input writes nothing.
     */
    public EnvTagSaveResult saveConfig(final EnvTagConfigPayload payload) {
        lock.writeLock().lock();
        try {
            // Read under the write lock, so it is the on-disk state this save replaces.
            EnvTagConfig before = readConfigInternal();
            EnvTagConfig normalized = normalize(payload, true);

            // Every key is written in this order, with blank values stored as empty strings.
            Map<String, String> map = new LinkedHashMap<>();
            map.put(KEY_ENABLED, Boolean.toString(normalized.isEnabled()));
            map.put(KEY_DISPLAY_NAME, StringUtils.defaultString(normalized.getDisplayName(), ""));
            map.put(KEY_CODE, StringUtils.defaultString(normalized.getCode(), ""));
            map.put(KEY_COLOR, StringUtils.defaultString(normalized.getColor(), DEFAULT_COLOR));
            map.put(KEY_HOST, StringUtils.defaultString(normalized.getHost(), ""));
            map.put(KEY_TEMPLATE, StringUtils.defaultString(normalized.getTemplate(), ""));

            // Directory creation and backup only log on failure, so the write still goes ahead
            // without a backup.
            File file = getConfigFile();
            ensureParentExists(file);
            createBackup(file);
            boolean success = PropUtil.putSafeProperties(file.getAbsolutePath(), map);
            if (!success) {
                throw new EnvTagValidationException("环境标签配置写入失败，请检查文件权限");
            }
            // Modification time after the write, or the current time if the file is absent.
            long lastModified = file.exists() ? file.lastModified() : System.currentTimeMillis();
            EnvTagConfig after = normalized.copy();
            after.setLastModified(lastModified);
            return new EnvTagSaveResult(before.copy(), after, lastModified);
        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * Holds the keys config, templates, lastModified and currentServer. config comes through
     * loadConfig under the read lock, while the server lookup runs outside it.
     */
    public Map<String, Object> queryAggregate() {
        EnvTagConfig config = loadConfig();
        Map<String, Object> aggregate = new LinkedHashMap<>();
        aggregate.put("config", config.toMap());
        aggregate.put("templates", EnvTagTemplateProvider.list());
        aggregate.put("lastModified", config.getLastModified());
        aggregate.put("currentServer", resolveCurrentServer());
        return aggregate;
    }

    public String resolveCurrentServer() {
        String ip = null;
        try {
            ip = AppClusterConfig.getInstance().getLOCAL_INTRANET_IP_USE();
        } catch (Exception e) {
            LOGGER.error("获取当前服务器地址失败", e);
        }
        if (StringUtils.isBlank(ip)) {
            return "127.0.0.1";
        }
        return ip;
    }

    /**
     * Each field is trimmed first, so whitespace-only values count as absent; the first broken
     * rule throws.
     */
    private EnvTagConfig normalize(final EnvTagConfigPayload payload, final boolean validate) {
        if (payload == null) {
            throw new EnvTagValidationException("请求参数为空");
        }
        // A null flag counts as false, and while disabled the name and code may be left blank.
        boolean enabled = Boolean.TRUE.equals(payload.getEnabled());
        String displayName = StringUtils.trim(payload.getDisplayName());
        String code = StringUtils.trim(payload.getCode());
        String color = StringUtils.trim(payload.getColor());
        String host = StringUtils.trim(payload.getHost());
        String template = StringUtils.trim(payload.getTemplate());

        // Applies whether or not the tag is enabled: a 21-character name is rejected.
        if (StringUtils.isNotBlank(displayName) && displayName.length() > MAX_NAME_LENGTH) {
            throw new EnvTagValidationException("环境昵称长度不能超过" + MAX_NAME_LENGTH + "个字符");
        }
        if (enabled && StringUtils.isBlank(displayName)) {
            throw new EnvTagValidationException("请填写环境昵称");
        }

        if (StringUtils.isNotBlank(code)) {
            code = code.toUpperCase(Locale.ENGLISH);
        }
        if (enabled && StringUtils.isBlank(code)) {
            throw new EnvTagValidationException("请填写环境标识码");
        }
        // " ab1 " has become "AB1" by this point and passes.
        if (StringUtils.isNotBlank(code) && !CODE_PATTERN.matcher(code).matches()) {
            throw new EnvTagValidationException("环境标识码仅支持2-10位大写字母或数字");
        }

        // A blank color becomes the default, but any other bad color is rejected here, whereas
        // reads replace it silently.
        if (StringUtils.isBlank(color)) {
            color = DEFAULT_COLOR;
        }
        color = color.toUpperCase(Locale.ENGLISH);
        if (!COLOR_PATTERN.matcher(color).matches()) {
            throw new EnvTagValidationException("标签颜色格式不正确，请使用#RRGGBB格式");
        }

        // A saved file therefore always carries a host.
        if (StringUtils.isBlank(host)) {
            host = resolveCurrentServer();
        }

        if (StringUtils.isNotBlank(template)) {
            template = template.toUpperCase(Locale.ENGLISH);
        }

        EnvTagConfig config = new EnvTagConfig();
        config.setEnabled(enabled);
        config.setDisplayName(displayName);
        config.setCode(code);
        config.setColor(color);
        config.setHost(host);
        config.setTemplate(template);
        return config;
    }

    private void ensureParentExists(final File file) {
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            boolean created = parent.mkdirs();
            if (!created) {
                LOGGER.warn("创建配置目录失败: {}", new Object[]{parent.getAbsolutePath()});
            }
        }
    }

    /**
     * Overwrites the previous .bak and keeps file attributes; on a first save no file exists, so
     * nothing is copied.
     */
    private void createBackup(final File file) {
        if (file.exists()) {
            Path source = file.toPath();
            Path backup = source.resolveSibling(file.getName() + ".bak");
            try {
                Files.copy(source, backup, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
            } catch (IOException e) {
                LOGGER.warn("备份环境标签配置文件失败: {}", new Object[]{e.getMessage()});
            }
        }
    }

    /**
     * Builds a config without rejecting anything: missing keys take defaults, enabled is true only
     * for "true" in any case, and the code is upper-cased but not checked against the pattern.
     */
    private EnvTagConfig readConfigInternal() {
        File file = getConfigFile();
        Properties properties = loadProperties(file);

        // With no file, the timestamp is the current time, so it changes on every load.
        long lastModified = file.exists() ? file.lastModified() : System.currentTimeMillis();
        EnvTagConfig config = new EnvTagConfig();
        config.setEnabled(Boolean.parseBoolean(properties.getProperty(KEY_ENABLED, "false")));
        String displayName = StringUtils.trim(properties.getProperty(KEY_DISPLAY_NAME, ""));
        config.setDisplayName(displayName);
        String code = StringUtils.trim(properties.getProperty(KEY_CODE, ""));
        if (StringUtils.isNotBlank(code)) {
            code = code.toUpperCase(Locale.ENGLISH);
        }
        config.setCode(code);
        String color = StringUtils.trim(properties.getProperty(KEY_COLOR, DEFAULT_COLOR));
        if (StringUtils.isBlank(color)) {
            color = DEFAULT_COLOR;
        } else {
            color = color.toUpperCase(Locale.ENGLISH);
        }
        // A stored color such as "#FFF" is replaced by the default rather than rejected.
        if (!COLOR_PATTERN.matcher(color).matches()) {
            color = DEFAULT_COLOR;
        }
        config.setColor(color);
        String host = StringUtils.trim(properties.getProperty(KEY_HOST, ""));
        if (StringUtils.isBlank(host)) {
            host = resolveCurrentServer();
        }
        config.setHost(host);
        String template = StringUtils.trim(properties.getProperty(KEY_TEMPLATE, ""));
        if (StringUtils.isNotBlank(template)) {
            template = template.toUpperCase(Locale.ENGLISH);
        }
        config.setTemplate(template);
        config.setLastModified(lastModified);
        return config;
    }

    /**
     * Reads as UTF-8; a read error is logged and whatever loaded before it is returned.
     */
    private Properties loadProperties(final File file) {
        if (!file.exists()) {
            return new Properties();
        }
        Properties properties = new Properties();
        try (FileInputStream inputStream = new FileInputStream(file)) {
            properties.load(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
        } catch (IOException e) {
            LOGGER.error("读取环境标签配置失败", e);
        }
        return properties;
    }

    private File getConfigFile() {
        return new File(RuntimeUtil.E_MONITOR_ROOT_PATH + File.separator + "app" + File.separator + "config", FILE_NAME);
    }

    /**
     * Builds a map with before and after keys and serializes it with fastjson; a null config goes
     * into the map as null.
     */
    public String diffToJson(final EnvTagConfig before, final EnvTagConfig after) {
        Map<String, Object> diff = new LinkedHashMap<>();
        diff.put("before", before == null ? null : before.toMap());
        diff.put("after", after == null ? null : after.toMap());
        return JSON.toJSONString(diff);
    }
}
