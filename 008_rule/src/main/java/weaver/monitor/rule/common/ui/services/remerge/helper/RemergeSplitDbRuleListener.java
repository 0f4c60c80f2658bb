package weaver.monitor.rule.common.ui.services.remerge.helper;

import com.alibaba.excel.context.AnalysisContext;
import com.alibaba.excel.event.AnalysisEventListener;

import java.util.List;

import weaver.monitor.rule.common.entity.remerge.RemergeSplitDbRule;

/**
 * Receives rows that EasyExcel reads from a sheet and appends each parsed RemergeSplitDbRule to a
 * list supplied by the caller. Nothing is done after the last row.
 */
public class RemergeSplitDbRuleListener extends AnalysisEventListener<RemergeSplitDbRule> {
    private final List<RemergeSplitDbRule> remergeSplitDbRules;

    /**
     * The caller owns the list, and it must be mutable, because rows are added to it in place.
     */
    public RemergeSplitDbRuleListener(List<RemergeSplitDbRule> persons) {
        this.remergeSplitDbRules = persons;
    }

    @Override
    public void invoke(RemergeSplitDbRule person, AnalysisContext context) {
        remergeSplitDbRules.add(person);
    }

    /**
     * All rows are already in the list, so no final step is needed.
     */
    @Override
    public void doAfterAllAnalysed(AnalysisContext context) {

    }
}
