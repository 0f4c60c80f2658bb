package weaver.monitor.robot.core.servlet;

/**
 * A one-time upload key handed out by /robot/preUpload, with the time it was made.
 */
public class SecurityMiYao {

    private String key;

    private long time;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }
}
