/*
 * Keeps the most recently saved fusion task step per thread, so later code on the same thread can
 * read it. The value starts as null, and nothing here removes it.
 */
package weaver.monitor.rule.common.ui.services.fusion.server;

import weaver.monitor.rule.common.entity.fusion.FusionServerTaskStep;

public class FusionServerTaskManager {

    private static ThreadLocal<FusionServerTaskStep> FSTSThreadLocal = ThreadLocal.withInitial(() -> null);

    public static void setFusionServerTaskStep(FusionServerTaskStep fusionServerTaskStep) {
        FSTSThreadLocal.set(fusionServerTaskStep);
    }

    public static FusionServerTaskStep getFusionServerTaskStep() {
        return FSTSThreadLocal.get();
    }
}
