/*
 * Represents the patch-package transfer step of a container upgrade as a state object. Only
 * transferPackage produces a result: it reports success without reading the request or touching
 * any files in this class. Every other operation returns null, so a caller that invokes them while
 * in this state gets no response object back.
 */
package weaver.monitor.upgrade.dockerup.impl;

import com.alibaba.fastjson.JSONObject;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import weaver.monitor.upgrade.entity.DockerState;

/**
 * 传输补丁包
 */
public class DockerTransferPackageState extends DockerState {
    private static Logger logger = LogManager.getLogger(DockerTransferPackageState.class);

    /**
     * Task creation and the other steps are not handled in this state, and they return null.
     */
    @Override
    public JSONObject createTask(HttpServletRequest request) {
        return null;
    }

    @Override
    public JSONObject startUpgrade(HttpServletRequest request) {
        return null;
    }

    @Override
    public JSONObject stopUpgrade(HttpServletRequest request) {
        return null;
    }

    @Override
    public JSONObject uploadPackage(HttpServletRequest request) {
        return null;
    }

    @Override
    public JSONObject weaverPackageUpNext(HttpServletRequest request) {
        return null;
    }

    @Override
    public JSONObject verifyCheckCode(HttpServletRequest request) {
        return null;
    }

    @Override
    public JSONObject getAllServers(HttpServletRequest request) {
        return null;
    }

    @Override
    public JSONObject selectServers(HttpServletRequest request) {
        return null;
    }


    @Override
    public JSONObject unzipPackage(HttpServletRequest request) {
        return null;
    }

    @Override
    public JSONObject bakFiles(HttpServletRequest request) {
        return null;
    }

    @Override
    public JSONObject bakDB(HttpServletRequest request) {
        return null;
    }

    @Override
    public JSONObject overwriteFile(HttpServletRequest request) {
        return null;
    }

    @Override
    public JSONObject productImage(HttpServletRequest request) {
        return null;
    }

    /**
     * Always returns the success message, whatever the request contains.
     */
    @Override
    public JSONObject transferPackage(HttpServletRequest request) {
        return successed("传输补丁包完成!");
    }

    @Override
    public JSONObject checkDB(HttpServletRequest request) {
        return null;
    }

    @Override
    public JSONObject customerVerifyDbBak(HttpServletRequest request) {
        return null;
    }

    @Override
    public JSONObject executeSql(HttpServletRequest request) {
        return null;
    }

    @Override
    public JSONObject continueExecute(HttpServletRequest request) {
        return null;
    }

    @Override
    public JSONObject lastWork(HttpServletRequest request) {
        return null;
    }

    @Override
    public JSONObject upgradeSuccess(HttpServletRequest request) {
        return null;
    }
}
