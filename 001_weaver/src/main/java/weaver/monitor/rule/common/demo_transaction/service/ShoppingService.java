/*
 * Contract for a single purchase call taking count, cid and buyer name.
 */
package weaver.monitor.rule.common.demo_transaction.service;

public interface ShoppingService {
	void shopping(int count, int cid, String name) throws Exception;
}
