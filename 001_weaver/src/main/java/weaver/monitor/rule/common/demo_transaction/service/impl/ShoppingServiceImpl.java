/*
 * Runs the stock update and then the order insert inside one Spring transaction, then always
 * throws a RuntimeException, so the transactional proxy rolls both writes back. The catch rethrows
 * the same exception unchanged, so that rollback still happens.
 */
package weaver.monitor.rule.common.demo_transaction.service.impl;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import weaver.monitor.rule.common.demo_transaction.dao.ShoppingDao;
import weaver.monitor.rule.common.demo_transaction.service.ShoppingService;

@Service
public class ShoppingServiceImpl implements ShoppingService {
	@Autowired
	private ShoppingDao shoppingDao;

	@Transactional
	@Override
	public void shopping(int count, int cid, String name) throws Exception {
		try {
			shoppingDao.updateCommodity(count, cid);
			shoppingDao.insertOrder(count, cid, name);
			throw new RuntimeException("事务回滚");
		} catch (Exception e) {
			throw e;
		}
	}
}
