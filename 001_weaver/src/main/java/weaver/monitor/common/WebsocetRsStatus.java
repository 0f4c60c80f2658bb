package weaver.monitor.common;

/**
 * State sent with each websocket push to the browser.
 */
public enum WebsocetRsStatus {
    LOADING,
    SUCCESS,
    FAILURE,
    UNKNOWN
}
