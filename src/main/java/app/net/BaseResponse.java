/*
 * Holds the message text of a server answer behind a plain getter and setter.
 */
package app.net;

/** What every server answer carries besides its data. */
public class BaseResponse {
    /** 提示信息 */
    public String msg;

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }
}
