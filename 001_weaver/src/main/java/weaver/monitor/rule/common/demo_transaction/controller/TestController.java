/*
 * Exposes GET /test, which fetches the OperationLogUtil instance, then runs
 * ShoppingService.shopping with a fixed count of 1, cid 102 and the request's name, and returns a
 * constant string when no exception escapes.
 */
package weaver.monitor.rule.common.demo_transaction.controller;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

import weaver.monitor.rule.common.demo_transaction.service.ShoppingService;
import weaver.monitor.rule.common.operationLog.api.OperationLogUtil;

@RestController
public class TestController {
    @Autowired
    ShoppingService shoppingService;

    @GetMapping("/test")
    public String test(String name) throws Exception {
        OperationLogUtil.getInstance();
        shoppingService.shopping(1, 102,name);
        return "111";
    }
}
