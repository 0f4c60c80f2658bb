/*
 * Stand-in for outside code that no registry serves: the result model of the private sharding-update
 * extension of the platform's maker. Written here from its callers, which copy it property by property.
 */
package org.apache.shardingsphere.api.upgrade;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Whether a statement ran, a message, and the result of each shard.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ShardingResult {
    private boolean success;
    private String msg;
    @SuppressWarnings("rawtypes")
    private List shardingSqlResultList;
}
