/*
 * Maps indexing counters from JSON, ignoring unknown keys, and derives the mean indexing time per
 * document from them.
 */
package weaver.monitor.rule.common.ui.dto;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class IndexingStats {

    /**
     * Boxed, so it is null when the key is absent.
     */
    @JsonProperty("index_total")
    private Long indexTotal;

    @JsonProperty("index_time_in_millis")
    private long indexTimeMillis;

    /**
     * Ortalama indeksleme s羹resini hesaplar (ms).
     * 0'a b繹lme hatas覺n覺 繹nlemek i癟in kontrol i癟erir.
     */
    @JsonIgnore
    public double getAvgIndexLatency() {
        // For example, 500 ms over 200 documents gives 2.5; a null or zero total returns 0.
        return indexTotal != null && indexTotal > 0 ? (double) indexTimeMillis / indexTotal : 0;
    }
}
