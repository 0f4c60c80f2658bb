/*
 * Turns log lines from the "rs_install_auto_install.json" remerge task into progress messages; any
 * other step, or any non-String data, is returned unchanged. Each line is checked against ordered
 * stage patterns, and the first match advances the shared task step's progress. The step is then
 * saved through RemergeServerTaskManager and sent with a timestamped copy of the line.
 */
package weaver.monitor.rule.common.ui.services.remerge.helper;

import cn.hutool.core.date.DateUtil;
import cn.hutool.core.util.NumberUtil;
import cn.hutool.core.util.ReUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import weaver.monitor.rule.common.entity.remerge.RemergeServerTaskStep;
import weaver.monitor.rule.common.ui.services.remerge.manager.RemergeServerTaskManager;

/**
 * @description : 格式化处理返回值
 **/
public class RemergeServerWSFormatHelper {
    private RemergeServerWSFormatHelper() {}

    /**
     * Each entry is a stage with a percent range [min, max] and a per-line step size. The pattern
     * strings below are compile-time constants, so this list can use them before their
     * declaration.
     */
    private static final List<ProgressMax> PROGRESS = new ArrayList<ProgressMax>() {
        {
            add(ProgressMax.builder().regex(pg5).min(0D).max(5D).one(0.01D).build());
            add(ProgressMax.builder().regex(pg10).min(5D).max(10D).one(0.5D).build());
            add(ProgressMax.builder().regex(pg95).min(10D).max(95D).one(0.001D).build());
            add(ProgressMax.builder().regex(pg99).min(95D).max(99D).one(0.5D).build());
            add(ProgressMax.builder().regex(pg100).min(99D).max(100D).one(1D).build());
        }
    };

    private static final String pg5 = "开始检索配置文件.*";
    private static final String pg10 = "开始合并.*服务的war包";
    private static final String pg95 = "正在复制jar包.*";
    private static final String pg99 = ".*服务的war包合并完成.*";
    private static final String pg100 = "重组文件准备完成!";


    public static Object formatData(Object data) {
        RemergeServerTaskStep remergeServerTaskStep = RemergeServerTaskManager.getRemergeServerTaskStep();
        if (remergeServerTaskStep == null) {
            return data;
        }
        if (!remergeServerTaskStep.getOperation().equals("rs_install_auto_install.json")) {
            return data;
        }
        if (!(data instanceof String)) {
            return data;
        }
        // 根据日志内容匹配的阶段推进进度，阶段内进度不会达到该阶段上限
        for (ProgressMax progressMax : PROGRESS) {
            // ReUtil.isMatch requires the whole line to match, not just part of it.
            if (!ReUtil.isMatch(progressMax.getRegex(), (String) data)) {
                continue;
            }
            // Only the final stage sets an exact value: 100.
            if (progressMax.getMax() == 100D) {
                remergeServerTaskStep.setProgress(progressMax.getMax());
            } else if (remergeServerTaskStep.getProgress() == null) {
                remergeServerTaskStep.setProgress(progressMax.one);
            } else if (remergeServerTaskStep.getProgress() < progressMax.getMin()) {
                remergeServerTaskStep.setProgress(progressMax.min);
            } else if (remergeServerTaskStep.getProgress() > progressMax.getMax()) {
                break;
            } else {
                double target = remergeServerTaskStep.getProgress() + progressMax.one;
                // A step that would reach the stage cap is dropped: at 9.6 in the 5–10 stage, 9.6
                // + 0.5 = 10.1, so progress stays 9.6.
                if (target >= progressMax.getMax()) {
                    target = remergeServerTaskStep.getProgress();
                }
                remergeServerTaskStep.setProgress(NumberUtil.round(target, 4).doubleValue());
            }
            break;
        }

        // The step is saved even when no pattern matched.
        RemergeServerTaskManager.updateRemergeServerTaskStep(remergeServerTaskStep);

        // 构建返回结果
        return RemergeWSSocket.builder().progress(remergeServerTaskStep.getProgress()).data(DateUtil.formatDateTime(new Date()) + data).build();
    }

    @Builder
    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class ProgressMax {
        private String regex;

        private Double max;

        private Double min;

        private Double one;
    }

    @Builder
    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class RemergeWSSocket {
        private Double progress;
        private Object data;
    }

}
