/*
 * Contract for splitting selected servers into named batches; the LinkedHashMap return keeps batch
 * names in insertion order.
 */
package weaver.monitor.upgrade.microup.policy;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;

import weaver.monitor.upgrade.domain.SelectServerVO;

public interface Policy {
    LinkedHashMap<String, LinkedHashSet<SelectServerVO>> getResult(List<SelectServerVO> selectServerVOs) throws Exception;
}
