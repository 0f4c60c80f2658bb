/*
 * Mutable holder for the state of a database creation, with a no-argument constructor and one that
 * sets all four fields.
 */
package weaver.monitor.rule.common.ui.bean;

public class CreateDBStateBean {
    //status code
    private int status;
    //how much of the creation is complete
    private String completePercent;
    private String msg;
    private String errormsg;

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public CreateDBStateBean() {
    }

    /**
     * Arguments follow field order: status, completePercent, msg, then errormsg. Swapping the
     * string arguments still compiles, because all three are String.
     */
    public CreateDBStateBean(int status, String completePercent, String msg, String errormsg) {
        this.status = status;
        this.completePercent = completePercent;
        this.msg = msg;
        this.errormsg = errormsg;
    }

    public String getCompletePercent() {
        return completePercent;
    }

    /**
     * completePercent is kept as text, so any formatting such as a percent sign is left to the
     * caller.
     */
    public void setCompletePercent(String completePercent) {
        this.completePercent = completePercent;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public String getErrormsg() {
        return errormsg;
    }

    public void setErrormsg(String errormsg) {
        this.errormsg = errormsg;
    }

}
