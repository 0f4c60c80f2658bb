/*
 * Query and fetch counters with their cumulative times in milliseconds, read from snake_case JSON
 * keys, plus a derived average query latency.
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
@AllArgsConstructor
@NoArgsConstructor
@Builder
@JsonIgnoreProperties(ignoreUnknown = true)
public class SearchStats {
    @JsonProperty("query_total")
    private long queryTotal;

    @JsonProperty("query_time_in_millis")
    private long queryTimeMillis;

    @JsonProperty("fetch_total")
    private long fetchTotal;

    @JsonProperty("fetch_time_in_millis")
    private long fetchTimeMillis;

    /**
     * Kept out of JSON output so that the derived value is not written as an extra avgQueryLatency
     * property.
     */
    @JsonIgnore
    public double getAvgQueryLatency() {
        // Divides total query milliseconds by query count; for example, 500 ms over 200 queries
        // gives 2.5. A count of zero or below returns 0.0 instead of NaN or Infinity.
        return queryTotal > 0 ? (double) queryTimeMillis / queryTotal : 0.0;
    }
}
