/*
 * POST request type that can carry a body. When built from a string URI containing /sapi/bs, it
 * adds a security_inner_api_token header whose value is read from the Nacos config
 * weaver-common-security-inner-token.properties.
 */
package weaver.monitor.rule.common.connect;

import java.net.URI;

import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;

import weaver.monitor.log.Logger;
import weaver.monitor.rule.common.ui.util.NacosUtil;

public class HttpPost extends HttpEntityEnclosingRequestBase
{
  public static final String METHOD_NAME = "POST";
  private static final Logger logger = Logger.getLogger(HttpPost.class);

  public HttpPost()
  {
  }

  public HttpPost(URI uri)
  {
    setURI(uri);
  }

  public HttpPost(String uri)
  {
	  // The token is fetched on each such construction; no header is added when none is found.
	  if(uri.contains("/sapi/bs")){
		  String token = getTokenStr();
		  if(null != token){
			  this.setHeader("security_inner_api_token", token);
		  }
	  }
	  setURI(URI.create(uri));

  }

  public String getMethod()
  {
    return "POST";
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
