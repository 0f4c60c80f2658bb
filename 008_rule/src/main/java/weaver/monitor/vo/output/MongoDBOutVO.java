/*
 * MongoDB summary pairing the latest MongoDBData with a status code that is kept as a string, not
 * a number.
 */
package weaver.monitor.vo.output;

import weaver.monitor.rule.common.entity.MongoDBData;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * MongoDB 概况：最新一次采集和状态
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class MongoDBOutVO {
    /** 1: running, 2: restarted */
    private String status;
    private MongoDBData mongoDBData;
}
