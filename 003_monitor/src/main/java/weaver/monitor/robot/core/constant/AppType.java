/*
 * Application server types, grouped into the emc, emc-r and emc-bes variants.
 */
package weaver.monitor.robot.core.constant;

public enum AppType {
    //emc的应用类型
	TOMCAT,TONGWEB,APUSIC,AASV9,FWCN,INFORV10
	
	//emc-r的应用类型
	,TONGWEB8,PAS,TAS
	
	//emc-bes的应用类型
	,BES955,BES
}
