package weaver.monitor.rule.common.warn.entity;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

/**
 * The values one warning check collected. A value that is not a WarnRawData is wrapped in one.
 */
@Data
public class WarnRawDataList {
    private List<WarnRawData> warnRawDataList = new ArrayList<>();

    public static WarnRawDataList newWarnRawDataList() {
        return new WarnRawDataList();
    }

    public static WarnRawDataList newWarnRawDataList(Object data) {
        return new WarnRawDataList().addData(data);
    }

    public WarnRawDataList addData(Object data) {
        warnRawDataList.add(data instanceof WarnRawData ? (WarnRawData) data : WarnRawData.builder().data(data).build());
        return this;
    }
}
