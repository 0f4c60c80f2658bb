/*
 * Validates a properties file once, while the Spring bean is being constructed: the constructor
 * loads the file named by configuration, builds an exclusion list, and calls validate, which
 * routes each entry's trimmed value to a ValidateTor check chosen from its key.
 */
package weaver.monitor.rule.common.ui.imservice.common.validate;

import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;
import org.springframework.util.ObjectUtils;
import org.springframework.util.StringUtils;

import weaver.monitor.rule.common.ui.imservice.common.util.PropertiesUtils;

/**
 * 配置文件校验器
 *
 */
@Component
public class PropertiesValidateTorService extends AbstractValidateTorService {

    public String propertiesName;

    public String propertiesType;

    /**
     * 配置文件属性
     */
    private Properties properties;

    /**
     * 扫描排除集合
     */
    private List<String> excludtionSacn;

    public PropertiesValidateTorService(@Value("${nacos.validateProperties.fileName}") String propertiesName,
                                        @Value("${nacos.validateProperties.fileType}") String propertiesType,
                                         @Value("${nacos.scan.excludtion}") String excludtionSacn) {
        this.propertiesName = propertiesName;
        this.propertiesType = propertiesType;

        if (!StringUtils.hasText(propertiesName)) {
            return;
        }
        // Loading happens only when the type is blank or exactly "properties"; any other type
        // skips loading and validation, and a load failure is swallowed, leaving properties null
        // so validate returns at once.
        if (!StringUtils.hasText(propertiesType) || propertiesType.equals("properties")) {
            try {
                this.properties = PropertiesUtils.loadConfProperties(propertiesName);
            } catch (Exception ignored) {

            }
            // The exclusion setting is split on commas; when blank the list stays null, which
            // validate checks for.
            if(StringUtils.hasText(excludtionSacn)){
                this.excludtionSacn  = Arrays.asList(StringUtils.delimitedListToStringArray(excludtionSacn,","));
            }
            validate();
        }
    }

    @Override
    public void validate() {
        if (ObjectUtils.isEmpty(this.properties)) {
            return;
        }
        properties.forEach((k, v) -> {
            // The .port test comes first, so a key like a.ip.port is checked as a port, not an IP.
            if (k.toString().contains(".port")) {
                //校验 port
                ValidateTor.isXXXPort(v.toString().trim());
            } else if (k.toString().contains(".ip")) {
                //校验 ip
                ValidateTor.isXXXIp(v.toString().trim());
            } else {
                if(!ObjectUtils.isEmpty(excludtionSacn) && excludtionSacn.contains(k.toString()) ){
                }
                boolean isValidate = false;
                if (excludtionSacn != null) {
                    for(String key:excludtionSacn){
                        // Asterisks are stripped and the rest matched as a substring, so the entry
                        // spring.* excludes spring.redis.host from the ip:port check; port and ip
                        // keys are checked regardless.
                        if(k.toString().contains(key.replace("*",""))){
                            isValidate=true;
                        }
                    }
                }
                //校验ip:port
                if (!isValidate)
                ValidateTor.isXXXIpAndPort(v.toString().trim());
            }

        });
    }


}
