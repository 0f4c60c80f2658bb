/*
 * Wraps an AI chat error result in a BaseException, copying its numeric code as a string and its
 * message.
 */
package weaver.monitor.rule.common.ai.exception;

import weaver.monitor.model.BaseException;

public class AIChatException extends BaseException {
    public AIChatException(AIChatResultError aiChatResultError){
        super(aiChatResultError.getErrMsg());
        super.code = String.valueOf(aiChatResultError.getCode());
        super.message = aiChatResultError.getErrMsg();
    }
}
