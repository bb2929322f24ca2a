/*
 * Collects a credit card's holder name, ID number, expiry, three-digit back number and reserved
 * phone in a popup activity, checks them locally, and then makes two chained server calls before
 * moving on. The extras bundle from the launching intent is the shared state. check() adds the
 * validated fields to it, the Next click adds the phone, and the first response handler adds the
 * operation flags. The second handler adds seqid and seqToken, then the whole bundle is passed to
 * PopupAddBankCardSendCodeActivity. The expiry is picked in a dialog whose buttons send their
 * clicks to the same onClick as the main views, and onPause cancels any request still pending.
 */
package com.mirolio.pay.activity.popup;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mirolio.pay.activity.MResource;
import com.mirolio.pay.common.Common;
import com.mirolio.pay.dncryp.UXUNMSGEncrypt;
import com.mirolio.pay.entity.BankCardEntity;
import com.mirolio.pay.http.AsyncHttpClient;
import com.mirolio.pay.http.AsyncHttpUtils;
import com.mirolio.pay.http.GetHeadMsg;
import com.mirolio.pay.http.JsonHttpResponseHandler;
import com.mirolio.pay.util.DownLoadDialog;
import com.mirolio.pay.util.Utils;

import java.util.ArrayList;
import java.util.Calendar;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 添加信用卡弹窗：填写持卡人信息、有效期、卡背面三位数字与预留手机号
 */
public class PopupAddCreditCardActivity extends Activity implements View.OnClickListener {

    /**
     * Assigned in onCreate, so it refers to the most recently created instance of this popup.
     */
    public static PopupAddCreditCardActivity instance; //添加信用卡类型


    private EditText name_et, idcard_et, phone_et, num_et;
    private TextView validity_tv;
    private ImageView cancel_img;
    private Button next_btn, cancelBtn, sure_btn;
    private String url = "";
    private TextView month_tv, year_tv;
    private ImageButton month_add_btn, year_add_btn, month_sub_btn, year_sub_btn;//+，-按钮
    /**
     * Month and Year hold the dialog's raw text at the moment a button is pressed, and monthStr
     * and yearStr hold the two-digit text written back to it.
     */
    private String Month, Year, monthStr, yearStr;
    /**
     * year_int holds the first two digits of a four-digit year, for example 20 for 2026. It is
     * used to rebuild the full year from the two-digit year kept in the expiry text. mYear is the
     * current calendar year and is the lower limit for the year-minus button.
     */
    private int monthInt, yearInt, year_int, mYear, mMonth;
    private String code;
    private AlertDialog dlg;
    private TextView termsTv;

    /**
     * bundle is the intent's extras object itself. Every step writes into it, and it is finally
     * forwarded as the next activity's extras.
     */
    private Bundle bundle, bundleUrl;
    private String phone, name, idcard, expired, cvn2, bankcard;
    /**
     * checkFlag means name and ID are prefilled and locked. xflag is the result of the last
     * check() call and is true only when every field passed.
     */
    private boolean checkFlag = false, validity_flag;
    private boolean xflag = true;
    private LinearLayout nameLL, idcardLL;
    private SharedPreferences sp;
    private ArrayList<BankCardEntity> list = null;
    /**
     * The clients are kept in fields only so that onPause can cancel their requests.
     */
    private AsyncHttpClient client_memberAcc, client_quickPaySendCode;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(MResource.getIdByName(getApplicationContext(), "layout",
                "activity_popuppay_add_credit_card_bankcard2"));
        instance = this;
        Utils.addActivity(this);

        // The launching intent must carry extras, because the reads below call methods on the
        // bundle without a null test.
        bundle = getIntent().getExtras();
        list = Common.list;

