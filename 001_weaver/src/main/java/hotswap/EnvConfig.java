package hotswap;

/**
 * A configuration reader shipped as a hot-swap class under the extra folder. ConfigAcquire loads
 * hotswap.&lt;name&gt; and calls getValue on implementations of this type only.
 */
public interface EnvConfig {

    /**
     * @param path   the configuration file the hot-swap properties point at
     * @param dataId the configuration id
     * @param key    the key to read
     * @return the value, or null when it is not there
     */
    String getValue(String path, String dataId, String key);
}
