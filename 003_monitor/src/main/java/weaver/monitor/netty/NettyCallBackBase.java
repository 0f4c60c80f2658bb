package weaver.monitor.netty;

import java.io.Serializable;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A call-back sent with a packet in serialized form and run when the other side answers:
 * with the handler's result for a data packet, or with the file, the target application and
 * callBackParam once a file is sent. Subclasses override run.
 */
public class NettyCallBackBase implements Serializable {

    private static final long serialVersionUID = 1L;

    protected static final Logger logger = LogManager.getLogger(NettyCallBackBase.class);

    /**
     * parameters the sender hands to its call-back
     */
    private Map<String, Object> callBackParam;

    public boolean run(Object object) {
        logger.info("call back result : {}", object);
        return true;
    }

    public Map<String, Object> getCallBackParam() {
        return callBackParam;
    }

    public void setCallBackParam(Map<String, Object> callBackParam) {
        this.callBackParam = callBackParam;
    }
}
