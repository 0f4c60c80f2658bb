/*
 * Holds one node's index statistics as four nested groups. Jackson fills them from matching JSON
 * objects and skips any unknown keys, so extra fields do not fail parsing.
 */
package weaver.monitor.rule.common.ui.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.io.Serializable;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class IndicesStats implements Serializable {
    private DocsStats docs;
    private StoreStats store;
    private SearchStats search;
    private IndexingStats indexing;
}