        checkFlag = bundle.getBoolean("checkFlag");
        validity_flag = bundle.getBoolean("validity_flag");
        bankcard = bundle.getString("bankcard");
        setViews();
    }

    protected void onPause() {
        super.onPause();
        if (client_memberAcc != null) {
            System.out.println("========================client_memberAcc退出成功！");
            // Passing true allows requests that are already running to be interrupted, not just
            // queued ones.
            client_memberAcc.cancelAllRequests(true);
        }
        if (client_quickPaySendCode != null) {
            System.out.println("========================client_quickPaySendCode退出成功！");
            client_quickPaySendCode.cancelAllRequests(true);
        }
    }

    private void setViews() {
        cancel_img = (ImageView) findViewById(MResource.getIdByName(
                getApplicationContext(), "id", "paymentdetails_popupwindow_cancel"));
        name_et = (EditText) findViewById(MResource.getIdByName(getApplicationContext(), "id",
                "pay_add_bankcard_popup_name_et"));
        idcard_et = (EditText) findViewById(MResource.getIdByName(
                getApplicationContext(), "id", "pay_add_bankcard_popup_idcard_et"));
        validity_tv = (TextView) findViewById(MResource.getIdByName(getApplicationContext(), "id",
                "pay_add_bankcard_popup_validity_tv"));
        num_et = (EditText) findViewById(MResource.getIdByName(getApplicationContext(), "id",
                "pay_add_bankcard_popup_numb_et"));
        phone_et = (EditText) findViewById(MResource.getIdByName(getApplicationContext(), "id",
                "pay_add_bankcard_popup_phone_et"));
        next_btn = (Button) findViewById(MResource.getIdByName(getApplicationContext(), "id",
                "paymentdetails_popupwindow_surepay_btn"));
        nameLL = (LinearLayout) findViewById(MResource.getIdByName(getApplicationContext(), "id",
                "paymentdetails_popupwindow_rl2"));
        idcardLL = (LinearLayout) findViewById(MResource.getIdByName(getApplicationContext(), "id",
                "paymentdetails_popupwindow_rl4"));
        termsTv = (TextView) findViewById(MResource.getIdByName(getApplicationContext(), "id",
                "pay_add_bankcard_popup_poster_text2"));

        cancel_img.setOnClickListener(this);
        validity_tv.setOnClickListener(this);
        next_btn.setOnClickListener(this);
        termsTv.setOnClickListener(this);
        // Spaces inserted for display are removed again everywhere the phone number is read.
        Utils.phoneNoAddSpace(phone_et);
        // In prefilled mode the name and ID come from the extras, are shown in the hint colour on
        // a popup background, and lose their key listeners so they cannot be typed into. The phone
        // is shown through Utils.getMobileString. The Next click treats a value containing '*' as
        // this prefilled form and sends the raw phoneNom value instead.
        if (checkFlag) {
            if (!TextUtils.isEmpty(bundle.getString("memberName"))) {
                name_et.setText(bundle.getString("memberName"));
            } else {
                name_et.setText("");
            }
            if (!TextUtils.isEmpty(bundle.getString("idNo"))) {
                idcard_et.setText(bundle.getString("idNo"));
            } else {
                idcard_et.setText("");
            }
            name_et.setTextColor(getResources().getColor(MResource.getIdByName(getApplicationContext(), "color",
                    "pay_set_pwd_hint_text_color")));
            idcard_et.setTextColor(getResources().getColor(MResource.getIdByName(
                    getApplicationContext(), "color", "pay_set_pwd_hint_text_color")));
            nameLL.setBackgroundResource(MResource.getIdByName(getApplicationContext(), "color",
                    "paymentdetails_popupwindow_background"));
            idcardLL.setBackgroundResource(MResource.getIdByName(getApplicationContext(), "color",
                    "paymentdetails_popupwindow_background"));
            if (!TextUtils.isEmpty(bundle.getString("phoneNom"))) {
                phone_et.setText(Utils.getMobileString(bundle
                        .getString("phoneNom")));
            } else {
                phone_et.setText("");
            }
            name_et.setKeyListener(null);
            idcard_et.setKeyListener(null);

        }

        // Runs before the delete key is applied to the text.
        phone_et.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // 删除键清空带掩码的预留手机号
                if (keyCode == KeyEvent.KEYCODE_DEL) {
                    // An 11-character value containing '*' is the prefilled form, so the whole
                    // field is cleared rather than one character deleted. Returning false still
                    // lets the normal delete run on the field.
                    phone = phone_et.getText().toString().replace(" ", "");
                    if (phone.length() == 11) {
                        if (phone.contains("*")) {
                            phone_et.setText("");
                        }
                    }

                }
                return false;
            }
        });
    }

    public void onClick(View view) {

        if (view.getId() == MResource.getIdByName(getApplicationContext(), "id",
                "pay_add_bankcard_popup_validity_tv")) {// 有效期

            showValidityDialog(PopupAddCreditCardActivity.this);

        } else if (view.getId() == MResource.getIdByName(getApplicationContext(), "id",
                "paymentdetails_popupwindow_surepay_btn")) {// 下一步
            // Ignores rapid repeat taps so that a second validation request is not started.
            if (Utils.isFastClick()) {
                return;
            }

            // check() refreshes phone and xflag, so the phone test below always sees the current
            // field value.
            check();
            if (xflag) {
                // Example: a displayed value of 138****1234 is not a usable number, so the
                // original phoneNom extra is sent; otherwise the typed digits are sent without
                // spaces.
                if (phone.contains("*")) {
                    bundle.putString("phone", bundle.getString("phoneNom"));
                } else {
                    bundle.putString("phone", phone.replace(" ", ""));
                }
                // The progress dialog is dismissed by CheckMsgHandler on success or on the JSON
                // failure callback.
                DownLoadDialog.showMyProgressDialog(this, "示例支付");
                GetvalidateCardInfoReqMsg(getApplicationContext(), bundle);
            }
        } else if (view.getId() == MResource.getIdByName(getApplicationContext(), "id",
                "month_add_btn")) {// 月+
            Month = month_tv.getText().toString();
            // Wraps from December to January: 12 becomes 13, which fails the test, so the month is
            // 1 and is shown as "01".
            if (Integer.parseInt(Month) + 1 <= 12) {
                monthInt = Integer.parseInt(Month) + 1;
            } else {
                monthInt = 1;
            }
            // Pads to two digits, so 9 is shown as "09" and 10 as "10".
            if (monthInt >= 10) {
                monthStr = monthInt + "";
            } else {
                monthStr = "0" + monthInt;
            }
            month_tv.setText(monthStr);
        } else if (view.getId() == MResource.getIdByName(getApplicationContext(), "id",
                "year_add_btn")) {// 年+
            Year = year_tv.getText().toString();
            // The year text is always four digits here. Example: 2026 gives year_int 20 and
            // yearStr "26", so "2026" is written back. Going from 2099 gives 2100, shown as 21
            // followed by "00". There is no upper limit.
            yearInt = Integer.parseInt(Year) + 1;
            String year = String.valueOf(yearInt);
            year_int = Integer.valueOf(year.substring(0, 2));
            int shortYear = Integer.valueOf(String.valueOf(yearInt).substring(2)).intValue();
            // The last two digits of a four-digit year are at most 99, so the "00" branch is only
            // reached if the year is not four digits.
            if (shortYear <= 99) {
                yearStr = String.valueOf(yearInt).substring(2);
            } else {
                yearStr = "00";
            }
            year_tv.setText(year_int + yearStr);
        } else if (view.getId() == MResource.getIdByName(getApplicationContext(), "id",
                "month_sub_btn")) {// 月-
            Month = month_tv.getText().toString();
            // Wraps from January to December: 1 minus 1 is 0, which fails the test, so the month
            // becomes 12.
            if (Integer.parseInt(Month) - 1 > 0) {
                monthInt = Integer.parseInt(Month) - 1;
            } else {
                monthInt = 12;
            }
            if (monthInt >= 10) {
                monthStr = monthInt + "";
            } else {
                monthStr = "0" + monthInt;
            }
            month_tv.setText(monthStr);
        } else if (view.getId() == MResource.getIdByName(getApplicationContext(), "id",
                "year_sub_btn")) {// 年-
            Year = year_tv.getText().toString();
            yearInt = Integer.parseInt(Year) - 1;
            // Stops at the current year, so a year earlier than mYear can never be chosen. mYear
            // is set when the dialog opens, before these buttons exist.
            if (yearInt < mYear) {
                return;
            }
            String year = String.valueOf(yearInt);
            year_int = Integer.valueOf(year.substring(0, 2));
            int shortYear = Integer.valueOf(String.valueOf(yearInt).substring(2)).intValue();
            if (shortYear <= 99) {
                yearStr = String.valueOf(yearInt).substring(2);
            } else {
                yearStr = "00";
            }
            year_tv.setText(year_int + yearStr);

        } else if (view.getId() == MResource.getIdByName(getApplicationContext(), "id",
                "register_dialog_rbtn_ok")) {// 确定
            Month = month_tv.getText().toString();
            Year = year_tv.getText().toString();
            // Stores the expiry as MM/YY. For example, month "07" and year "2027" give "07/27",
            // which check() turns into "0727".
            validity_tv.setText(Month + "/" + Year.substring(2));
            dlg.dismiss();
        } else if (view.getId() == MResource.getIdByName(getApplicationContext(), "id",
                "register_dialog_rbtn_cancel")) {// 取消
            // Cancel leaves any expiry chosen earlier unchanged.
            dlg.dismiss();
        } else if (view.getId() == MResource.getIdByName(getApplicationContext(), "id",
                "pay_add_bankcard_popup_poster_text2")) {//服务协议
            loadingService();
        } else if (view.getId() == MResource.getIdByName(getApplicationContext(), "id",
                "paymentdetails_popupwindow_cancel")) {//取消
            finish();
        }

    }

    /**
     * Opens the service agreement page. This popup stays on the back stack underneath it.
     */
    private void loadingService() {    //加载服务协议
        Intent intent = new Intent();
        intent.setClass(PopupAddCreditCardActivity.this, PopupWebAddBankCardActivity.class);
        startActivity(intent);
    }

    /**
     * Tests the fields in a fixed order and stops at the first failure with a toast and xflag set
     * to false. In that case nothing is written to the bundle. The phone is not stored here; the
     * Next click stores it, because the masked form must be replaced first.
     */
    protected void check() {
        name = name_et.getText().toString().trim();
        idcard = idcard_et.getText().toString().replace(" ", "");
        phone = phone_et.getText().toString().replace(" ", "");
        expired = validity_tv.getText().toString().replace("/", "");
        cvn2 = num_et.getText().toString().trim();
        xflag = true;
        if (TextUtils.isEmpty(name)) {
            xflag = false;
            Utils.ToastCenter(getApplicationContext(), "持卡人姓名不能为空！");
            return;
        } else if (TextUtils.isEmpty(idcard)) {
            xflag = false;
            Utils.ToastCenter(getApplicationContext(), "身份证号不能为空！");
            return;
        } else if (idcard.length() != 15 && idcard.length() != 18) {
            xflag = false;
            Utils.ToastCenter(getApplicationContext(), "身份证号格式不正确！");
            return;
        } else if (TextUtils.isEmpty(expired)) {
            xflag = false;
            Utils.ToastCenter(getApplicationContext(), "信用卡有效期不能为空！");
            return;
        } else if (TextUtils.isEmpty(cvn2)) {
            xflag = false;
            Utils.ToastCenter(getApplicationContext(), "卡背面三位数字不能为空！");
            return;
        } else if (3 != cvn2.length()) {
            xflag = false;
            Utils.ToastCenter(getApplicationContext(), "卡背面三位数字位数不正确！");
            return;
        } else if (TextUtils.isEmpty(phone)) {
            xflag = false;
            Utils.ToastCenter(getApplicationContext(), "手机号不能为空！");
            return;
        } else if (11 != phone.length()) {
            xflag = false;
            Utils.ToastCenter(getApplicationContext(), "银行预留手机号为11位！");
            return;
        }
        bundle.putString("name", name);
        bundle.putString("idCard", idcard);
        bundle.putString("expired", expired);
        bundle.putString("cvn2", cvn2);

    }

    /**
     * Builds the validation request from the bundle's fields and posts it to
     * Common.VALIDATECARDINFO, with CheckMsgHandler receiving the reply. The timeout is 20000 ms
     * and there is one retry after 10000 ms.
     */
    private void GetvalidateCardInfoReqMsg(final Context context,
                                           final Bundle bundle) {
        String reqMsg = GetHeadMsg.GetvalidateCardInfoReqMsg("memberAccReqMsg",
                bundle, PopupAddCreditCardActivity.this).toString();
        try {
            client_memberAcc = AsyncHttpUtils.getHttpClient();
            client_memberAcc.setTimeout(20000);
            client_memberAcc.setMaxRetriesAndTimeout(1, 10000);
            AsyncHttpUtils.post(context, reqMsg, CheckMsgHandler,// 请求后台
                    Common.VALIDATECARDINFO);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Called only from CheckMsgHandler after a successful validation. That handler has already
     * dismissed the first progress dialog, so a new one is shown here.
     */
    private void GetSendCodeHttp(final Context context, final Bundle bundle) {
        DownLoadDialog.showMyProgressDialog(this, "示例支付");// 加载对话框
        String reqMsg = GetHeadMsg.GetSendCodeAgainReqMsg("quickPaySendCodeReqMsg",
                bundle, PopupAddCreditCardActivity.this).toString();
        try {
            client_quickPaySendCode = AsyncHttpUtils.getHttpClient();
            client_quickPaySendCode.setTimeout(20000);
            client_quickPaySendCode.setMaxRetriesAndTimeout(1, 10000);
            AsyncHttpUtils.post(context, reqMsg, SendCodeHandler,// 请求后台
                    Common.SENDCODENO);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 信用卡有效期对话框
     */
    @SuppressWarnings("deprecation")
    private void showValidityDialog(Activity context) {
        // mMonth from Calendar is zero-based, so 1 is added below; for example, MONTH 6 gives
        // "07".
        dlg = new AlertDialog.Builder(context).create();
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        RelativeLayout layout = (RelativeLayout) inflater.inflate(MResource
                        .getIdByName(getApplicationContext(), "layout",
                                "dialog_add_credit_card_validity"),
                null);
        dlg.setView(layout);
        dlg.show();
        Window window = dlg.getWindow();

        // The widgets below are looked up in the window content set here after show(), and their
        // clicks are routed to this activity's onClick.
        window.setContentView(MResource.getIdByName(getApplicationContext(), "layout",
                "dialog_add_credit_card_validity"));
        month_tv = (TextView) window.findViewById(MResource.getIdByName(
                getApplicationContext(), "id", "month_tv"));
        year_tv = (TextView) window.findViewById(MResource.getIdByName(getApplicationContext(), "id",
                "year_tv"));
        month_add_btn = (ImageButton) window.findViewById(MResource
                .getIdByName(getApplicationContext(), "id", "month_add_btn"));
        year_add_btn = (ImageButton) window.findViewById(MResource.getIdByName(
                getApplicationContext(), "id", "year_add_btn"));
        month_sub_btn = (ImageButton) window.findViewById(MResource
                .getIdByName(getApplicationContext(), "id", "month_sub_btn"));
        year_sub_btn = (ImageButton) window.findViewById(MResource.getIdByName(
                getApplicationContext(), "id", "year_sub_btn"));
        cancelBtn = (Button) window.findViewById(MResource.getIdByName(
                getApplicationContext(), "id", "register_dialog_rbtn_cancel"));
        sure_btn = (Button) window.findViewById(MResource.getIdByName(
                getApplicationContext(), "id", "register_dialog_rbtn_ok"));

        month_add_btn.setOnClickListener(this);
        year_add_btn.setOnClickListener(this);
        month_sub_btn.setOnClickListener(this);
        year_sub_btn.setOnClickListener(this);
        sure_btn.setOnClickListener(this);
        cancelBtn.setOnClickListener(this);
        Calendar calendar = Calendar.getInstance();
        mYear = calendar.get(Calendar.YEAR);
        mMonth = calendar.get(Calendar.MONTH);
        if ((mMonth + 1) >= 10) {
            monthStr = (mMonth + 1) + "";
        } else {
            monthStr = "0" + (mMonth + 1);
        }
        String validite = validity_tv.getText().toString().trim()
                .replace("/", "");
        // The first opening, with no expiry yet, shows the current month and year and sets
        // year_int from the current year. Later openings reuse that year_int to rebuild the year.
        // For example, "07/27" with year_int 20 shows month "07" and year "2027".
        if (TextUtils.isEmpty(validite)) {
            month_tv.setText(monthStr);
            year_tv.setText(mYear + "");
            String year = String.valueOf(mYear);
            year_int = Integer.parseInt(year.substring(0, 2));
        } else {
            month_tv.setText(validite.substring(0, 2));
            year_tv.setText(year_int + "" + validite.substring(2));
        }
    }

    /**
     * Handles the reply to the four-element validation request. Only a retcode of "0000" continues
     * to the send-code request.
     */
    JsonHttpResponseHandler CheckMsgHandler = new JsonHttpResponseHandler() {
        public void onStart() {
            super.onStart();
            Log.i("info", "onStart");
        }

        @Override
        public void onFinish() {
            super.onFinish();
            System.out.println("========onFinish");

            Log.i("info", "onFinish");
        }

        public void onSuccess(int statusCode, Header[] headers,
                              JSONObject response) {
            super.onSuccess(statusCode, headers, response);
            // Dismissed before parsing, so a parse error or a rejected retcode leaves no progress
            // dialog on screen.
            DownLoadDialog.dismissProgressDialog();
            String json = UXUNMSGEncrypt.getInstance().decrypt(
                    response);

            Log.i("TAG", "身份验证返回报文：" + json);
            JSONObject responseObject;
            try {
                responseObject = new JSONObject(json);
                // The reply must contain memberAccRspMsg.msgrsp with retcode and retshow. If any
                // key is missing, a JSONException is raised and the flow stops with only a stack
                // trace.
                JSONObject resultObj = responseObject.getJSONObject("memberAccRspMsg");
                JSONObject msgrspObj = resultObj.getJSONObject("msgrsp");
                String retcode = msgrspObj.getString("retcode");
                String retshow = msgrspObj.getString("retshow");
                if ("0000".equals(retcode)) {
                    // These two flags go into the same bundle that is sent with the send-code
                    // request.
                    bundle.putString("operate", "1");
                    bundle.putString("reqWay", "0");
                    GetSendCodeHttp(getApplicationContext(), bundle);
                } else {
                    // For any retcode other than "0000", the server's retshow text is shown and
                    // the user stays on this form.
                    Toast.makeText(getApplicationContext(), retshow, 1000)
                            .show();
                }


            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        // The string-body failure callback only logs; it does not dismiss the progress dialog.
        @Override
        public void onFailure(int statusCode, Header[] headers,
                              String responseString, Throwable throwable) {
            super.onFailure(statusCode, headers, responseString, throwable);
            Log.i("info", "onFailure");
        }

        @Override
        public void onFailure(int statusCode, Header[] headers,
                              Throwable throwable, JSONObject errorResponse) {
            // A JSON-body failure is reported as a connection timeout, and the progress dialog is
            // dismissed.
            super.onFailure(statusCode, headers, throwable, errorResponse);
            Log.i("onfailure====解析验证四要素信息返回报文" + errorResponse, throwable.toString());
            Utils.pwdErrorDialog(PopupAddCreditCardActivity.this,"连接超时\n请检查您的网络。");
            DownLoadDialog.dismissProgressDialog();
        }

    };

    /**
     * Handles the reply to the send-code request. On "0000" it opens the code-entry activity with
     * the full bundle.
     */
    JsonHttpResponseHandler SendCodeHandler = new JsonHttpResponseHandler() {
        public void onStart() {
            super.onStart();
            Log.i("info", "onStart");
        }

        @Override
        public void onFinish() {
            super.onFinish();
            Log.i("info", "onFinish");
        }

        public void onSuccess(int statusCode, Header[] headers,
                              JSONObject response) {
            super.onSuccess(statusCode, headers, response);
            DownLoadDialog.dismissProgressDialog();
            String json = UXUNMSGEncrypt.getInstance().decrypt(
                    response);
            // 报文含 seqToken，不写入日志
            Log.i("TAG", "身份验证返回报文：");
            JSONObject responseObject;
            try {
                responseObject = new JSONObject(json);
                JSONObject resultObj = responseObject
                        .getJSONObject("quickPaySendCodeRspMsg");
                JSONObject msgrspObj = resultObj.getJSONObject("msgrsp");
                String retcode = msgrspObj.getString("retcode");
                String retshow = msgrspObj.getString("retshow");
                // seqid and seqToken are stored whenever present, even when the retcode is not
                // "0000". seqToken is read only when seqid exists.
                if (!msgrspObj.isNull("seqid")) {
                    String seqid = msgrspObj.getString("seqid");
                    bundle.putString("seqid", seqid);
                    if (!msgrspObj.isNull("seqToken")) {
                        String seqToken = msgrspObj.getString("seqToken");
                        bundle.putString("seqToken", seqToken);
                    }
                }

                // When bundle is null, a timeout prompt is shown instead of navigating.
                if ("0000".equals(retcode)) {
                    if (null == bundle) {
                        Utils.promptDialog(PopupAddCreditCardActivity.this,"您的操作已超时，请重新发起支付！");
                    } else {
                        Intent intent = new Intent();
                        intent.setClass(PopupAddCreditCardActivity.this, PopupAddBankCardSendCodeActivity.class);
                        // The next activity receives every key gathered so far: the original
                        // extras plus name, idCard, expired, cvn2, phone, operate, reqWay, seqid
                        // and seqToken.
                        intent.putExtras(bundle);
                        startActivity(intent);
                    }
                } else {
                    // For any retcode other than "0000", retshow is shown and no navigation takes
                    // place.
                    Toast.makeText(getApplicationContext(), retshow, 1000).show();

                }


            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        @Override
        public void onFailure(int statusCode, Header[] headers,
                              String responseString, Throwable throwable) {
            super.onFailure(statusCode, headers, responseString, throwable);
            Log.i("info", "onFailure");
        }

        @Override
        public void onFailure(int statusCode, Header[] headers,
                              Throwable throwable, JSONObject errorResponse) {
            // Mirrors CheckMsgHandler: the timeout message is shown and the progress dialog from
            // GetSendCodeHttp is closed.
            super.onFailure(statusCode, headers, throwable, errorResponse);
            Log.i("onfailure====解析获取验证码返回报文" + errorResponse, throwable.toString());
            Utils.pwdErrorDialog(PopupAddCreditCardActivity.this,"连接超时\n请检查您的网络。");
            DownLoadDialog.dismissProgressDialog();
        }

    };
}
