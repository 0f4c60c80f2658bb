package weaver.monitor.rule.common.ui.designpattern.chain;

/**
 * The data a ChainStream hands from node to node.
 */
public interface ChainFlowData {
}
