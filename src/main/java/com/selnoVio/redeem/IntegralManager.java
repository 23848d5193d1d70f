/*
 * Drives a points-for-coupons exchange against a coupon server. openIntegralActivity opens the
 * exchange web page and arms a one-shot flag that queryCoupon consumes to ask the listener for
 * data. requestQuery and reportIntegral send Base64-encoded GET requests through OkHttp. Their
 * asynchronous callbacks post messages to mHandler, so listener calls and retry decisions happen
 * on the handler's thread. Failed queries and reports are retried up to three times at a fixed
 * delay before the listener gets an empty or failure result, and cancel() stops both calls and
 * drops pending messages.
 */
package com.selnoVio.redeem;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.vimedia.core.common.utils.Base64Util;
import com.vimedia.core.kinetic.api.CoreManager;
import com.vimedia.core.kinetic.common.param.Utils;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 移动积分兑换
 */
public class IntegralManager {
    private final String TAG = "IntegralManager";
    /**
     * Listener for query and report outcomes. When it is null, results are dropped, and an empty
     * report does not even schedule its reply.
     */
    IntegralInterface onIntegralInterface;
    /**
     * Retry counters start at 1 and are reset to 1 after success or after giving up.
     */
    private int requestCount = 1;
    private int reportCount = 1;
    /**
     * Delay in milliseconds before each retry, and before the empty-report reply is delivered.
     */
    private int requestInterval = 10000;
    private final int QUERY = 0;
    private final int CANCEL = 1;
    private final int QUERY_RESULT = 2;
    private final int SEND_RESULT = 3;
    private final int SEND_RESULT_FAIL = 4;
    private final int SEND_RESULT_NULL = 5;
    /**
     * Server base URL, overridable through the integral.host system property.
     */
    private String host = System.getProperty("integral.host", "https://coupon.example:6601");
    private String integralData;
    /**
     * Set by openIntegralActivity and cleared by the first queryCoupon after it, so each opening
     * triggers at most one getIntegralData request to the listener.
     */
    private boolean isOpen;
    public void queryCoupon(){
        if(isOpen) {
            isOpen = false;
            if (onIntegralInterface != null) {
                onIntegralInterface.getIntegralData();
            }
        }
    }

    /**
     * Callbacks run on mHandler's thread. queryResult gets decoded coupon data or "", and
     * reportResult gets the server's success body or a failure JSON.
     */
    public interface IntegralInterface {
        void queryResult(String data);

        void reportResult(String result);

        void getIntegralData();
    }

    public void cancel() {
        // Cancelling goes through the handler so that it is ordered with pending retries, which it
        // then removes.
        mHandler.sendEmptyMessage(CANCEL);
    }

    public void getIntegralData() {
        requestQuery();
    }

