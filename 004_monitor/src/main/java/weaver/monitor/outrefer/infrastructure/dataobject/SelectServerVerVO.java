/*
 * Holds the result of checking one service's version for an upgrade and turns it into JSON for a
 * table view. getColoums builds the static column definitions, and toJSONObject produces one row
 * whose set fields are joined with commas. The row carries projectName, depSelfVer, preServiceVer
 * and checkResultStatus, which have no column. nowMaxUpLable and nowSysVer are never put in the
 * row.
 */
package weaver.monitor.outrefer.infrastructure.dataobject;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashSet;
import java.util.Set;

import weaver.monitor.util.Util;

public class SelectServerVerVO
{
    private String serverName;
    private String projectName;
    private String nowServiceVer;
    /**
     * The sets start empty so toJSONObject can join them even when no setter was called.
     */
    private Set<String> waitUpLable = new HashSet<>();
    private Set<String> waitUpServiceVer = new HashSet<>();
    private Set<String> depOtherServiceVer = new HashSet<>();
    private Set<String> depSysVer = new HashSet<>();
    private String checkResultInfo;

    /**
     * Sent in the row but not shown as a column.
     */
    private Set<String> depSelfVer = new HashSet<>();

    private Set<String> preServiceVer = new HashSet<>();

    /**
     * An int that defaults to 0 when it is never set; sent in the row without a column.
     */
    private int checkResultStatus;

    //前端页面不展示
    private String nowMaxUpLable;
    /**
     * Like nowMaxUpLable, kept only on the object and left out of toJSONObject.
     */
    private String nowSysVer;

    /**
     * Builds seven title/dataIndex/width column descriptors; the widths add up to 20 + 8 + 8 + 9 +
     * 5 + 10 + 40 = 100%.
     */
    public static JSONArray getColoums()
    {
        JSONArray coloums = new JSONArray();
        addColoum("服务名", "serverName", "20%", coloums);
        addColoum("当前版本", "nowServiceVer", "8%", coloums);
        addColoum("待升级包号", "waitUpLable", "8%", coloums);
        addColoum("待升级版本", "waitUpServiceVer", "9%", coloums);
        addColoum("依赖服务版本", "depOtherServiceVer", "5%", coloums);
        addColoum("依赖产品版本", "depSysVer", "10%", coloums);
        addColoum("检查结果信息", "checkResultInfo", "40%", coloums);
        return coloums;
    }

    /**
     * Each dataIndex must equal a key written by toJSONObject for the cell to be filled.
     */
    private static void addColoum(String columnName, String columnField, String width, JSONArray coloums)
    {
        JSONObject json = new JSONObject();
        json.put("title", columnName);
        json.put("dataIndex", columnField);
        json.put("width", width);
        coloums.add(json);
    }

    /**
     * Builds one row keyed by the same names as the column dataIndex values. Every set field must
     * be non-null here, since iterator() is called on each.
     */
    public JSONObject toJSONObject()
    {
        JSONObject obj = new JSONObject();
        obj.put("serverName", serverName);
        obj.put("projectName", projectName);
        obj.put("nowServiceVer", nowServiceVer);
        // Joined values follow HashSet iteration order, not the order in which they were added.
        obj.put("depSysVer", Util.join(depSysVer.iterator(), ','));
        obj.put("waitUpLable", Util.join(waitUpLable.iterator(), ','));
        obj.put("waitUpServiceVer", Util.join(waitUpServiceVer.iterator(), ','));
        obj.put("depSelfVer", Util.join(depSelfVer.iterator(), ','));
        obj.put("preServiceVer", Util.join(preServiceVer.iterator(), ','));
        obj.put("depOtherServiceVer", Util.join(depOtherServiceVer.iterator(), ','));
        obj.put("checkResultStatus", checkResultStatus);
        obj.put("checkResultInfo", checkResultInfo);
        return obj;
    }

    public String getServerName()
    {
        return serverName;
    }

    public void setServerName(String serverName)
    {
        this.serverName = serverName;
    }

    public String getNowServiceVer()
    {
        return nowServiceVer;
    }

    public void setNowServiceVer(String nowServiceVer)
    {
        this.nowServiceVer = nowServiceVer;
    }

    public int getCheckResultStatus()
    {
        return checkResultStatus;
    }

    public void setCheckResultStatus(int checkResultStatus)
    {
        this.checkResultStatus = checkResultStatus;
    }

    public String getCheckResultInfo()
    {
        return checkResultInfo;
    }

    public void setCheckResultInfo(String checkResultInfo)
    {
        this.checkResultInfo = checkResultInfo;
    }

    public Set<String> getDepSysVer()
    {
        return depSysVer;
    }

    /**
     * Replaces the set reference rather than copying into it, so later changes to the passed set
     * show up in this object.
     */
    public void setDepSysVer(Set<String> depSysVer)
    {
        this.depSysVer = depSysVer;
    }

    /**
     * Returns the live set, so callers can add labels to it directly.
     */
    public Set<String> getWaitUpLable()
    {
        return waitUpLable;
    }

    public void setWaitUpLable(Set<String> waitUpLable)
    {
        this.waitUpLable = waitUpLable;
    }

    public Set<String> getWaitUpServiceVer()
    {
        return waitUpServiceVer;
    }

    public void setWaitUpServiceVer(Set<String> waitUpServiceVer)
    {
        this.waitUpServiceVer = waitUpServiceVer;
    }

    public Set<String> getDepSelfVer()
    {
        return depSelfVer;
    }

    public void setDepSelfVer(Set<String> depSelfVer)
    {
        this.depSelfVer = depSelfVer;
    }

    public Set<String> getPreServiceVer()
    {
        return preServiceVer;
    }

    public void setPreServiceVer(Set<String> preServiceVer)
    {
        this.preServiceVer = preServiceVer;
    }

    public Set<String> getDepOtherServiceVer()
    {
        return depOtherServiceVer;
    }

    public void setDepOtherServiceVer(Set<String> depOtherServiceVer)
    {
        this.depOtherServiceVer = depOtherServiceVer;
    }

    public String getNowMaxUpLable()
    {
        return nowMaxUpLable;
    }

    public void setNowMaxUpLable(String nowMaxUpLable)
    {
        this.nowMaxUpLable = nowMaxUpLable;
    }

    public String getNowSysVer()
    {
        return nowSysVer;
    }

    public void setNowSysVer(String nowSysVer)
    {
        this.nowSysVer = nowSysVer;
    }

    public String getProjectName()
    {
        return projectName;
    }

    public void setProjectName(String projectName)
    {
        this.projectName = projectName;
    }
}
