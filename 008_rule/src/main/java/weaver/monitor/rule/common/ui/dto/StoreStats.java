package weaver.monitor.rule.common.ui.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 索引中存储在磁盘上总大小
 *
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
@JsonIgnoreProperties(ignoreUnknown = true)
public class StoreStats {
    //存储磁盘上总大小(以字节为单位)，不包括专用的故障转移副本碎片。
    @JsonProperty("size_in_bytes")
    private long sizeInBytes;
    //为尚未分配的未分配碎片保留磁盘大小，用于估计磁盘大小。
    @JsonProperty("reserved_in_bytes")
    private long reservedInBytes;
}
