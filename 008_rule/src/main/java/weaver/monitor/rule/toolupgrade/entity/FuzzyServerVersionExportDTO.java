/*
 * Holds one exported server-version row for EasyExcel, with name, version, update time, a flag and
 * a list of sub-rows. It offers a no-argument constructor, an all-fields constructor, a fluent
 * builder, setters, value-based equals and hashCode over all five fields, and toString. The
 * builder gathers values and passes them to the all-fields constructor in build.
 */
package weaver.monitor.rule.toolupgrade.entity;

import com.alibaba.excel.annotation.ExcelIgnoreUnannotated;
import com.alibaba.excel.annotation.write.style.ContentRowHeight;
import com.alibaba.excel.annotation.write.style.HeadRowHeight;

import java.io.Serializable;
import java.util.List;

import weaver.monitor.rule.common.ui.bean.SubServerVersionExportDTO;

/**
 * The class-level annotations set a header row height of 30 and a content row height of 20, and
 * ExcelIgnoreUnannotated has EasyExcel write only fields that carry a column annotation.
 */
@HeadRowHeight(30)
@ContentRowHeight(20)
@ExcelIgnoreUnannotated
public class FuzzyServerVersionExportDTO implements Serializable {

    private String assemblageFlag;
    private String serverName;
    private String updateTime;
    private String version;
    /**
     * Nested sub-rows, stored as the list reference handed in by a setter, the constructor or the
     * builder.
     */
    private List<SubServerVersionExportDTO> assemblageData;

    /**
     * Each call returns a new, empty builder, so builds from separate calls never share state.
     */
    public static FuzzyServerVersionExportDTOBuilder builder() {
        return new FuzzyServerVersionExportDTOBuilder();
    }

    public FuzzyServerVersionExportDTO() {
    }

    public FuzzyServerVersionExportDTO(String assemblageFlag, String serverName, String updateTime, String version, List<SubServerVersionExportDTO> assemblageData) {
        this.assemblageFlag = assemblageFlag;
        this.serverName = serverName;
        this.updateTime = updateTime;
        this.version = version;
        this.assemblageData = assemblageData;
    }

    public String getAssemblageFlag() {
        return assemblageFlag;
    }

    public String getServerName() {
        return serverName;
    }

    public String getUpdateTime() {
        return updateTime;
    }

    public String getVersion() {
        return version;
    }

    public List<SubServerVersionExportDTO> getAssemblageData() {
        return assemblageData;
    }

    public void setAssemblageFlag(String assemblageFlag) {
        this.assemblageFlag = assemblageFlag;
    }

    public void setServerName(String serverName) {
        this.serverName = serverName;
    }

