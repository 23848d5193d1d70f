/*
 * Holds one failed report: the JSON to send again and the message that explains the failure.
 */
package com.selnoVio.redeem;

/**
 * 上报失败：待重发的json和失败信息
 */
public class FaillResult {
    private String json;
    private String msg;

    public String getJson() {
        return json;
    }

    public void setJson(String json) {
        this.json = json;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }
}