    public void reportIntegral(final String json) {
        // An empty payload is not sent. After the usual delay the listener gets a fixed ret 0001
        // JSON instead.
        if (TextUtils.isEmpty(json)) {
            Log.d(TAG, "reportIntegral json数据为空");
            if (onIntegralInterface != null) {
                Message msg = new Message();
                msg.what = SEND_RESULT_NULL;
                msg.obj = "{\"ret\":\"0001\",\"msg\":\"json数据为空\"}";
                mHandler.sendMessageDelayed(msg, requestInterval);
            }
            return;
        }
        Log.e(TAG, "json:" + json);
        // The signature covers the raw order JSON. The JSON is then wrapped with the signature and
        // Base64-encoded into the query string.
        String sign = MD5.sign(json, "YOUR_SIGN_KEY", "UTF-8");
        Log.d(TAG, "sign:" + sign);
        // For json [{"a":1}] and signature S, the body is {"ordertList":[{"a":1}],"sign":"S"}
        // before encoding.
        String report = "{\"ordertList\":" + json + ",\"sign\":\"" + sign + "\"}";
        Log.d(TAG, "data:" + report);
        String endata = Base64Util.encode(report);
        String hosturl = host + "/coupon/sendCoupon?value=" + endata;
        Log.d(TAG, "sendCoupon url:" + hosturl);
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder()
                .url(hosturl)//请求接口。如果需要传参拼接到接口后面。
                .get()//默认就是GET请求，可以不写
                .build();
        // Only one report call is kept, and a newer report cancels the one in flight.
        if (mReportCall != null) {
            mReportCall.cancel();
        }
        mReportCall = client.newCall(request);
        mReportCall.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A null field means the CANCEL handler has already run, so the cancelled call's
                // failure is not retried.
                if (mReportCall == null) {
                    return; // cancel()
                }
                if (e != null) {
                    Log.d(TAG, "sendCoupon onFailure: " + e.toString());
                }
                // FaillResult carries the original json so that the SEND_RESULT_FAIL handler can
                // resend the same payload.
                FaillResult failResult = new FaillResult();
                failResult.setJson(json);
                failResult.setMsg("{\"ret\":\"0001\",\"msg\":\"网络异常\"}");
                Message msg = new Message();
                msg.what = SEND_RESULT_FAIL;
                msg.obj = failResult;
                mHandler.sendMessageDelayed(msg, requestInterval);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response != null) {
                    final String res = response.body().string();
                    Log.d(TAG, "sendCoupon onResponse: " + res);
                    if (!TextUtils.isEmpty(res) && response.code() == 200) {
                        try {
                            JSONObject obj = new JSONObject(res);
                            if (!obj.isNull("ret")) {
                                String ret = obj.getString("ret");
                                // Only ret "0000" counts as success. Any other ret, unparsable
                                // JSON, a non-200 code or an empty body all go down the delayed
                                // retry path.
                                if (ret.equals("0000")) {
                                    //上报成功
                                    Message msg = new Message();
                                    msg.what = SEND_RESULT;
                                    msg.obj = res;
                                    mHandler.sendMessage(msg);
                                } else {
                                    FaillResult failResult = new FaillResult();
                                    failResult.setJson(json);
                                    failResult.setMsg(res);
                                    Message msg = new Message();
                                    msg.what = SEND_RESULT_FAIL;
                                    msg.obj = failResult;
                                    mHandler.sendMessageDelayed(msg, requestInterval);
                                }
                            }
                        } catch (JSONException e) {
                            FaillResult failResult = new FaillResult();
                            failResult.setJson(json);
                            failResult.setMsg("{\"ret\":\"0001\",\"msg\":\"请求异常\"}");
                            Message msg = new Message();
                            msg.what = SEND_RESULT_FAIL;
                            msg.obj = failResult;
                            mHandler.sendMessageDelayed(msg, requestInterval);
                        }
                    } else {
                        FaillResult failResult = new FaillResult();
                        failResult.setJson(json);
                        failResult.setMsg("{\"ret\":\"0001\",\"msg\":\"网络异常\"}");
                        Message msg = new Message();
                        msg.what = SEND_RESULT_FAIL;
                        msg.obj = failResult;
                        mHandler.sendMessageDelayed(msg, requestInterval);
                    }
                } else {
                    FaillResult failResult = new FaillResult();
                    failResult.setJson(json);
                    failResult.setMsg("{\"ret\":\"0001\",\"msg\":\"网络异常\"}");
                    Message msg = new Message();
                    msg.what = SEND_RESULT_FAIL;
                    msg.obj = failResult;
                    mHandler.sendMessageDelayed(msg, requestInterval);
                }
            }
        });
    }

    public void openIntegralActivity() {
        // Nothing is launched, and the flag stays unset, when CoreManager has no context yet.
        Context context = CoreManager.getInstance().getContext();
        if(context != null) {
            isOpen = true;
            String appid = Utils.get_appid();
            String pcode = Utils.get_prjid();
            String lsn = Utils.get_lsn();
            String appver = Utils.get_app_ver();
            String channel = Utils.getChannel();
            // App id, project id, lsn, version and channel are joined into JSON, Base64-encoded
            // and passed to the page as the v parameter.
            String json = "{\"appid\":\"" + appid + "\",\"pid\":\"" + pcode + "\",\"lsn\":\"" + lsn + "\",\"appVer\":\"" + appver + "\",\"cha\":\"" + channel + "\"}";
            String url = "https://portal.example/jfdh/index.html?v=" + Base64Util.encode(json);
            Intent intent = new Intent(context, IntegralActivity.class);
            intent.putExtra("linkUrl", url);
            intent.putExtra("title", "移动积分兑换");
            context.startActivity(intent);
        }
    }

    public void setOnIntegralInterface(IntegralInterface onIntegralInterface) {
        this.onIntegralInterface = onIntegralInterface;
    }

    /**
     * The no-argument Handler binds to the looper of the thread that builds this manager, so that
     * thread must have one.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case QUERY:
                    Log.e(TAG, "requestCount:" + requestCount);
                    // With the count starting at 1, retries run at counts 1, 2 and 3. The fourth
                    // failure in a row, which is the fourth request, reports "" and resets the
                    // count.
                    if (requestCount <= 3) {
                        requestQuery();
                        requestCount++;
                    } else {
                        mHandler.removeMessages(QUERY);
                        //查询失败
                        requestCount = 1;
                        if (onIntegralInterface != null) {
                            onIntegralInterface.queryResult("");
                        }
                    }
                    break;
                case CANCEL:
                    // Calls are cancelled before their fields are nulled. Their failure callbacks
                    // then see null and skip rescheduling.
                    if (mCall != null) {
                        mCall.cancel();
                        mCall = null;
                    }
                    if (mReportCall != null) {
                        mReportCall.cancel();
                        mReportCall = null;
                    }
                    // A null token removes every pending message and callback, including delayed
                    // retries.
                    mHandler.removeCallbacksAndMessages(null);
                    break;
                case QUERY_RESULT:
                    integralData = (String)msg.obj;
                    if (onIntegralInterface != null) {
                        // Data is Base64-decoded before it reaches the listener. With no listener
                        // the raw value stays in integralData.
                        integralData = Base64Util.decode(integralData);
                        Log.e(TAG, "integralData:" + integralData);
                        onIntegralInterface.queryResult(integralData);
                    }
                    requestCount = 1;
                    break;
                case SEND_RESULT:
                    mHandler.removeMessages(SEND_RESULT);
                    String result = (String) msg.obj;
                    //上报成功
                    reportCount = 1;
                    if (onIntegralInterface != null) {
                        onIntegralInterface.reportResult(result);
                    }
                    break;
                case SEND_RESULT_FAIL:
                    // Each failure posts a new delayed message, so older ones are removed before
                    // the count is checked.
                    mHandler.removeMessages(SEND_RESULT_FAIL);
                    FaillResult failResult = (FaillResult) msg.obj;
                    // The same count pattern as QUERY: three resends, then the last failure
                    // message goes to the listener.
                    if (reportCount <= 3) {
                        reportIntegral(failResult.getJson());
                        reportCount++;
                    } else {
                        reportCount = 1;
                        if (onIntegralInterface != null) {
                            onIntegralInterface.reportResult(failResult.getMsg());
                        }
                    }
                    break;
                case SEND_RESULT_NULL:
                    mHandler.removeMessages(SEND_RESULT_NULL);
                    String nullData = (String) msg.obj;
                    if (onIntegralInterface != null) {
                        onIntegralInterface.reportResult(nullData);
                    }
                    break;
                default:
                    break;
            }
        }
    };

    Call mCall;
    Call mReportCall;

    /**
     * The lsn from Utils is sent as {"lsn":"..."}, Base64-encoded into the queryCoupon URL. A new
     * query cancels the previous one.
     */
    private void requestQuery() {
        String lsn = Utils.get_lsn();
        String json_str = "{\"lsn\":\"" + lsn + "\"}";
        Log.e(TAG, "lsn:" + json_str);
        String url = host + "/coupon/queryCoupon?value=" + Base64Util.encode(json_str);
        Log.d(TAG, "requestQuery url: " + url);

        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder()
                .url(url)//请求接口。如果需要传参拼接到接口后面。
                .get()//默认就是GET请求，可以不写
                .build();
        if (mCall != null) {
            mCall.cancel();
        }
        mCall = client.newCall(request);
        mCall.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if (mCall == null) {
                    return; // cancel()
                }
                if (e != null) {
                    Log.d(TAG, "requestQuery onFailure: " + e.toString());
                }
                // Network failures are retried after the interval through the QUERY message, which
                // counts attempts.
                mHandler.sendEmptyMessageDelayed(QUERY, requestInterval);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response != null) {
                    final String res = response.body().string();
                    Log.d(TAG, "requestQuery onResponse: " + res);
                    if (!TextUtils.isEmpty(res) && response.code() == 200) {
                        try {
                            JSONObject obj = new JSONObject(res);
                            if (!obj.isNull("ret")) {
                                String ret = obj.getString("ret");
                                // With ret "0000" and a non-empty data string, that string is
                                // passed on. Any other ret, or missing or empty data, yields "",
                                // which means no coupon rather than a retry.
                                if (ret.equals("0000") && !obj.isNull("data")) {
                                    String datajson = obj.getString("data");
                                    if (!TextUtils.isEmpty(datajson)) {
                                        //查询到优惠券数据
                                        Message msg = new Message();
                                        msg.what = QUERY_RESULT;
                                        msg.obj = datajson;
                                        mHandler.sendMessage(msg);
                                    } else {
                                        Message msg = new Message();
                                        msg.what = QUERY_RESULT;
                                        msg.obj = "";
                                        mHandler.sendMessage(msg);
                                    }
                                } else {
                                    //未查询到优惠卷
                                    Message msg = new Message();
                                    msg.what = QUERY_RESULT;
                                    msg.obj = "";
                                    mHandler.sendMessage(msg);
                                }
                            }
                        } catch (JSONException e) {
                            // Unparsable bodies, non-200 codes and empty bodies are treated like
                            // network failures and retried.
                            mHandler.sendEmptyMessageDelayed(QUERY, requestInterval);
                        }
                    } else {
                        mHandler.sendEmptyMessageDelayed(QUERY, requestInterval);
                    }
                } else {
                    mHandler.sendEmptyMessageDelayed(QUERY, requestInterval);
                }
            }
        });
    }
}
