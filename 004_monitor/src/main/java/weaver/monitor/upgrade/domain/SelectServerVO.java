/*
 * Carries the state of one server as shown when choosing servers for an upgrade: its identity,
 * port, machine IP, version labels, availability flag and message, and a per-version status
 * breakdown with its column definitions. Instances are filled through setters or cloned with the
 * copy constructor, which shares every object reference rather than duplicating it. No field is
 * validated or derived here, so getters return exactly what was set.
 */
package weaver.monitor.upgrade.domain;

import com.alibaba.fastjson.JSONArray;

import java.util.List;

import weaver.monitor.outrefer.infrastructure.dataobject.SelectServerVerVO;

/**
 * @Description: server info  VO
 */
public class SelectServerVO {
        /**
         * Nested holder for the machine address. It stays null until setMachineInfo is called, so
         * a chained getMachineInfo().getIp() throws NullPointerException on an object that was
         * never given one.
         */
        private UpMachineInfoVO machineInfo;
        private String serverId;
        private String serverName;
        private String pgFileNames;
        private String showName;
        private String serverPort;
        /**
         * The int status fields (serverUpgraded, serverAvailable, versionStatus) read 0 when never
         * set; their codes are assigned by callers through the setters.
         */
        private int serverUpgraded;
        private String nowMaxUpLable;
        private String nowSysVer;
        private String upLables;
        private int serverAvailable;
        private String serverAvailableMsg;
        /**
         * The list is stored as passed, so later changes to the caller's list show up here as
         * well.
         */
        private List<SelectServerVerVO> versionStatusDetail;
        /**
         * Held as a raw fastjson JSONArray rather than a typed list, and stored and returned by
         * reference like the detail list.
         */
        private JSONArray versionStatusDetailColoums;
        private int versionStatus;
        private String skipVersionInfo;


        /**
         * Leaves every reference null and every int 0; callers fill the object through setters.
         */
        public SelectServerVO(){

        }

        /**
         * Copies field by field through the source's getters, so ssv must not be null. The copy is
         * shallow: machineInfo, versionStatusDetail and versionStatusDetailColoums point at the
         * same objects as in the source. Editing the IP or adding a detail entry on either
         * instance is therefore seen by both, while strings and ints stay independent because they
         * are immutable or copied by value.
         */
        public SelectServerVO(SelectServerVO ssv){
            this.machineInfo = ssv.getMachineInfo();
            this.serverId=ssv.getServerId();
            this.serverName=ssv.getServerName();
            this.pgFileNames=ssv.getPgFileNames();
            this.showName=ssv.getShowName();
            this.serverPort=ssv.getServerPort();
            this.serverUpgraded=ssv.getServerUpgraded();
            this.nowMaxUpLable=ssv.getNowMaxUpLable();
            this.nowSysVer=ssv.getNowSysVer();
            this.upLables=ssv.getUpLables();
            this.serverAvailable=ssv.getServerAvailable();
            this.serverAvailableMsg=ssv.getServerAvailableMsg();
            this.versionStatusDetail=ssv.getVersionStatusDetail();
            this.versionStatusDetailColoums=ssv.getVersionStatusDetailColoums();
            this.versionStatus=ssv.getVersionStatus();
            this.skipVersionInfo=ssv.getSkipVersionInfo();
        }

        /** IP地址 */
        public static class UpMachineInfoVO{
            /**
             * The only field of the nested holder; setIp accepts any string, including null,
             * without a format check.
             */
            private String ip;

            public String getIp() {
                return ip;
            }

            public void setIp(String ip) {
                this.ip = ip;
            }
        }

        public UpMachineInfoVO getMachineInfo() {
            return machineInfo;
        }

        public void setMachineInfo(UpMachineInfoVO machineInfo) {
            this.machineInfo = machineInfo;
        }

        public String getServerId() {
            return serverId;
        }

        public void setServerId(String serverId) {
            this.serverId = serverId;
        }

        public String getServerName() {
            return serverName;
        }

        public void setServerName(String serverName) {
            this.serverName = serverName;
        }

        public String getPgFileNames() {
            return pgFileNames;
        }

        public void setPgFileNames(String pgFileNames) {
            this.pgFileNames = pgFileNames;
        }

        public String getShowName() {
            return showName;
        }

        public void setShowName(String showName) {
            this.showName = showName;
        }

        public String getServerPort() {
            return serverPort;
        }

        public void setServerPort(String serverPort) {
            this.serverPort = serverPort;
        }

        public int getServerUpgraded() {
            return serverUpgraded;
        }

        public void setServerUpgraded(int serverUpgraded) {
            this.serverUpgraded = serverUpgraded;
        }

        public String getNowMaxUpLable() {
            return nowMaxUpLable;
        }

        public void setNowMaxUpLable(String nowMaxUpLable) {
            this.nowMaxUpLable = nowMaxUpLable;
        }

        public String getNowSysVer() {
            return nowSysVer;
        }

        public void setNowSysVer(String nowSysVer) {
            this.nowSysVer = nowSysVer;
        }

        public String getUpLables() {
            return upLables;
        }

        public void setUpLables(String upLables) {
            this.upLables = upLables;
        }

        public int getServerAvailable() {
            return serverAvailable;
        }

        public void setServerAvailable(int serverAvailable) {
            this.serverAvailable = serverAvailable;
        }

        public String getServerAvailableMsg() {
            return serverAvailableMsg;
        }

        public void setServerAvailableMsg(String serverAvailableMsg) {
            this.serverAvailableMsg = serverAvailableMsg;
        }

        /**
         * Returns the stored list itself, not a copy, so callers can modify it in place.
         */
        public List<SelectServerVerVO> getVersionStatusDetail() {
            return versionStatusDetail;
        }

        public void setVersionStatusDetail(List<SelectServerVerVO> versionStatusDetail) {
            this.versionStatusDetail = versionStatusDetail;
        }

        public JSONArray getVersionStatusDetailColoums() {
            return versionStatusDetailColoums;
        }

        public void setVersionStatusDetailColoums(JSONArray versionStatusDetailColoums) {
            this.versionStatusDetailColoums = versionStatusDetailColoums;
        }

        public int getVersionStatus() {
            return versionStatus;
        }

        public void setVersionStatus(int versionStatus) {
            this.versionStatus = versionStatus;
        }

        public String getSkipVersionInfo() {
            return skipVersionInfo;
        }

        public void setSkipVersionInfo(String skipVersionInfo) {
            this.skipVersionInfo = skipVersionInfo;
        }
   }
