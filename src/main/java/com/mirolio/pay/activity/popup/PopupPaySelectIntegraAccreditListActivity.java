/*
 * Shows a list of merchants whose points can be exchanged, and opens the account-binding screen
 * for the merchant the user taps. On creation it posts an encrypted query, then QTLHandler
 * decrypts the reply and parses it into entities that fill the list. A tapped row whose short name
 * contains none of the three carrier words opens the binding screen at once. Otherwise a phone
 * check goes through GetHttpServerDate, whose handler passes a "what 2" message to checkOperator,
 * and the screen opens only if the carrier code matches that row. The intent's extras bundle is
 * shared by every step and is passed on to the binding screen.
 */
package com.mirolio.pay.activity.popup;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mirolio.pay.activity.MResource;
import com.mirolio.pay.adapter.IntegralExchangeListAdapter;
import com.mirolio.pay.common.Common;
import com.mirolio.pay.dncryp.UXUNMSGEncrypt;
import com.mirolio.pay.entity.IntegralConvertSelectEntitiy;
import com.mirolio.pay.http.AsyncHttpClient;
import com.mirolio.pay.http.AsyncHttpUtils;
import com.mirolio.pay.http.GetHeadMsg;
import com.mirolio.pay.http.GetHttpServerDate;
import com.mirolio.pay.http.JsonHttpResponseHandler;
import com.mirolio.pay.util.DownLoadDialog;
import com.mirolio.pay.util.MyListView;
import com.mirolio.pay.util.Utils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * 兑换商户列表
 */
public class PopupPaySelectIntegraAccreditListActivity extends Activity {
    protected static final String TAG = PopupPaySelectIntegraAccreditListActivity.class
            .getSimpleName();
    /**
     * Set to the newest created instance in onCreate; nothing in this class clears it.
     */
    public static PopupPaySelectIntegraAccreditListActivity instance = null;
    private LinearLayout accreditLl;
    private MyListView lv;
    /**
     * Filled only by QTLHandler.onSuccess, which appends to it, and read by position in both click
     * paths and checkOperator.
     */
    private List<IntegralConvertSelectEntitiy> list = null;
    /**
     * Assigned when the list query is sent, passed to the phone check, and cancelled in onPause.
     */
    private AsyncHttpClient client_queryTgCustList = null;
    private IntegralConvertSelectEntitiy entity;
    private IntegralExchangeListAdapter adapter;
    private ImageView cancel_img;
    /**
     * Reset at the start of every checkOperator call, so a match from an earlier tap never carries
     * over.
     */
    private boolean operator_flag = false;
    /**
     * Index of the last tapped row, kept so the asynchronous carrier reply can be checked against
     * that row.
     */
    private int pos = 0;
    private TextView title_tv;
    /**
     * Static, so it is replaced each time onCreate runs; GetHttpServerDate gets it as its reply
     * target.
     */
    public static Handler mHandler;
    private GetHttpServerDate<IntegralConvertSelectEntitiy> getHttpData;
    private Bundle bundle;
    /**
     * Returning false lets the Handler's own handleMessage run after this callback, as the
     * Handler.Callback contract defines.
     */
    Handler.Callback callb = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                // msg.obj must be a String carrier code. It is checked against pos as it stands
                // when the message is handled, so a tap made before the reply arrives changes
                // which row is tested.
                case 2:
                    String data = (String) msg.obj;
                    checkOperator(data, pos);
                    break;

