/*
 * GET request type. When built from a string URI containing /sapi/bs, it adds a
 * security_inner_api_token header whose value is read from the Nacos config
 * weaver-common-security-inner-token.properties.
 */
package weaver.monitor.rule.common.connect;

import java.net.URI;

import org.apache.http.client.methods.HttpRequestBase;

import weaver.monitor.log.Logger;
import weaver.monitor.rule.common.ui.util.NacosUtil;

public class HttpGet extends HttpRequestBase
{
  public static final String METHOD_NAME = "GET";
  private static final Logger logger = Logger.getLogger(HttpGet.class);

  public HttpGet()
  {
  }

  public HttpGet(URI uri)
  {
    setURI(uri);
  }

  public HttpGet(String uri) {
	  // The token is fetched on each such construction; no header is added when none is found.
	  if(uri.contains("/sapi/bs")){
		  String token = getTokenStr();
		  if(null != token){
			  this.setHeader("security_inner_api_token", token);
		  }
	  }
    setURI(URI.create(uri));
  }

  public String getMethod() {
    return "GET";
  }
  
  public static String getTokenStr(){
		try {
	    	String token;
	    		token = NacosUtil.getSingleConfigByDataId("weaver-common-security-inner-token.properties", "weaver.security.rpc.token");
	    	// A missing token, an empty token or a failed lookup each give null.
	    	if(null == token ||  token.length()<=0){
				return null;
				}
			return token;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
			}
	}
}
