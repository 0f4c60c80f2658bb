/*
 * Groups NacosConfigModel entries into add, update and delete lists. Each list is null until its
 * setter runs, so callers must check for null before iterating. The getters return the stored
 * lists themselves.
 */
package weaver.monitor.rule.common.ui.bean;

import java.util.List;

public class NacosDiff {

    private List<NacosConfigModel> add;

    private List<NacosConfigModel> update;

    private List<NacosConfigModel> delete;

    public List<NacosConfigModel> getAdd() {
        return add;
    }

    public void setAdd(List<NacosConfigModel> add) {
        this.add = add;
    }

    public List<NacosConfigModel> getUpdate() {
        return update;
    }

    public void setUpdate(List<NacosConfigModel> update) {
        this.update = update;
    }

    public List<NacosConfigModel> getDelete() {
        return delete;
    }

    public void setDelete(List<NacosConfigModel> delete) {
        this.delete = delete;
    }
}