                default:
                    break;
            }
            return false;
        }
    };

    @Override
    protected void onPause() {
        super.onPause();
        // cancelAllRequests(true) also interrupts requests still in flight, so leaving the screen
        // can drop the list reply.
        if (client_queryTgCustList != null) {
            System.out.println("========================client_queryTgCustList退出成功！");
            client_queryTgCustList.cancelAllRequests(true);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(MResource.getIdByName(getApplicationContext(), "layout", "activity_popup_pay_select_integral_mode_list"));
        instance = this;
        Utils.addActivity(this);
        bundle = new Bundle();
        // The new Bundle is at once replaced by the intent's extras, so this activity must be
        // started with extras or the putString below fails on null.
        bundle = getIntent().getExtras();

        mHandler = new Handler(callb);
        getHttpData = new GetHttpServerDate<IntegralConvertSelectEntitiy>(
                this, mHandler);

        list = new ArrayList<IntegralConvertSelectEntitiy>();
        // Stored in the shared bundle before the request is built from it, and it stays there when
        // the bundle is forwarded to the binding screen.
        bundle.putString("isBind", "000");
        GetQueryUnionPointsReqMsg(getApplicationContext(), bundle);
        setviews();
        setListener();
    }

    /**
     * position is an index into list, taken from the clicked row. 00 means no operator was found,
     * and 01, 02 and 03 must match a merchant name containing the same carrier word.
     */
    protected void checkOperator(String operatorCode, int position) {
        // A code other than 00 to 03 matches no branch, so the flag stays false and nothing is
        // shown or opened.
        operator_flag = false;
        // For 00 only a dialog is shown; the row is not checked.
        if ("00".equals(operatorCode)) {
            Utils.pwdErrorDialog(this, "暂未获取到您手机号的运营商信息，请联系客服确认！");
        } else if ("01".equals(operatorCode)) {// 中国移动
            // Example: code 01 with a short name containing 移动 sets the flag; the same code on a
            // 联通 merchant shows the dialog instead.
            if (list != null && list.size() > 0 && list.get(position).getSimpleName().contains("移动"))
                operator_flag = true;
            else {
                operator_flag = false;
                Utils.pwdErrorDialog(this, "您的手机号不是移动号码，请更换其他商户进行绑定！");
            }
        } else if ("02".equals(operatorCode)) {// 中国联通
            if (list != null && list.size() > 0 && list.get(position).getSimpleName().contains("联通"))
                operator_flag = true;
            else {
                operator_flag = false;
                Utils.pwdErrorDialog(this, "您的手机号不是移动号码，请更换其他商户进行绑定！");
            }
        } else if ("03".equals(operatorCode)) {// 中国电信
            if (list != null && list.size() > 0 && list.get(position).getSimpleName().contains("电信"))
                operator_flag = true;
            else {
                operator_flag = false;
                Utils.pwdErrorDialog(this, "您的手机号不是移动号码，请更换其他商户进行绑定！");
            }
        }
        // The launch matches the direct path in onItemClick, so the binding screen gets the same
        // extras either way.
        if (operator_flag) {
            Intent intent = new Intent(PopupPaySelectIntegraAccreditListActivity.this, PopupPayIntegralAccountBoundActivity.class);
            IntegralConvertSelectEntitiy detail = list.get(position);
            // Overwrites the entity left by any earlier tap, since the one shared bundle is
            // reused.
            bundle.putSerializable("entityIntegral", detail);
            bundle.putString("bindType", "1");
            intent.putExtras(bundle);
            startActivity(intent);
        }
    }

    /**
     * 初始化View
     */
    private void setviews() {
        // Resource ids are looked up by name at run time through MResource rather than from
        // generated constants.
        cancel_img = (ImageView) findViewById(MResource.getIdByName(getApplicationContext(), "id", "paymentdetails_popupwindow_cancel"));
        accreditLl = (LinearLayout) findViewById(MResource.getIdByName(getApplicationContext(), "id", "integral_account_add_ll"));
        lv = (MyListView) findViewById(MResource.getIdByName(getApplicationContext(), "id", "activity_popup_pay_select_integral_mode_list_lv"));
    }

    private void setListener() {
        cancel_img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                finish();
            }
        });
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                pos = position;
                // A tap judged too fast is dropped, but pos has already been updated to it.
                if (Utils.isFastClick()) {
                    // repeated clicks are ignored
                } else {
                    // A short name containing any of the three carrier words needs the phone
                    // check; for example a name with 电信 goes to the else branch, and a name with
                    // none of them binds directly.
                    if (!list.get(position).getSimpleName().contains("移动") && !list.get(position).getSimpleName().contains("联通") && !list.get(position).getSimpleName().contains("电信")) {
                        Intent intent = new Intent(PopupPaySelectIntegraAccreditListActivity.this, PopupPayIntegralAccountBoundActivity.class);
                        IntegralConvertSelectEntitiy detail = list.get(position);
                        bundle.putSerializable("entityIntegral", detail);
                        bundle.putString("bindType", "1");
                        intent.putExtras(bundle);
                        startActivity(intent);
                    } else
                        getHttpData.GetCheckPhoneReqMsg(client_queryTgCustList, PopupPaySelectIntegraAccreditListActivity.this, bundle);
                }
            }
        });
    }

    protected void setDatas() {
        // A fresh adapter is built over the whole list each time, so rows reflect every entry
        // appended so far.
        adapter = new IntegralExchangeListAdapter(PopupPaySelectIntegraAccreditListActivity.this, list, false);
        lv.setAdapter(adapter);
    }

    /**
     * Callback for the merchant-list query sent by GetQueryUnionPointsReqMsg.
     */
    JsonHttpResponseHandler QTLHandler = new JsonHttpResponseHandler() {
        @Override
        public void onStart() {
            super.onStart();
            Log.i("info", "onStart");
        }

        @Override
        public void onFailure(int statusCode, Header[] headers,
                              Throwable throwable, JSONObject errorResponse) {
            // On a failure with a JSON body, the user sees an error dialog and the progress dialog
            // is dismissed.
            super.onFailure(statusCode, headers, throwable, errorResponse);
            Log.i("onfailure====解析查询兑换商户列表报文返回报文" + errorResponse,
                    throwable.toString());
            Utils.ErrorClossDialog(
                    PopupPaySelectIntegraAccreditListActivity.this,
                    "连接超时,请检查您的网络。"+"请查看订单详情!");
            DownLoadDialog.dismissProgressDialog();
        }

        @Override
        public void onFailure(int statusCode, Header[] headers,
                              String responseString, Throwable throwable) {
            // This overload, for a failure with a plain-text body, only logs.
            super.onFailure(statusCode, headers, responseString, throwable);
            Log.i("info", "onFailure");
        }

        @Override
        public void onFinish() {
            super.onFinish();
            System.out.println("========onFinish");
            Log.i("info", "onFinish");
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
            super.onSuccess(statusCode, headers, response);
            // The reply body is encrypted, so it is decrypted into a JSON string before any
            // parsing.
            String strResponse = UXUNMSGEncrypt.getInstance().decrypt(response);
            Log.i("TAG", "查询兑换商户列表请求报文返回报文：" + strResponse);

            // These are declared outside the loop, so a field that is absent or null in one item
            // keeps the previous item's value. For example, if item 1 has logo "a" and item 2 has
            // no logo, item 2 also gets "a".
            String custName = null, balance = null, feesrate = null, custId = null;
            String custNo = null, logo = null, custType = null;
            String consumeValue = null, pointsType = null, simpleName = null;
            try {
                // Dismissed before parsing starts, so it closes even when the JSON below throws.
                DownLoadDialog.dismissProgressDialog();
                JSONObject jsonObject = new JSONObject(strResponse);
                // The status sits at unionPointRspMsg.msgrsp.retcode; a missing key throws
                // JSONException and ends in the catch below.
                JSONObject msgrspJSON = jsonObject.getJSONObject("unionPointRspMsg");
                JSONObject msgrspJSON1 = msgrspJSON.getJSONObject("msgrsp");
                String retcode = msgrspJSON1.getString("retcode");
                // The value is discarded, but getString still throws if retshow is absent, which
                // sends the reply to the catch.
                msgrspJSON1.getString("retshow");
                // Only retcode 0000 counts as success and is parsed for merchants.
                if ("0000".equals(retcode)) {
                    Object unionpoints = msgrspJSON1.get("unionpoints");
                    // unionpoints may be an array of merchants or a single merchant object; any
                    // other type adds nothing.
                    if (unionpoints instanceof JSONArray) {
                        JSONArray jsonArray = msgrspJSON1.getJSONArray("unionpoints");
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject object = jsonArray.getJSONObject(i);

                            if (!object.isNull("custName"))
                                custName = object.getString("custName");
                            if (!object.isNull("balance"))
                                balance = object.getString("balance");
                            if (!object.isNull("feesrate"))
                                feesrate = object.getString("feesrate");
                            if (!object.isNull("custId"))
                                custId = object.getString("custId");
                            if (!object.isNull("custNo"))
                                custNo = object.getString("custNo");
                            if (!object.isNull("logo"))
                                logo = object.getString("logo");
                            if (!object.isNull("custType"))
                                custType = object.getString("custType");
                            if (!object.isNull("consumeValue"))
                                consumeValue = object.getString("consumeValue");
                            if (!object.isNull("pointsType"))
                                pointsType = object.getString("pointsType");
                            if (!object.isNull("simpleName"))
                                simpleName = object.getString("simpleName");
                            // The eighth constructor argument is always passed as an empty string.
                            entity = new IntegralConvertSelectEntitiy(custName, balance, feesrate, custId, custNo, logo, custType, "", consumeValue, pointsType, simpleName);
                            list.add(entity);
                        }
                    } else if (unionpoints instanceof JSONObject) {
                        JSONObject object = msgrspJSON1.getJSONObject("unionpoints");

                        if (!object.isNull("custName"))
                            custName = object.getString("custName");
                        if (!object.isNull("balance"))
                            balance = object.getString("balance");
                        if (!object.isNull("feesrate"))
                            feesrate = object.getString("feesrate");
                        if (!object.isNull("custId"))
                            custId = object.getString("custId");
                        if (!object.isNull("custNo"))
                            custNo = object.getString("custNo");
                        if (!object.isNull("logo"))
                            logo = object.getString("logo");
                        if (!object.isNull("custType"))
                            custType = object.getString("custType");
                        if (!object.isNull("consumeValue"))
                            consumeValue = object.getString("consumeValue");
                        if (!object.isNull("pointsType"))
                            pointsType = object.getString("pointsType");
                        if (!object.isNull("simpleName"))
                            simpleName = object.getString("simpleName");
                        entity = new IntegralConvertSelectEntitiy(custName, balance, feesrate, custId, custNo, logo, custType, "", consumeValue, pointsType, simpleName);
                        list.add(entity);
                    }
                    // The adapter is attached only when at least one entry exists, so an empty
                    // success leaves the list view without an adapter and shows no message.
                    if (list != null && list.size() > 0) {
                        setDatas();
                    }
                } else {
                    // A non-success code shows the no-data toast only when nothing was loaded
                    // before.
                    if (list == null || list.size() == 0) {
                        Utils.ToastCenter(getApplicationContext(), "暂无数据！");
                    }
                }
            } catch (JSONException e) {
                // A malformed reply is treated like a failure code: the toast appears only if the
                // list is still empty.
                if (list == null || list.size() == 0) {
                    Utils.ToastCenter(getApplicationContext(), "暂无数据！");
                }
                e.printStackTrace();
            }
        }
    };

    /**
     * 查询积分商户列表请求
     */
    private void GetQueryUnionPointsReqMsg(Context context, Bundle bundle) {
        // Closed either in QTLHandler.onSuccess or in the onFailure overload that has a JSON body.
        DownLoadDialog.showMyProgressDialog(this, "示例钱包");
        // The request body is built from the shared bundle, which already holds isBind by this
        // point.
        String reqMsg = GetHeadMsg.GetQueryUnionPointsReqMsg(
                "unionPointReqMsg", bundle, this).toString();
        try {
            // The client is kept in a field so onPause can cancel it and the phone check can reuse
            // it.
            client_queryTgCustList = AsyncHttpUtils.getHttpClient();
            // 20000 ms is 20 seconds.
            client_queryTgCustList.setTimeout(20000);// 设置连接超时
            // Arguments are 1 retry and 10 * 1000 = 10000 ms.
            client_queryTgCustList.setMaxRetriesAndTimeout(1, 10 * 1000);// 设置重试次数和重试间隔
            // Sent to Common.QUERYUNIONPOINTS, with QTLHandler receiving the result.
            AsyncHttpUtils.post(context, reqMsg,
                    QTLHandler, Common.QUERYUNIONPOINTS);
        } catch (Exception ex) {
            // A failure while setting up the request is only printed and not shown to the user.
            ex.printStackTrace();
        }
    }

}
