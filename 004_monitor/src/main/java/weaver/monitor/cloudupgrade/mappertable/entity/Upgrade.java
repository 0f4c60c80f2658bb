/*
 * Holds one upgrade status entry: a status, a server id, a log path, a page status, an error file
 * and line, and an operate time. It can be filled through the setters or through a chained Builder
 * reached by the static Builder() method. The three int fields can never be null and read 0 until
 * they are set, so 0 and "not given" look the same to a reader.
 */
package weaver.monitor.cloudupgrade.mappertable.entity;

public class Upgrade {


    /**
     * An int, so an unset status reads 0 rather than null.
     */
    private int status;
    private String serverId;
    private String logpath;
    private int pagestatus;
    private String errorfile;
    /**
     * As with status and pagestatus, an unset value here is 0.
     */
    private int errorline;
    private String operateTime;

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
     * Same-named static factory: Upgrade.Builder() returns a new Builder, because Java keeps
     * method names and type names apart.
     */
    public static Builder Builder(){
        return new Builder();
    }

    /**
     * Each builder method stores its argument and returns the same builder, so calls chain and the
     * last call for a field wins.
     */
    public static class Builder{
        private int status;
        private String serverId;
        private String logpath;
        private int pagestatus;
        private String errorfile;
        private int errorline;
        private String operateTime;

        public Builder status(int status){
            this.status = status;
            return this;
        }

        public Builder serverId(String serverId){
            this.serverId = serverId;
            return this;
        }

        public Builder logpath(String logpath){
            this.logpath = logpath;
            return this;
        }

        public Builder pagestatus(int pagestatus){
            this.pagestatus = pagestatus;
            return this;
        }

        public Builder errorfile(String errorfile){
            this.errorfile = errorfile;
            return this;
        }

        public Builder errorline(int errorline){
            this.errorline = errorline;
            return this;
        }

        public Builder operateTime(String operateTime){
            this.operateTime = operateTime;
            return this;
        }

        /**
         * Copies all seven values into a new Upgrade without any checks. For example,
         * Upgrade.Builder().status(1).serverId("s").build() gives status 1, serverId "s",
         * pagestatus 0, errorline 0, and null logpath, errorfile and operateTime.
         */
        public Upgrade build(){
            Upgrade o = new Upgrade();
            // The builder is nested in Upgrade, so it may write the private fields directly and
            // skip the setters.
            o.status = this.status;
            o.serverId = this.serverId;
            o.logpath = this.logpath;
            o.pagestatus = this.pagestatus;
            o.errorfile = this.errorfile;
            o.errorline = this.errorline;
            o.operateTime = this.operateTime;
            return o;
        }
    }
}
