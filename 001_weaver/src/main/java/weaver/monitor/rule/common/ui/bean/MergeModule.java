/*
 * Row bean for a module and service merge plan, read and written both as Excel through EasyExcel
 * annotations and as JSON through fastjson. Because of @ExcelIgnoreUnannotated, only the five
 * fields with @ExcelProperty become sheet columns. By index they are moduleInclude 0,
 * serviceOldDesc 1, serviceInclude 2, serviceName 3 and serviceNewDesc 4, so column order follows
 * index and not field order. The other fields (id, taskId, count, database names, memory, status)
 * travel only in JSON or in code. The class-level annotations set the header row height to 30 and
 * content rows to 20.
 */
package weaver.monitor.rule.common.ui.bean;

import com.alibaba.excel.annotation.ExcelIgnoreUnannotated;
import com.alibaba.excel.annotation.ExcelProperty;
import com.alibaba.excel.annotation.write.style.ContentRowHeight;
import com.alibaba.excel.annotation.write.style.ContentStyle;
import com.alibaba.excel.annotation.write.style.HeadRowHeight;
import com.alibaba.excel.enums.poi.HorizontalAlignmentEnum;
import com.alibaba.excel.enums.poi.VerticalAlignmentEnum;
import com.alibaba.fastjson.annotation.JSONField;

/**
 * @Description: 合并规则bean
 */
@HeadRowHeight(value = 30)
@ContentRowHeight(value = 20)
@ExcelIgnoreUnannotated
public class MergeModule {

    /**
     * Holds a plain int id with no Excel or JSON annotation, so it defaults to 0 and appears in
     * JSON under its field name.
     */
    private int id;
    /**
     * taskId has no annotation either; it is left out of the sheet and keeps its own name in JSON.
     */
    private String taskId;
    //合并后模块
    @JSONField(name = "合并后模块")
    private String moduleName;

    //模块
    @JSONField(name = "模块名")
    @ExcelProperty(value = {"【合并前区域】：该区域只允许删除行和调整行顺序", "所属模块[组合前]"}, index = 0)
    private String moduleInclude;

    //服务
    @JSONField(name = "合并后服务名")
    @ExcelProperty(value = {"【合并后区域】：Sheet之间的 [组合后]服务名 不允许重复", "[组合后]服务名"}, index = 3)
    @ContentStyle(horizontalAlignment = HorizontalAlignmentEnum.CENTER, verticalAlignment = VerticalAlignmentEnum.CENTER)
    private String serviceName;
    @JSONField(name = "服务名")
    @ExcelProperty(value = {"【合并前区域】：该区域只允许删除行和调整行顺序", "服务名[组合前]"}, index = 2)
    private String serviceInclude;
    //服务描述
    @ExcelProperty(value = {"【合并前区域】：该区域只允许删除行和调整行顺序", "服务说明[组合前]"}, index = 1)
    private String serviceOldDesc;
    @ExcelProperty(value = {"【合并后区域】：Sheet之间的 [组合后]服务名 不允许重复", "[组合后]服务说明"}, index = 4)
    @ContentStyle(horizontalAlignment = HorizontalAlignmentEnum.CENTER, verticalAlignment = VerticalAlignmentEnum.CENTER)
    private String serviceNewDesc;


    /**
     * A nullable Long, not in the sheet, so it stays null unless set in code or read from JSON.
     */
    private Long serviceCount;

    /**
     * 合并后数据库名称
     */
    @JSONField(name = "合并后库名")
    private String dbName;

    /**
     * 影响应用数据库
     */
    @JSONField(name = "应用数据库")
    private String dbInclude;

    /**
     * A nullable Integer, like memory and mergeStatus, so null can mean "not set", unlike the int
     * id, which reads as 0.
     */
    private Integer mergeMemory;


    private Integer memory;

    /**
     * A nullable Integer; nothing in this class gives meaning to its values.
     */
    private Integer mergeStatus;


    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public String getModuleName() {
        return moduleName;
    }

    public void setModuleName(String moduleName) {
        this.moduleName = moduleName;
    }

    public String getModuleInclude() {
        return moduleInclude;
    }

    public void setModuleInclude(String moduleInclude) {
        this.moduleInclude = moduleInclude;
    }

    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public String getServiceInclude() {
        return serviceInclude;
    }

    public void setServiceInclude(String serviceInclude) {
        this.serviceInclude = serviceInclude;
    }

    public Long getServiceCount() {
        return serviceCount;
    }

    public void setServiceCount(Long serviceCount) {
        this.serviceCount = serviceCount;
    }

    public void setMergeMemory(Integer mergeMemory) {
        this.mergeMemory = mergeMemory;
    }

    public String getDbName() {
        return dbName;
    }

    public void setDbName(String dbName) {
        this.dbName = dbName;
    }

    public String getDbInclude() {
        return dbInclude;
    }

    public void setDbInclude(String dbInclude) {
        this.dbInclude = dbInclude;
    }

    public Integer getMergeMemory() {
        return mergeMemory;
    }

    public Integer getMergeStatus() {
        return mergeStatus;
    }

    public void setMergeStatus(Integer mergeStatus) {
        this.mergeStatus = mergeStatus;
    }

    public Integer getMemory() {
        return memory;
    }

    public void setMemory(Integer memory) {
        this.memory = memory;
    }

    public String getServiceOldDesc() {
        return serviceOldDesc;
    }

    public void setServiceOldDesc(String serviceOldDesc) {
        this.serviceOldDesc = serviceOldDesc;
    }

    public String getServiceNewDesc() {
        return serviceNewDesc;
    }

    public void setServiceNewDesc(String serviceNewDesc) {
        this.serviceNewDesc = serviceNewDesc;
    }
}
