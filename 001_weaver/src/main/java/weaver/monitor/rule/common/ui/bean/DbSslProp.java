/*
 * Carries a database connection's SSL settings as strings: the mode, the keystore type, the
 * keystore path and the keystore password. Each field is null until set.
 */
package weaver.monitor.rule.common.ui.bean;

public class DbSslProp {


    private String sslMode;

    private String keyStoreType;

    private String KeyStorPath;

    private String keyStorePassword;

    public String getSslMode() { return sslMode; }

    public void setSslMode(String sslMode) { this.sslMode = sslMode; }

    public String getKeyStoreType() { return keyStoreType; }

    public void setKeyStoreType(String keyStoreType) { this.keyStoreType = keyStoreType; }

    /**
     * The accessor pair getKeyStorPath and setKeyStorPath reads and writes the field KeyStorPath.
     */
    public String getKeyStorPath() { return KeyStorPath; }

    public void setKeyStorPath(String keyStorPath) { this.KeyStorPath = keyStorPath; }

    public String getKeyStorePassword() { return keyStorePassword; }

    public void setKeyStorePassword(String keyStorePassword) { this.keyStorePassword = keyStorePassword; }
}
