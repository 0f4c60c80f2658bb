/*
 * Records one upgrade run for a server: status and page status codes, a log path, the error file
 * and line, an operation time, and an id. Instances come either from the no-argument constructor
 * plus setters or from the fluent Builder. Each Builder setter returns the same Builder, so calls
 * can be chained before build().
 */
package weaver.monitor.upgrade.domain;

public class Upgrade {
    private String id;
    private int status;
    private String serverId;
    private String logpath;
    private int pagestatus;
    private String errorfile;
    private int errorline;
    private String operateTime;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getServerId() {
        return serverId;
    }

    public void setServerId(String serverId) {
        this.serverId = serverId;
    }

    public String getLogpath() {
        return logpath;
    }

    public void setLogpath(String logpath) {
        this.logpath = logpath;
    }

    public int getPagestatus() {
        return pagestatus;
    }

    public void setPagestatus(int pagestatus) {
        this.pagestatus = pagestatus;
    }

    public String getErrorfile() {
        return errorfile;
    }

    public void setErrorfile(String errorfile) {
        this.errorfile = errorfile;
    }

    public int getErrorline() {
        return errorline;
    }

    public void setErrorline(int errorline) {
        this.errorline = errorline;
    }

    public String getOperateTime() {
        return operateTime;
    }

    public void setOperateTime(String operateTime) {
        this.operateTime = operateTime;
    }

    /**
     * Shares its name with the nested class; each call hands out a fresh Builder whose ints start
     * at 0 and whose strings start at null.
     */
    public static Builder Builder() {
        return new Builder();
    }

    /**
     * Mirrors every field of Upgrade except id.
     */
    public static class Builder {

        private int status;
        private String serverId;
        private String logpath;
        private int pagestatus;
        private String errorfile;
        private int errorline;
        private String operateTime;

        public Builder status(int status) {
            this.status = status;
            return this;
        }

        public Builder serverId(String serverId) {
            this.serverId = serverId;
            return this;
        }

        public Builder logpath(String logpath) {
            this.logpath = logpath;
            return this;
        }

        public Builder pagestatus(int pagestatus) {
            this.pagestatus = pagestatus;
            return this;
        }

        public Builder errorfile(String errorfile) {
            this.errorfile = errorfile;
            return this;
        }

        public Builder errorline(int errorline) {
            this.errorline = errorline;
            return this;
        }

        public Builder operateTime(String operateTime) {
            this.operateTime = operateTime;
            return this;
        }

        /**
         * Copies the seven builder values into a new Upgrade on every call, so one Builder can
         * produce several independent objects. id is never set here and stays null until setId is
         * called. Values never given to the builder arrive as 0 or null; for example,
         * Upgrade.Builder().status(1).build() has pagestatus 0 and logpath null.
         */
        public Upgrade build() {
            Upgrade o = new Upgrade();
            o.status = status;
            o.serverId = serverId;
            o.logpath = logpath;
            o.pagestatus = pagestatus;
            o.errorfile = errorfile;
            o.errorline = errorline;
            o.operateTime = operateTime;
            return o;
        }
    }
}
