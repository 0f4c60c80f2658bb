/*
 * Chooses a batching strategy, either passed in directly or picked from an UpPolicyEnum value, and
 * forwards getResult calls to it.
 */
package weaver.monitor.upgrade.microup.policy;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;

import weaver.monitor.upgrade.domain.SelectServerVO;
import weaver.monitor.upgrade.entity.UpPolicyEnum;

public class SwitchPolicy {

    private Policy policy;

    public SwitchPolicy(Policy policy) {
        this.policy = policy;
    }
    /**
     * DEFAULT, HALF, NODE_POLLING, ONE_BY_ONE and DIY each map to their strategy. Any other value,
     * including null, leaves policy null, and getResult then throws a NullPointerException.
     */
    public SwitchPolicy(UpPolicyEnum upPolicy) {
        if (upPolicy == UpPolicyEnum.DEFAULT) {
            this.policy = new Default();
        } else if (upPolicy == UpPolicyEnum.HALF) {
            this.policy = new Half();
        } else if (upPolicy == UpPolicyEnum.NODE_POLLING) {
            this.policy = new NodePolling();
        } else if (upPolicy == UpPolicyEnum.ONE_BY_ONE) {
            this.policy = new OneByOne();
        } else if (upPolicy == UpPolicyEnum.DIY) {
            this.policy = new Diy();
        }
    }

    public LinkedHashMap<String, LinkedHashSet<SelectServerVO>> getResult(List<SelectServerVO> selectServerVOs) throws Exception {
        return policy.getResult(selectServerVOs);
    }

}
