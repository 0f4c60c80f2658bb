/*
 * Holds search and write thread-pool figures read from JSON, skipping unknown keys; Lombok
 * supplies accessors, constructors and a builder.
 */
package weaver.monitor.rule.common.ui.dto;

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
public class ThreadPoolStats {

    private ThreadPoolDetail search;
    private ThreadPoolDetail write;

    @Data
    public static class ThreadPoolDetail {

        /**
         * A missing "active" or "queue" key leaves the field at 0, so zero can mean either idle or
         * unreported.
         */
        @JsonProperty("active")
        private int activeThreads;
        @JsonProperty("queue")
        private int queuedTasks;

    }

}