    public void setUpdateTime(String updateTime) {
        this.updateTime = updateTime;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setAssemblageData(List<SubServerVersionExportDTO> assemblageData) {
        this.assemblageData = assemblageData;
    }

    /**
     * All five fields are compared with null-safe equals, and canEqual is called on the other
     * object so that a subclass overriding canEqual can refuse equality in both directions.
     */
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof FuzzyServerVersionExportDTO)) return false;
        final FuzzyServerVersionExportDTO other = (FuzzyServerVersionExportDTO) o;
        if (!other.canEqual((Object) this)) return false;
        final Object this$assemblageFlag = this.getAssemblageFlag();
        final Object other$assemblageFlag = other.getAssemblageFlag();
        if (this$assemblageFlag == null ? other$assemblageFlag != null : !this$assemblageFlag.equals(other$assemblageFlag))
            return false;
        final Object this$serverName = this.getServerName();
        final Object other$serverName = other.getServerName();
        if (this$serverName == null ? other$serverName != null : !this$serverName.equals(other$serverName))
            return false;
        final Object this$updateTime = this.getUpdateTime();
        final Object other$updateTime = other.getUpdateTime();
        if (this$updateTime == null ? other$updateTime != null : !this$updateTime.equals(other$updateTime))
            return false;
        final Object this$version = this.getVersion();
        final Object other$version = other.getVersion();
        if (this$version == null ? other$version != null : !this$version.equals(other$version)) return false;
        final Object this$assemblageData = this.getAssemblageData();
        final Object other$assemblageData = other.getAssemblageData();
        // List equality is order-sensitive and relies on SubServerVersionExportDTO's own equals
        // for the elements.
        if (this$assemblageData == null ? other$assemblageData != null : !this$assemblageData.equals(other$assemblageData))
            return false;
        return true;
    }

    protected boolean canEqual(final Object other) {
        return other instanceof FuzzyServerVersionExportDTO;
    }

    /**
     * Each field folds in as result * 59 plus its hash, or 43 when null. With all fields null this
     * gives 102, 6061, 357642, 21100921 and finally 1244954382. Larger values wrap silently in int
     * arithmetic.
     */
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        final Object $assemblageFlag = this.getAssemblageFlag();
        result = result * PRIME + ($assemblageFlag == null ? 43 : $assemblageFlag.hashCode());
        final Object $serverName = this.getServerName();
        result = result * PRIME + ($serverName == null ? 43 : $serverName.hashCode());
        final Object $updateTime = this.getUpdateTime();
        result = result * PRIME + ($updateTime == null ? 43 : $updateTime.hashCode());
        final Object $version = this.getVersion();
        result = result * PRIME + ($version == null ? 43 : $version.hashCode());
        final Object $assemblageData = this.getAssemblageData();
        result = result * PRIME + ($assemblageData == null ? 43 : $assemblageData.hashCode());
        return result;
    }

    /**
     * The output includes the list's own toString, so it grows with the number of sub-rows.
     */
    public String toString() {
        return "FuzzyServerVersionExportDTO(assemblageFlag=" + this.getAssemblageFlag() + ", serverName=" + this.getServerName() + ", updateTime=" + this.getUpdateTime() + ", version=" + this.getVersion() + ", assemblageData=" + this.getAssemblageData() + ")";
    }

    /**
     * Fluent builder whose setters each return the same builder for chaining. It can be reused,
     * and build reflects whatever values are set at that moment.
     */
    public static class FuzzyServerVersionExportDTOBuilder {
        private String assemblageFlag;
        private String serverName;
        private String updateTime;
        private String version;
        private List<SubServerVersionExportDTO> assemblageData;

        /**
         * Package-private, so code outside this package obtains a builder through
         * FuzzyServerVersionExportDTO.builder().
         */
        FuzzyServerVersionExportDTOBuilder() {
        }

        public FuzzyServerVersionExportDTO.FuzzyServerVersionExportDTOBuilder assemblageFlag(String assemblageFlag) {
            this.assemblageFlag = assemblageFlag;
            return this;
        }

        public FuzzyServerVersionExportDTO.FuzzyServerVersionExportDTOBuilder serverName(String serverName) {
            this.serverName = serverName;
            return this;
        }

        public FuzzyServerVersionExportDTO.FuzzyServerVersionExportDTOBuilder updateTime(String updateTime) {
            this.updateTime = updateTime;
            return this;
        }

        public FuzzyServerVersionExportDTO.FuzzyServerVersionExportDTOBuilder version(String version) {
            this.version = version;
            return this;
        }

        public FuzzyServerVersionExportDTO.FuzzyServerVersionExportDTOBuilder assemblageData(List<SubServerVersionExportDTO> assemblageData) {
            this.assemblageData = assemblageData;
            return this;
        }

        public FuzzyServerVersionExportDTO build() {
            // Fields never set stay null, and the list reference is passed through unchanged.
            return new FuzzyServerVersionExportDTO(assemblageFlag, serverName, updateTime, version, assemblageData);
        }

        public String toString() {
            return "FuzzyServerVersionExportDTO.FuzzyServerVersionExportDTOBuilder(assemblageFlag=" + this.assemblageFlag + ", serverName=" + this.serverName + ", updateTime=" + this.updateTime + ", version=" + this.version + ", assemblageData=" + this.assemblageData + ")";
        }
    }
}
