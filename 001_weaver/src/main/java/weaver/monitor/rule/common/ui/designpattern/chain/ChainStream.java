package weaver.monitor.rule.common.ui.designpattern.chain;

import java.util.function.Function;

/**
 * 流式条件链表
 *
 * @param <T> 参数泛型类
 */
public class ChainStream<T extends ChainFlowData> {
    private Boolean next = true;
    private Function<T, Boolean> currentNode;
    private T flowData;

    /**
     * 构造方法
     *
     * @param flowData 参数
     * @param node     第一个断言
     */
    public ChainStream(T flowData, Function<T, Boolean> node) {
        this.flowData = flowData;
        this.currentNode = node;
    }

    /**
     * 根据上一个结果添加链表
     *
     * @param node 下一个断言
     * @return ChainStream流式操作
     */
    public ChainStream<T> next(Function<T, Boolean> node) {
        if (next == true && this.currentNode != null) {
            next = this.currentNode.apply(flowData);
            this.currentNode = node;
        }
        return this;
    }

    /**
     * 参数输出
     *
     * @return 参数
     */
    public T apply() {
        if (next == true && this.currentNode != null) {
            this.currentNode.apply(flowData);
        }
        return this.flowData;
    }
}
