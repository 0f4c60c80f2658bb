/*
 * Adds Netty's length prefix only to outbound buffers whose first int is Codec.TYPE; for any other
 * buffer, nothing is added to out. The constructors pass their arguments straight to
 * LengthFieldPrepender.
 */
package weaver.monitor.netty.codec;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.LengthFieldPrepender;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CompatibleLengthFieldPrepender extends LengthFieldPrepender {
    private static final Logger logger = LogManager.getLogger(CompatibleLengthFieldPrepender.class);

    @Override
    protected void encode(ChannelHandlerContext ctx, ByteBuf msg, List<Object> out) throws Exception {
        //doc 对于魔数为其他数值的，不进行编码，不接受非自己包的内容。
        int typeRecive = msg.getInt(0);
        if(Codec.TYPE == typeRecive){
            super.encode(ctx, msg, out);
        }
    }

    /**
     * lengthFieldLength is the prefix size in bytes; Netty's prepender accepts 1, 2, 3, 4 or 8.
     */
    public CompatibleLengthFieldPrepender(int lengthFieldLength) {
        super(lengthFieldLength);
    }

    public CompatibleLengthFieldPrepender(int lengthFieldLength, boolean lengthIncludesLengthFieldLength) {
        super(lengthFieldLength, lengthIncludesLengthFieldLength);
    }

    public CompatibleLengthFieldPrepender(int lengthFieldLength, int lengthAdjustment) {
        super(lengthFieldLength, lengthAdjustment);
    }

    public CompatibleLengthFieldPrepender(int lengthFieldLength, int lengthAdjustment, boolean lengthIncludesLengthFieldLength) {
        super(lengthFieldLength, lengthAdjustment, lengthIncludesLengthFieldLength);
    }
}
