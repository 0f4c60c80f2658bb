/*
 * Wraps a client request as a verification key, the collected client data and per-service file
 * entries, carried as plain fields with no checks.
 */
package weaver.monitor.upgrade.domain;

import java.util.List;
import java.util.Map;

public class CustomerRequestVO {
    private String verifyCode; // 客户端验证密钥
	private CustomerInfoVO data; // 客户端收集到的信息
    /**
     * A list of maps, each keying a String to a list of file entries; the getter and setter pass
     * the same list object through.
     */
    private List<Map<String, List<FileInfoVO>>> mergeServiceMD5Info;

    public String getVerifyCode() {
		return verifyCode;
	}
	
	public void setVerifyCode(String verifyCode) {
		this.verifyCode = verifyCode;
	}
	
	public CustomerInfoVO getData() {
		return data;
	}
	
	public void setData(CustomerInfoVO data) {
		this.data = data;
	}

    public List<Map<String, List<FileInfoVO>>> getMergeServiceMD5Info() {
        return mergeServiceMD5Info;
    }

    public void setMergeServiceMD5Info(List<Map<String, List<FileInfoVO>>> mergeServiceMD5Info) {
        this.mergeServiceMD5Info = mergeServiceMD5Info;
    }
}
