/*
 * Signs and checks parameter maps using an MD5 digest over the parameters plus a per-ip security
 * key from RegisterService. securityVerify rebuilds the digest from a received map and compares it
 * with the map's "MD5" entry, after a time-window check. The getMD5Verify overloads choose a key
 * by ip or take one given, stamp a time in seconds, AES-encrypt each value with the key and add an
 * "md5" entry. getMD5VerifyDeTime signs the same way with a given salt but adds the time after
 * encryption.
 */
package weaver.monitor.rule.common.util;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import weaver.monitor.log.Logger;
import weaver.monitor.rule.common.cluster.RegisterService;
import weaver.monitor.util.AESCoder;
import weaver.monitor.robot.core.util.SortMap;
import weaver.monitor.robot.core.util.UtilMD5;

/**
 * 请求校验工具类
 
 */
public class SecurityVerify {
	/**
	 * 获得日志对象
	 */
	private static Logger logger = Logger.getLogger(SecurityVerify.class);

	/**
	 * 校验请求
	 * @param requestParam 请求的参数(包含MD5,本系统ip)
	 * @return 成功返回true，否则false
	 */
	public static boolean securityVerify(Map<String, Object> requestParam){
		try {
	        // A missing ip becomes the string "null", which is still passed to the key lookup
	        // below.
	        String ip=requestParam.get("ip")+"";
	        StringBuilder securitytmp = new StringBuilder("");     
	        // A missing or non-numeric time makes parseLong throw, and the catch then returns
	        // false.
	        long stime=Long.parseLong(requestParam.get("time")+"");
	        long timetmp=System.currentTimeMillis();
	        logger.info("时间差:"+Math.abs(stime-timetmp));
			// 86400000 ms is 24 × 60 × 60 × 1000, so stamps up to one day ahead or behind pass;
			// time is read here as milliseconds.
			if(Math.abs(stime-timetmp)>86400000){//24小时
	        	logger.info("接口时间差30分钟,校验失败！");
	        	return false;
	        }
	        Map<String, Object> map = SortMap.getSortMap(requestParam);
	        Set<String> keySet = map.keySet();
	        Iterator<String> iter = keySet.iterator();
	        while (iter.hasNext()) {
	            String key = iter.next();
	            if(key.equals("MD5")){
	            	continue;
	            }
	            securitytmp.append(key).append(":").append(map.get(key));
	        }
	        logger.info("ip:"+ip );
	        securitytmp.append("salt:").append(RegisterService.getSecurityKey(ip));
	        String myMD5 = UtilMD5.MD5(securitytmp.toString());
	        // The received "MD5" value must match exactly, including letter case.
	        if (myMD5
					.equals(requestParam.get("MD5"))) {
	        	return true;
	        }
	        return false;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}

	}
	/**
	 * 返回md5的值
	 */
	public static Map<String,Object> getMD5Verify(Map<String,Object> requestParam ,String ip,String urlip) {
		// Plugin "e-monitor-robot-db" is signed with the DB key for the ip; all other requests use
		// the general key.
		if(requestParam.get("pluginId")!=null&&requestParam.get("pluginId").equals("e-monitor-robot-db")) {
			return getMD5Verify(requestParam ,ip,urlip,RegisterService.getDBSecurityKey(ip));
		}else {
			return getMD5Verify(requestParam ,ip,urlip,RegisterService.getSecurityKey(ip));
		}
	}
	/**
	 * 返回md5的值
	 */
	public static Map<String,Object> getMD5Verify(Map<String,Object> requestParam ,String ip,String urlip,boolean db) {
		return getMD5Verify(requestParam ,ip,urlip,RegisterService.getDBSecurityKey(ip));
	}
	/**
	 * 使用AES加密
	 */
	public static Map<String,Object> getMD5Verify(Map<String,Object> requestParam ,String ip,String urlip,String  salt) {
		// Only the last 16 characters of the key serve as salt for both AES and the digest; a key
		// shorter than 16 characters throws StringIndexOutOfBoundsException.
		salt=salt.substring(salt.length()-16);
		StringBuilder securitytmp = new StringBuilder("");
		// A non-null caller map is modified, because time is put into it before encryption.
		requestParam=requestParam==null?new HashMap<>():requestParam;
		long t=System.currentTimeMillis();
        // Seconds, so this stamp is encrypted along with the other values.
        String timetmp=  t/1000 + "";
        requestParam.put("time",timetmp);

		Map<String, Object> encryptedParams=new HashMap<>();
		Set requestKeys = requestParam.keySet();


		Iterator<String> iterator = requestKeys.iterator();
		while (iterator.hasNext()){
			String key=iterator.next();
			Object value=requestParam.get(key);
			// An empty "dir" is copied without encryption.
			if("dir".equals(key)&&"".equals(value)){
				encryptedParams.put(key,value);
				continue;
			}
			try {
				// Null values are encrypted as the text "null"; if encryption fails, an error is
				// logged and the key is left out of the result.
				encryptedParams.put(key,AESCoder.encrypt(value==null?"null":value.toString() + "", salt));
			} catch (Exception e) {
				logger.error("秘钥解析失败！！！");
			}
		}
		requestParam=encryptedParams;
		Map<String, Object> map = SortMap.getSortMap(requestParam);
		
	
		Set<String> keySet = map.keySet();
        Iterator<String> iter = keySet.iterator();
        while (iter.hasNext()) { 
            String key = iter.next(); 
            // Key and encrypted value are concatenated with no colon, and the salt is appended
            // bare at the end rather than as salt:.
            securitytmp.append(key).append(map.get(key));
        }
      
        String MD5String = UtilMD5.MD5(securitytmp.toString()+salt);
        // The digest goes under lowercase "md5", not the "MD5" key that securityVerify reads.
        requestParam.put("md5",MD5String);
		
	    return requestParam;
	}
	
	/**
	 * Uses the salt whole and adds time only after encryption, so the time stays plain text in
	 * seconds; the result is the map from SortMap.getSortMap with "md5" added.
	 */
	public static Map<String,Object> getMD5VerifyDeTime(Map<String,Object> requestParam ,String  salt) {
		StringBuilder securitytmp = new StringBuilder("");
		requestParam=requestParam==null?new HashMap<>():requestParam;
		long t=System.currentTimeMillis();
		
		Map<String, Object> encryptedParams=new HashMap<>();
		Set requestKeys = requestParam.keySet();
		Iterator<String> iterator = requestKeys.iterator();
		while (iterator.hasNext()){
			String key=iterator.next();
			Object value=requestParam.get(key);
			try {
				// A null value is encrypted as "null"; a failed encryption drops that key.
				encryptedParams.put(key,AESCoder.encrypt(value + "", salt));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		requestParam=encryptedParams;
		
		String timetmp=  t/1000 + "";
        requestParam.put("time",timetmp);

        Map<String, Object> map = SortMap.getSortMap(requestParam);
		Set<String> keySet = map.keySet();
        Iterator<String> iter = keySet.iterator();
        while (iter.hasNext()) { 
            String key = iter.next(); 
            securitytmp.append(key).append(map.get(key));
        }
      
        String MD5String = UtilMD5.MD5(securitytmp.toString()+salt);
		
        map.put("md5",MD5String);
		
	    return map;
	}
}
