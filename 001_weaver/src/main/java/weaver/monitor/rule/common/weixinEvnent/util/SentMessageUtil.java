/*
 * Decides whether a message of a given type may go out now, throttling repeats of the same type
 * with a growing wait. The three maps are static, so every instance shares one history per type.
 * Each type keeps a step count from 1 to 6 and the time of its last allowed send. A call is
 * allowed once that step's wait has passed. The step then advances, wrapping after 6. If the wait
 * passes by more than 30 seconds, the step goes back to 1.
 */
package weaver.monitor.rule.common.weixinEvnent.util;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

//记录重复发送消息对象，给时间减抑制（针对相同的消息）
public class SentMessageUtil {
	//记录消息标识被发送次数
    private static Map<String, Integer> typenum=new HashMap<String,Integer>();
    //记录消息标识被发送的时间
    private static Map<String, Long> typeTime= new HashMap<String,Long>();
    //发送顺序=拦截时间
    private static Map<Integer,Long> numTime= new HashMap(){
    	{
    		// Step n maps to the wait in milliseconds that must pass after a send made at step n.
    		put(1,10*1000L);
    		put(2,30*1000L);
    		put(3,60*1000L);
    		put(4,120*1000L);
    		put(5,300*1000L);
    		put(6,480*1000L);
    	}
    } ;
    
    /**
     * 发送消息
     * @param message 消息内容
     * @param type 消息类型/标识
     * @return 是否允许发送
     */
    public boolean isSentMenssage(String message,String type) {
    	boolean result=false;
    	
    	// The first call for a type is always allowed and starts it at step 1.
    	if(typenum.get(type)==null) {
    		typenum.put(type, 1);
    		typeTime.put(type, System.currentTimeMillis());
    		result=true;
    	}else {
    		// Silence longer than the current wait plus 30 s resets the type: at step 2 (30 s), a
    		// call 61 s after the last send lands here.
    		if(System.currentTimeMillis() - typeTime.get(type) > numTime.get(typenum.get(type)) + 30*1000) {
    			// This restarts the history of this type only, as if this were its first call.
    			typenum.put(type, 1);
    			typeTime.put(type, System.currentTimeMillis());
    			result=true;
    			
    		}else if(System.currentTimeMillis() - typeTime.get(type)> numTime.get(typenum.get(type))) {
    			
    			// A call after the wait but within the 30 s margin advances one step. At step 1, a
    			// call at 11 s is allowed and moves to step 2, so the next send needs more than 30
    			// s.
    			int sentnum=typenum.get(type);
    			// Only step 6 (480 s) exceeds 5, so after it the cycle restarts at the 10 s wait.
    			if(sentnum>5) {
    				 typenum.put(type, 1);	
    			}else {
    				 typenum.put(type, sentnum+1);	
    			}
    			typeTime.put(type, System.currentTimeMillis());
    			result=true;
    			
    		}
    	}
    	
    	// False means the call fell inside the current wait and changed no state.
    	return result;
    }
    
	/**
	 * Polls four types about once a second. The fresh instances still share the static history, so
	 * each type prints only at the throttled times.
	 */
	public static void main(String[] args) {
		for(int i =0;i<1000;i++) {
			boolean status=new SentMessageUtil().isSentMenssage("\u6d4b\u8bd5~~~", "type1");
			if(status)	System.out.println("type1\u53d1\u9001\u65f6\u95f4\uff1a"+new Date()+";");
			status=new SentMessageUtil().isSentMenssage("\u6d4b\u8bd5~~~", "type2");
			if(status)	System.out.println("type2\u53d1\u9001\u65f6\u95f4\uff1a"+new Date()+";");
			status=new SentMessageUtil().isSentMenssage("\u6d4b\u8bd5~~~", "type3");
			if(status)	System.out.println("type3\u53d1\u9001\u65f6\u95f4\uff1a"+new Date()+";");
			status=new SentMessageUtil().isSentMenssage("\u6d4b\u8bd5~~~", "type4");
			if(status)	System.out.println("type4\u53d1\u9001\u65f6\u95f4\uff1a"+new Date()+";");
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		
	}
}
