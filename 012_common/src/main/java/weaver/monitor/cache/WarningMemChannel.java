package weaver.monitor.cache;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import weaver.monitor.rule.common.warn.WarnInfoDTO;

/**
 * In-memory queues between the warning producers and the push consumers: msgQueue for new
 * warnings, opQueue for warnings after an operation. Each holds at most CAPACITY entries; offers
 * beyond that are dropped.
 */
public class WarningMemChannel {

    public static final int CAPACITY = 10000;

    public static final BlockingQueue<WarnInfoDTO> msgQueue = new LinkedBlockingQueue<>(CAPACITY);

    public static final BlockingQueue<WarnInfoDTO> opQueue = new LinkedBlockingQueue<>(CAPACITY);

    private WarningMemChannel() {
    }
}
