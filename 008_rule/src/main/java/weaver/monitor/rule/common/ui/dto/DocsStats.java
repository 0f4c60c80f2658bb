package weaver.monitor.rule.common.ui.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Both counters are primitive long, so a key missing from the JSON reads as 0 rather than null.
 */
@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true) // Elastic JSON'da fazsa alan olsa parse hatas覺 almamak i癟in
public class DocsStats {

    @JsonProperty("count")
    private long count; // ndekslenmi toplam dok羹man say覺s覺

    @JsonProperty("deleted")
    private long deleted; // Silinen veya soft-delete yap覺lm覺 dok羹manlar
}
