/*
 * Builds a tree of named warning counts: addChildWarn attaches a child only when no existing child
 * has that name and adds its count to the parent, and toString renders the tree as JSON-like text.
 */
package weaver.monitor.rule.common.ui.vo;

import java.util.ArrayList;
import java.util.List;

public class WarnStatistic {

    private String warnName;
    private Long count;
    private List<WarnStatistic> childWarn;

    public WarnStatistic(String warnName, Long count, List<WarnStatistic> childWarn) {
        this.warnName = warnName;
        this.count = count;
        // A null list becomes an empty one so that addChildWarn can loop and add without a null
        // check.
        if (null == childWarn) {
            childWarn = new ArrayList<>();
        }
        this.childWarn = childWarn;
    }

    public String getWarnName() {
        return warnName;
    }

    public void setWarnName(String warnName) {
        this.warnName = warnName;
    }

    public Long getCount() {
        return count;
    }

    public void setCount(Long count) {
        this.count = count;
    }

    public List<WarnStatistic> getChildWarn() {
        return childWarn;
    }

    public void setChildWarn(List<WarnStatistic> childWarn) {
        this.childWarn = childWarn;
    }

    public void addChildWarn(WarnStatistic childWarn) {
        for (WarnStatistic child : this.childWarn) {
            if (child.getWarnName().equals(childWarn.getWarnName())) {
                return;
            }
        }
        this.childWarn.add(childWarn);
        // Only the child's own count is added, so a parent at 3 plus a child at 2 gives 5; both
        // counts must be non-null or unboxing throws.
        this.count += childWarn.count;
    }

    @Override
    public String toString() {
        return "{\"WarnStatistic\":{" +
                "\"warnName\":\"" + warnName + '"' +
                ",\"count\":" + count +
                ",\"childWarn\":" + childWarn +
                "}}";
    }
}
