/*
 * Shows a popup for choosing how to pay an order: account balance, a bound bank card, bank points,
 * or a credit term on the "0008" card path. onCreate reads the launch Bundle, then setViews and
 * judgePayWay lay out the rows, and setListener wires the checkboxes, rows and confirm button.
 * Card choices arrive from SelecterAddBankCardAdapterPopup as handler message 2, points choices
 * come back through onActivityResult, and newly added cards arrive through a static callback.
 * check() turns the shared flags xflag, aflag and iflag into payServiceType. The confirm handler
 * then opens a password keyboard or posts the payment request, and PPhttpHandle routes its reply.
 */
package com.mirolio.pay.activity.popup;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.mirolio.pay.activity.MResource;
import com.mirolio.pay.activity.PasswordKeyBoard;
import com.mirolio.pay.activity.PasswordKeyBoardBank;
import com.mirolio.pay.activity.PayFinishActivity;
import com.mirolio.pay.adapter.CreditCardAdapter;
import com.mirolio.pay.adapter.SelecterAddBankCardAdapterPopup;
import com.mirolio.pay.common.Common;
import com.mirolio.pay.dncryp.UXUNMSGEncrypt;
import com.mirolio.pay.entity.BankCardEntity;
import com.mirolio.pay.entity.CreditCardEntity;
import com.mirolio.pay.entity.IntegralConvertSelectEntitiy;
import com.mirolio.pay.entity.NumOfPaymentInfos;
import com.mirolio.pay.http.AsyncHttpClient;
import com.mirolio.pay.http.AsyncHttpUtils;
import com.mirolio.pay.http.GetHeadMsg;
import com.mirolio.pay.http.JsonHttpResponseHandler;
import com.mirolio.pay.util.AddBankcardCallback;
import com.mirolio.pay.util.Arith;
import com.mirolio.pay.util.DownLoadDialog;
import com.mirolio.pay.util.MyGridView;
import com.mirolio.pay.util.MyListView;
import com.mirolio.pay.util.Utils;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 选择支付方式(混合支付)，添加新的银行卡共用
 */
public class PopupSelectorPayWayActivity extends Activity {

    /**
     * Set to 1 each time the add-card callback delivers a refreshed card list.
     */
    public static int isIntTag;
    private static int str;

    private RelativeLayout payTypeRl;
    private RelativeLayout integralRl;
    private LinearLayout lzIntegralLl;
    private LinearLayout oIntegralLl;
    private TextView lzIntegralTv;
    private TextView lzIntegraNumlTv;
    private TextView oIntegralTv;
    private TextView oIntegraNumlTv;// 其他银行积分
    private LinearLayout totalRl;//页面总rl
    private LinearLayout creditLl;// 信用卡分期显示

    private ImageView cancel_img;
    private Button sureBtn;
    private LinearLayout rl;
    private double orderSum;
    private boolean isCheckPointFlag = true;


    private MyListView cardLv;
    /**
     * Static list shared with other classes; this activity only clears it, whenever it rebuilds
     * the isSelected map.
     */
    public static List beSelectedData = new ArrayList();

    private TextView orderSum_tv,orderMsg_tv,i_tv,b_tv;
    private TextView balance_tv,balance_hint_tv;
    private TextView integral_tv;
    private CheckBox balance_cb,integral_cb;
    private LinearLayout balance_hint_ll;
    private EditText passPwdEt;
    /**
     * xflag means a bank card is selected, iflag means points are applied, aflag means the balance
     * box is checked, and sflag is not read here. iflagFlag records whether the points checkbox is
     * currently enabled.
     */
    private boolean  xflag = false, iflag = false,aflag = false,sflag = false,iflagFlag=true;

    private ArrayList<BankCardEntity> list = null;
    /**
     * Static map from card position to selected state, keyed 0..n-1. It is replaced by a new map
     * filled with false in setViews, in the balance listener when balance takes over from a card,
     * and in the add-card callback.
     */
    public static Map<Integer, Boolean> isSelected;
    /**
     * Scratch list used only inside message 2. It collects the positions that are not selected and
     * is cleared again before the handler returns.
     */
    List<Integer> listItemID = new ArrayList<Integer>();
    private List<Object> mlist = new ArrayList<Object>();

    private LinearLayout integral_Rl;
    private LinearLayout popup_Rl;
    private RelativeLayout payWay_Rl;
    private LinearLayout account_Rl;

    private boolean isCheckFlag = true;
    private boolean checkFlag = false;
    private SelecterAddBankCardAdapterPopup adapter;
    private BankCardEntity entity = null;
    private TextView newCard;

    private String checkMemberAndBind,phoneNo,
            totalFee,payServiceType,cardNo,payPwd,flag,isBalance,bodyStr,isGroupPay,isExemptPwd;
    private AlertDialog dlg;
    private boolean balanceFleg,cardFleg,jifenpayFleg;
    private Bundle bundle;
    private String cardType;

    private AsyncHttpClient client_plugPay = null;
    private String pointAvailable; // 可用积分
    private String balanceAvailable;// 可用余额

    private String pointrage;// 比率
    private double ratio;// 比率

    private NumberFormat nf;
    private String integral, balance;
    /**
     * Money value of the chosen points: lzMoney plus oMoney, set in onActivityResult. The balance
     * split and check() compare it against the order total.
     */
    private double Money;// 总对应金额
    private boolean lzflag = false, oflag = false;
    /**
     * Start as "0"/"0.00" and are reset to "0.00" on every points result, so a source the user
     * dropped contributes nothing to Money or to the points total.
     */
    private String lzIntegralNum = "0", otIntegralNum = "0", lzMoney = "0.00",
            oMoney = "0.00";
    private String unionInfo = null;
    private IntegralConvertSelectEntitiy lzEntity;
    private IntegralConvertSelectEntitiy oEntity;
    private String bankName;
    private ScrollView sv;

    //分期
    private MyGridView creditGv;
    /**
     * "0008" switches the screen to the credit grid and makes a credit card (cardtype "1") pay
     * with payType "0008" instead of "0002".
     */
    private String payTypeCredit = "0";
    private List<CreditCardEntity> creditList = null;
    private CreditCardAdapter mAdapter = null;
    private boolean creditFlag = false;
    private boolean isCredit = false;
    /**
     * Index into Common.infoList of the tapped grid item. It stays -1 until a tap, and check()
     * refuses to pay while it is -1.
     */
    private int creditInt = -1;
    private ArrayList<NumOfPaymentInfos> infoList;
    private AsyncHttpClient client_checkNumOfPayment = null;

    /**
     * Runs on the main thread. Message 2 carries the adapter's selection state, and message 100 is
     * posted after credit terms have been parsed. Returning false lets the Handler's own
     * handleMessage also run.
     */
    Handler mHandler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            // msg.obj must be a List whose element 0 is the adapter's position-to-boolean map and
            // whose element 1 is the tapped BankCardEntity.
            if (msg.what == 2) {
                mlist = (List<Object>) msg.obj;
                // This local map shadows the static isSelected field, so only the adapter's map
                // from the message is read here.
                Map<Integer, Boolean> isSelected = (Map<Integer, Boolean>) mlist.get(0);
                listItemID.clear();
                // The loop calls get(i) for i from 0 to size-1, so the map must be keyed by
                // consecutive positions. With {0:false, 1:true, 2:false}, listItemID becomes [0,
                // 2].
                if (isSelected != null && isSelected.size() > 0) {
                    for (int i = 0; i < isSelected.size(); i++) {
                        if (!isSelected.get(i)) {
                            listItemID.add(i);
                        }
                    }
                }

                // When every position is unselected (for example 3 of 3), no card is chosen: xflag
                // is cleared and the points box is re-enabled if it was disabled and points exist.
                // With [0, 2] out of 3, the else branch runs.
                if (listItemID.size() == isSelected.size()) {
                    listItemID.clear();
                    xflag = false;
                    if (!iflagFlag && !"0".equals(pointAvailable)) {
                        iflagFlag = true;
                        integral_cb.setClickable(true);
                        integral_cb.setButtonDrawable(getResources().getDrawable(MResource.getIdByName(getApplicationContext(), "drawable", "checkbox_serve_terms_selector")));
                    }

                } else {
                    listItemID.clear();
                    xflag = true;

                    // Balance and card are exclusive here: selecting a card unchecks the balance
                    // box. That fires its listener, which restores the full balance text.
                    if (aflag) {
                        balance_cb.setChecked(false);
                        aflag = false;
                    }
                    entity = (BankCardEntity) mlist.get(1);
                    // A card with acctype "1" always disables points. For other cards, the
                    // cardtype decides, and only when points are available: "0" enables points and
                    // "1" disables them. Any other cardtype leaves the box as it was.
                    if ("1".equalsIgnoreCase(entity.getAcctype())) {
                        iflagFlag = false;
                        integral_cb.setClickable(false);
                        integral_cb.setButtonDrawable(getResources().getDrawable(MResource.getIdByName(getApplicationContext(), "drawable", "checkbox_serve_terms_not_selector")));
                    } else {
                        String isIntegerPay = entity.getCardtype();
                        if (!"0".equals(pointAvailable)) {
                            if("0".equalsIgnoreCase(isIntegerPay)) {
                                iflagFlag = true;
                                integral_cb.setClickable(true);
                                integral_cb.setButtonDrawable(getResources().getDrawable(MResource.getIdByName(getApplicationContext(), "drawable", "checkbox_serve_terms_selector")));
                            }else if("1".equalsIgnoreCase(isIntegerPay)) {
                                iflagFlag = false;
                                integral_cb.setClickable(false);
                                integral_cb.setButtonDrawable(getResources().getDrawable(MResource.getIdByName(getApplicationContext(), "drawable", "checkbox_serve_terms_not_selector")));
                            }
                        }
                    }

                }

                // entity keeps the last tapped card even after a deselection. The confirm and
                // points handlers read it only while xflag is true.
                entity = (BankCardEntity) mlist.get(1);
                mlist.clear();
            }else if(msg.what == 100){//信用卡分期数据返回
                // The grid is bound only on the "0008" path. If the parse left Common.infoList
                // empty, mAdapter keeps its previous value.
                if ("0008".equals(payTypeCredit)) {
                    if (Common.infoList != null && Common.infoList.size() > 0) {
                        mAdapter = new CreditCardAdapter(getApplicationContext(), Common.infoList);
                    }
                    creditGv.setAdapter(mAdapter);
                }
            }
            return false;
        }
    });

    @Override
    protected void onPause() {
        super.onPause();
        // client_checkNumOfPayment is set only when onCreate started a term request. Cancelling it
        // on pause keeps a late reply from reaching a screen the user has left.
        if (client_checkNumOfPayment != null) {
            System.out.println("========================client_checkNumOfPayment退出成功！");
            client_checkNumOfPayment.cancelAllRequests(true);
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bundle = new Bundle();
        // All later reads go through this extras Bundle. Its values are also forwarded unchanged
        // to the keyboard, add-card and points screens.
        bundle = getIntent().getExtras();
        // The layout and the card list Common.list are loaded only when jfIntent is "0".
        if("0".equals(bundle.getString("jfIntent"))){
            setContentView(MResource.getIdByName(getApplicationContext(), "layout", "activity_popup_pay_selector_add_bankcard"));
            list = Common.list;
        }

        isCredit = bundle.getBoolean("isCredit", false);
        payTypeCredit = bundle.getString("payTypeCredit");
        if ("0008".equals(payTypeCredit)) {
            // Terms are fetched only when none are cached and at least one card exists. The first
            // card's account number goes into the bundle before the request, because
            // CheckNumOfPaymentHttp builds its message from that bundle.
            if ((Common.infoList == null || Common.infoList.size() == 0) && list.size() > 0) {
                //请求分期集合
                bundle.putString("cardNo", Common.list.get(0).getAccountno());
                // Must exist before the reply arrives, because parseJosnInfos appends to it.
                infoList = new ArrayList<NumOfPaymentInfos>();
                CheckNumOfPaymentHttp(getApplicationContext());
            }
        }
        // Registers this activity with Utils' activity list.
        Utils.addActivity(this);
        checkFlag = bundle.getBoolean("checkFlag");
        checkMemberAndBind = bundle.getString("checkMemberAndBind");
        phoneNo = bundle.getString("phoneNo");
        totalFee = bundle.getString("totalFee");
        flag = bundle.getString("flag");
        isBalance = bundle.getString("isBalance");
        bodyStr = bundle.getString("bodyStr");
        isGroupPay = bundle.getString("isGroupPay");
        isExemptPwd = bundle.getString("isExemptPwd");
        balanceFleg = bundle.getBoolean("balanceFleg");
        cardFleg = bundle.getBoolean("cardFleg");
        jifenpayFleg = bundle.getBoolean("jifenpayFleg");
        balanceAvailable = bundle.getString("balanceAvailable");
        pointAvailable = bundle.getString("pointAvailable");
        // totalFee and pointRate must be numeric strings; Double.parseDouble throws on null or on
        // other text.
        orderSum = Double.parseDouble(totalFee);
        pointrage = bundle.getString("pointRate");
        ratio = Double.parseDouble(pointrage);
        // pointRateMin is the rate with trailing factors of ten stripped. A pointRate of 500 gives
        // 5.
        pointRateMin = (int) getMinScrore(ratio).doubleValue();

        // Grouping is turned off so point totals print as digits only. 12345.0 prints as "12345",
        // not "12,345".
        nf = NumberFormat.getInstance();
        nf.setGroupingUsed(false);

        setViews();
        setListener();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The add-card row hides popup_Rl before it starts the child screen, so the popup is shown
        // again whenever this activity returns to the front.
        popup_Rl.setVisibility(View.VISIBLE);

    }


    /**
     * 初始化
     */
    private void setViews() {
        // Looks up every view by resource name through MResource and sets the first visibility.
        // The points summary rows start hidden and the points entry row starts shown. It then
        // fills in the order, amount and balance texts, builds the card adapter and chooses
        // between the normal layout and the credit grid. It reads fields that onCreate set, so it
        // must run after them.
        sv = (ScrollView) findViewById(MResource.getIdByName(
                getApplicationContext(), "id", "sv"));
        sv.smoothScrollTo(0, 20);
        rl = (LinearLayout) findViewById(MResource.getIdByName(getApplicationContext(), "id", "paymentdetails_popupwindow_rl"));
        cancel_img = (ImageView) findViewById(MResource.getIdByName(getApplicationContext(), "id", "paymentdetails_popupwindow_cancel"));
        cardLv = (MyListView) findViewById(MResource.getIdByName(getApplicationContext(), "id", "select_bankcard_list_popup_title_lv"));
        popup_Rl = (LinearLayout) findViewById(MResource.getIdByName(getApplicationContext(), "id", "popup_pay_selector_add_bankcard_rl"));
        payWay_Rl = (RelativeLayout) findViewById(MResource.getIdByName(getApplicationContext(), "id", "paymentdetails_popupwindow_rl3"));
        newCard = (TextView) findViewById(MResource.getIdByName(getApplicationContext(), "id", "bankcard_add_new_card_tv"));
        balance_hint_ll = (LinearLayout) findViewById(MResource.getIdByName(getApplicationContext(), "id", "integral_hint_ll0"));
        account_Rl = (LinearLayout) findViewById(MResource.getIdByName(getApplicationContext(), "id", "paymentdetails_popupwindow_rl4"));
        integral_Rl = (LinearLayout) findViewById(MResource.getIdByName(getApplicationContext(), "id", "paymentdetails_popupwindow_rl5"));
        orderMsg_tv = (TextView) findViewById(MResource.getIdByName(getApplicationContext(), "id", "pay_selector_add_bankcard_popup_ordermsg_tv"));
        orderSum_tv = (TextView) findViewById(MResource.getIdByName(getApplicationContext(), "id", "pay_selector_add_bankcard_money_tv"));

        b_tv = (TextView) findViewById(MResource.getIdByName(getApplicationContext(), "id", "pay_selector_add_bankcard_popup_balance_hint_tv"));
        balance_tv = (TextView) findViewById(MResource.getIdByName(getApplicationContext(), "id", "pay_selector_add_bankcard_popup_balance_tv"));
        balance_hint_tv = (TextView) findViewById(MResource.getIdByName(getApplicationContext(), "id", "integral_hint_tv0"));
        i_tv = (TextView) findViewById(MResource.getIdByName(getApplicationContext(), "id", "pay_selector_add_bankcard_popup_integral_hint_tv"));
        integral_tv = (TextView) findViewById(MResource.getIdByName(getApplicationContext(), "id", "pay_selector_add_bankcard_popup_integral_tv"));

        balance_cb = (CheckBox) findViewById(MResource.getIdByName(getApplicationContext(), "id", "pay_set_pay_pwd_checkBox_cb"));
        integral_cb = (CheckBox) findViewById(MResource.getIdByName(getApplicationContext(), "id", "pay_set_pay_pwd_checkBox_cb2"));

        sureBtn = (Button) findViewById(MResource.getIdByName(getApplicationContext(), "id", "paymentdetails_popupwindow_surepay_btn"));
        payTypeRl = (RelativeLayout) findViewById(MResource.getIdByName(getApplicationContext(), "id", "pay_add_bankcard_popup_integral_rl1"));
        integralRl = (RelativeLayout) findViewById(MResource
                .getIdByName(getApplicationContext(), "id",
                        "pay_add_bankcard_popup_integral_rl0"));
        lzIntegralLl = (LinearLayout) findViewById(MResource
                .getIdByName(getApplicationContext(), "id",
                        "pay_add_bankcard_popup_integral_lzbank_ll0"));
        oIntegralLl = (LinearLayout) findViewById(MResource.getIdByName(getApplicationContext(), "id", "pay_add_bankcard_popup_integral_lzbank_ll1"));
        lzIntegraNumlTv = (TextView) findViewById(MResource.getIdByName(getApplicationContext(), "id", "pay_add_bankcard_popup_integral_lzbank_tv1"));
        oIntegralTv = (TextView) findViewById(MResource.getIdByName(getApplicationContext(), "id", "pay_add_bankcard_popup_integral_lzbank_tv1_0"));
        oIntegraNumlTv = (TextView) findViewById(MResource.getIdByName(getApplicationContext(), "id", "pay_add_bankcard_popup_integral_lzbank_tv1_1"));

        totalRl = (LinearLayout) findViewById(MResource.getIdByName(getApplicationContext(), "id", "pay_select_list_ll"));
        creditLl = (LinearLayout) findViewById(MResource.getIdByName(getApplicationContext(), "id", "pay_select_list_credit_card_ll"));
        creditGv = (MyGridView) findViewById(MResource.getIdByName(getApplicationContext(), "id", "pay_select_list_credit_card_gv"));

        integral_Rl.setVisibility(View.GONE);
        payTypeRl.setVisibility(View.VISIBLE);
        integralRl.setVisibility(View.GONE);
        lzIntegralLl.setVisibility(View.GONE);
        oIntegralLl.setVisibility(View.GONE);

        // Runs after the defaults above, so the flag-driven visibility from judgePayWay wins where
        // the two overlap.
        judgePayWay();

        orderMsg_tv.setText("订单信息："+bodyStr);

        // setStr formats to two decimals, so a totalFee of "88.5" shows as "￥88.50".
        orderSum_tv.setText("￥" + setStr(Double.parseDouble(totalFee)));

        balance_tv.setText(setStr(Double.parseDouble(balanceAvailable)) + "元");
        // The test is on the raw string, so only the exact text "0.00" greys out and disables the
        // balance box.
        if ("0.00".equals(balanceAvailable)) {
            balance_cb.setClickable(false);
            balance_cb.setButtonDrawable(getResources().getDrawable(MResource.getIdByName(getApplicationContext(), "drawable", "checkbox_serve_terms_not_selector")));
            b_tv.setTextColor(getResources().getColor(MResource.getIdByName(getApplicationContext(), "color", "register_username_text5")));
            balance_tv.setTextColor(getResources().getColor(MResource.getIdByName(getApplicationContext(), "color", "register_username_text5")));
        }else{
            balance_cb.setClickable(true);
            balance_cb.setButtonDrawable(getResources().getDrawable(MResource.getIdByName(getApplicationContext(), "drawable", "checkbox_serve_terms_selector")));
            b_tv.setTextColor(getResources().getColor(MResource.getIdByName(getApplicationContext(), "color", "register_username_text2")));
            balance_tv.setTextColor(getResources().getColor(MResource.getIdByName(getApplicationContext(), "color", "register_username_text2")));
        }

        if (isSelected != null) {
            isSelected = null;
        }
        isSelected = new HashMap<Integer, Boolean>();

        // Every card position starts unselected, but only when cards are allowed. Otherwise the
        // map stays empty.
        if(cardFleg){
            if (list == null || list.size() == 0) {
                cardLv.setVisibility(View.GONE);
            } else {
                cardLv.setVisibility(View.VISIBLE);
                for (int i = 0; i < list.size(); i++) {
                    isSelected.put(i, false);
                }
            }
        }

        if (beSelectedData.size() > 0) {
            beSelectedData.clear();
        }


        // The adapter receives mHandler and reports card taps back as message 2.
        adapter = new SelecterAddBankCardAdapterPopup(getApplicationContext(),list,mHandler);
        cardLv.setAdapter(adapter);
        cardLv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        if ("0008".equals(payTypeCredit)) {
            totalRl.setVisibility(View.GONE);
            creditLl.setVisibility(View.VISIBLE);
            // When isCredit is true and no terms are cached yet, the grid is not bound here. It
            // gets its adapter from message 100 instead.
            if (!isCredit || (Common.infoList != null && Common.infoList.size() > 0)) {
                if (Common.infoList != null && Common.infoList.size() > 0) {
                    mAdapter = new CreditCardAdapter(getApplicationContext(), Common.infoList);
                }
                creditGv.setAdapter(mAdapter);
            }
        }else{
            totalRl.setVisibility(View.VISIBLE);
            creditLl.setVisibility(View.GONE);
        }

    }


    /**
     * 判断打开哪些支付方式
     */
    private void judgePayWay() {
        // Shows or hides the balance row and the card list with its add-card row according to the
        // launch flags. The points row is only ever shown here. setViews has already made it
        // visible, so a false jifenpayFleg leaves it visible, and its click handler answers with a
        // toast instead.
        if(balanceFleg){
            account_Rl.setVisibility(View.VISIBLE);
        }else{
            account_Rl.setVisibility(View.GONE);
        }

        if(jifenpayFleg){
            payTypeRl.setVisibility(View.VISIBLE);
        }

        if(cardFleg){
            cardLv.setVisibility(View.VISIBLE);
            payWay_Rl.setVisibility(View.VISIBLE);
        }else{
            cardLv.setVisibility(View.GONE);
            payWay_Rl.setVisibility(View.GONE);
        }

    }

    /**
     * 设置监听方法
     */
    private void setListener() {
        // A tap records the chosen term position and sets creditFlag. check() later reads
        // Common.infoList at creditInt to put numOfPayment into the bundle.
        creditGv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                mAdapter.setSeclection(position);
                mAdapter.notifyDataSetChanged();
                creditFlag = true;
                creditInt = position;
            }
        });

        /**
         * 取消按钮
         */
        cancel_img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        /**
         * 添加新的银行卡
         */
        payWay_Rl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Utils.isFastClick guards against a double tap starting the child screen twice.
                // The same guard is used on the confirm and points rows.
                if (Utils.isFastClick()) {
                    return;
                }
                // Adding a card is refused while the balance box is checked, because balance
                // cannot be combined with a card.
                if (aflag) {
                    Utils.ToastCenter(getApplicationContext(), "暂不支持余额加银行卡的混合支付方式！");
                } else {
                    // The static callback must be registered before the add-card screen starts,
                    // because that screen delivers its result through it and not through
                    // onActivityResult.
                    addBankCardCallBack();
                    if (bundle == null) {
                        Utils.promptDialog(PopupSelectorPayWayActivity.this,
                                "您的操作已超时，请重新发起支付！");
                    } else {
                        // A new card is never on the credit path, so isCredit is forced to false
                        // in the shared bundle before it is forwarded.
                        bundle.putBoolean("isCredit", false);
                        Intent intent = new Intent();
                        intent.setClass(PopupSelectorPayWayActivity.this, PopupAddBankCardNumberActivity.class);
                        intent.putExtras(bundle);
                        startActivityForResult(intent, Common.POPUPSELECTPAYWAYTOADDBANKCARD);
                        popup_Rl.setVisibility(View.GONE);

                    }
                }
            }
        });

        /**
         * 确定支付
         */
        sureBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Utils.isFastClick()) {
                    return;
                }

                // The card branch runs only while a card is selected. It either leaves for the
                // bank-card keyboard or sets payType in the bundle from the card type.
                if (xflag) {
                    // 账户类型为1时去银行卡密码键盘
                    if("1".equalsIgnoreCase(entity.getAcctype()) && xflag){
                        // acctype "1" cards skip check() entirely. They pass the card number and
                        // mobile to PasswordKeyBoardBank and return.
                        String accountnoFB = entity.getAccountno();
                        String mobile = entity.getMobile();
                        if(bundle != null){
                            bundle.putString("cardNo", accountnoFB);
                            bundle.putString("mobile", mobile);
                            Intent intent = new Intent();
                            intent.setClass(PopupSelectorPayWayActivity.this, PasswordKeyBoardBank.class);
                            intent.putExtras(bundle);
                            startActivity(intent);
                            return;
                        }else{
                            Utils.promptDialog(PopupSelectorPayWayActivity.this,"您的操作已超时，请重新发起支付！");
                        }
                    }else{ // 按卡类型设置支付类型
                        // cardtype "0" maps to payType "0001". cardtype "1" maps to "0008" on the
                        // credit path and to "0002" otherwise. Any other cardtype leaves payType
                        // unset.
                        if ("0".equalsIgnoreCase(entity.getCardtype())) {
                            bundle.putString("payType", "0001");
                        } else if ("1".equalsIgnoreCase(entity.getCardtype())) {
                            if ("0008".equals(payTypeCredit)) {
                                bundle.putString("payType", "0008");
                            }else{
                                bundle.putString("payType", "0002");
                            }
                        }
                    }
                }

                // check() sets isCheckFlag and payServiceType and may put cardNo or numOfPayment
                // into the bundle. Nothing is sent when it fails.
                if(isCheckPointFlag){
                    check();
                    if (isCheckFlag) {
                        bundle.putString("payServiceType", payServiceType);
                        String pointZS = "";
                        if (iflag) {
                            // The points split is encoded as custId=points pairs joined by "#".
                            // Sources "A" with lzIntegralNum "300" and "B" with otIntegralNum
                            // "200" give "A=300#B=200", and payTotalPoint becomes "500.0".
                            if (lzflag && oflag) {
                                // 支付对应积分
                                unionInfo = lzEntity.getCustId() + "="
                                        + lzIntegralNum + "#"
                                        + oEntity.getCustId() + "="
                                        + otIntegralNum;
                                pointZS = String.valueOf(Arith
                                        .add(Double
                                                        .parseDouble(lzIntegralNum),
                                                Double.parseDouble(otIntegralNum)));
                            } else if (lzflag && !oflag) {
                                unionInfo = lzEntity.getCustId() + "="
                                        + lzIntegralNum;
                                pointZS = String.valueOf(Double
                                        .parseDouble(lzIntegralNum));
                            } else if (!lzflag && oflag) {
                                unionInfo = oEntity.getCustId() + "="
                                        + otIntegralNum;
                                pointZS = String.valueOf(Double
                                        .parseDouble(otIntegralNum));
                            }
                            bundle.putString("payTotalPoint", pointZS);
                        } else {
                            // Without points, unionInfo is sent as an empty string and
                            // payTotalPoint is not touched.
                            unionInfo = "";
                        }
                        bundle.putString("unionInfo", unionInfo);

                        if (bundle == null) {
                            Utils.promptDialog(PopupSelectorPayWayActivity.this, "您的操作已超时，请重新发起支付！");
                        } else {
                            // When isExemptPwd is "0", the request is posted at once with a blank
                            // password and keyId. Any other value goes to PasswordKeyBoard with
                            // the prepared bundle.
                            if("0".equals(isExemptPwd)){//免密支付
                                bundle.putString("payPassword", "");
                                bundle.putString("keyId", "");
                                DownLoadDialog.showMyProgressDialog(PopupSelectorPayWayActivity.this, "百合易付");
                                GetPlugPayReq(getApplicationContext(), bundle);
                            }else{//去密码键盘
                                Intent intent = new Intent();
                                intent.setClass(PopupSelectorPayWayActivity.this, PasswordKeyBoard.class);
                                intent.putExtras(bundle);
                                startActivity(intent);
                            }
                        }

                    }
                }
            }
        });


        /**
         * 选择支付渠道
         */
        balance_cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                // Checking the balance box shows the hint row and splits the amount shown between
                // what balance pays and what is left. Unchecking it restores the full balance
                // text.
                if (isChecked) {
                    balance_hint_ll.setVisibility(View.VISIBLE);
                    if (iflag) {
                        // With points applied, balance covers only what remains. Order 100.00,
                        // points worth 30.00 and balance 200.00 give balancePart = 70.00, so 130.00 is shown
                        // as left and the hint says 70.00. If the points are worth more than the
                        // order, balancePart is negative and 0.00 is shown as left.
                        double balancePart = Arith.sub(orderSum, Money);
                        if (balancePart < 0) {
                            balance_tv.setText("0.00" + "元");
                            balance_hint_tv.setText("使用账户余额支付：" + setStr(Double.parseDouble(balanceAvailable)) + "元");
                        } else {
                            double balanceLeft = Arith.sub(Double.parseDouble(balanceAvailable), balancePart);
                            balance_tv.setText(setStr(balanceLeft) + "元");
                            balance_hint_tv.setText("使用账户余额支付："
                                    + setStr(balancePart) + "元");
                        }
                    } else {
                        // Without points, balance pays the whole order when it can. A balance of
                        // 50.00 on an 80.00 order shows 0.00 left, and the hint says 50.00.
                        if (Double.parseDouble(balanceAvailable) >= orderSum) {
                            double balanceLeft = Arith.sub(Double
                                    .parseDouble(balanceAvailable), orderSum);
                            balance_tv.setText(setStr(balanceLeft) + "元");
                            balance_hint_tv.setText("使用账户余额支付："
                                    + setStr(orderSum) + "元");
                        } else {
                            balance_tv.setText("0.00" + "元");

                            balance_hint_tv.setText("使用账户余额支付："
                                    + setStr(Double.parseDouble(balanceAvailable)) + "元");
                        }


                    }
                    // Balance displaces a selected card. The selection map is rebuilt all-false,
                    // shared selections are cleared, and xflag is dropped, so check() sees balance
                    // alone.
                    adapter.setCheck(-1);
                    aflag = true;
                    if(xflag){
                        if(isSelected != null){
                            isSelected = null;
                        }
                        isSelected = new HashMap<Integer, Boolean>();

                        for (int i = 0; i < list.size(); i++) {
                            isSelected.put(i, false);
                        }
                        if(beSelectedData.size() > 0){
                            beSelectedData.clear();
                        }


                        adapter.notifyDataSetChanged();
                        adapter.setCheck(-1);
                        xflag = false;
                    }
                    // Re-enables the points box that a card selection may have disabled, provided
                    // points exist. iflagFlag itself is not changed here.
                    if(!iflagFlag && !"0".equals(pointAvailable)){
                        integral_cb.setClickable(true);
                        integral_cb.setButtonDrawable(getResources().getDrawable(MResource.getIdByName(getApplicationContext(), "drawable", "checkbox_serve_terms_selector")));
                    }

                } else {
                    balance_hint_ll.setVisibility(View.GONE);
                    balance_tv.setText(setStr(Double.parseDouble(balanceAvailable))
                            + "元");
                    adapter.setCheck(-1);
                    aflag = false;
                }
            }
        });

        integral_cb
                .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    public void onCheckedChanged(CompoundButton buttonView,
                                                 boolean isChecked) {
                        // iflag is the only state check() and the confirm handler read from this
                        // box. The adapter is told 1 when the box is checked and 2 when it is
                        // unchecked.
                        if (isChecked) {
                            adapter.setCheckBnakCard(1);
                            iflag = true;
                            if (aflag) {
                                if(Double.parseDouble(balanceAvailable) < Double.parseDouble(totalFee))
                                {
                                    balance = balanceAvailable;
                                    Arith.mul(Arith.sub(Double.parseDouble(totalFee), Double.parseDouble(balance)), ratio);

                                }
                            } else {
                                Arith.mul(Double.parseDouble(totalFee), ratio);
                            }
                            // The results of these Arith.mul calls are not stored, so checking the
                            // box has no effect on amounts.
                            if(xflag){
                                Arith.mul(Double.parseDouble(totalFee), ratio);
                            }
                        } else {
                            adapter.setCheckBnakCard(2);
                            adapter.setCheck(-1);
                            iflag = false;
                        }
                    }
                });

        /**
         * 银行卡列表点击不做处理
         */
        cardLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
            }
        });

        /**
         * 使用积分去支付
         */
        payTypeRl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Utils.isFastClick()) {
                    return;
                }
                // Whatever isGroupPay holds, a selected card with cardtype "1" blocks the points
                // screen with a toast. Otherwise PopupPaySelectIModeListActivity opens, and its
                // result is handled in onActivityResult.
                if(jifenpayFleg){
                    if("0".equals(isGroupPay)){
                        if(xflag && "1".equalsIgnoreCase(entity
                                .getCardtype())){
                            Utils.showToast(getApplicationContext(),
                                    "暂不支持信用卡和积分混合支付！", Toast.LENGTH_LONG);
                        }else{
                            Intent intent = new Intent(PopupSelectorPayWayActivity.this, PopupPaySelectIModeListActivity.class);
                            intent.putExtras(bundle);
                            startActivityForResult(intent, Common.ACTIVITY_FOR_RESULT_INTEGRAL_PAY);
                        }

                    }else{
                        if(xflag && "1".equalsIgnoreCase(entity
                                .getCardtype())){
                            Utils.showToast(getApplicationContext(),
                                    "暂不支持信用卡和积分混合支付！", Toast.LENGTH_LONG);
                        }else{
                            Intent intent = new Intent(PopupSelectorPayWayActivity.this, PopupPaySelectIModeListActivity.class);
                            intent.putExtras(bundle);
                            startActivityForResult(intent, Common.ACTIVITY_FOR_RESULT_INTEGRAL_PAY);
                        }
                    }
                }else{
                    Utils.ToastCenter(getApplicationContext(), "该笔订单不支持积分支付，请选择其它支付方式！");
                }
            }
        });
        // After points are chosen, onActivityResult hides payTypeRl and shows this summary row.
        // Tapping it reopens the same points screen so the choice can be changed.
        integralRl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (Utils.isFastClick()) {
                    return;
                }
                Intent intent = new Intent(PopupSelectorPayWayActivity.this, PopupPaySelectIModeListActivity.class);
                intent.putExtras(bundle);
                startActivityForResult(intent, Common.ACTIVITY_FOR_RESULT_INTEGRAL_PAY);

            }
        });

    }

    protected void addBankCardCallBack() {
        // Installs a static callback on PopupAddBankCardNumberActivity. When a card is added, the
        // returned "list" replaces the adapter's data, "card" names the added account, and the
        // selection map is rebuilt all-false for the new size.
        PopupAddBankCardNumberActivity.addCardCallback = new AddBankcardCallback() {

            @Override
            public void getAddResult(Bundle bundle) {
                cardLv.setVisibility(View.VISIBLE);

                if (bundle != null) {
                    ArrayList<BankCardEntity> addlist = new ArrayList<BankCardEntity>();
                    addlist = (ArrayList<BankCardEntity>) bundle.getSerializable("list");
                    String accountnoF = bundle.getString("card");

                    isIntTag = 1;
                    if (isSelected != null) {
                        isSelected = null;
                    }
                    isSelected = new HashMap<Integer, Boolean>();

                    for (int i = 0; i < addlist.size(); i++) {
                        isSelected.put(i, false);
                    }
                    if (beSelectedData.size() > 0) {
                        beSelectedData.clear();
                    }

                    // update runs before the null checks that follow, so a null addlist reaches
                    // the adapter before the toast is shown.
                    adapter.update(addlist, accountnoF);
                    if (addlist == null) {
                        Utils.ToastCenter(getApplicationContext(), "没有获得数据");
                    } else if (adapter == null) {
                        adapter = new SelecterAddBankCardAdapterPopup(
                                getApplicationContext(), addlist, mHandler);
                        cardLv.setAdapter(adapter);
                    } else {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        };
    }

    private int pointRateMin;
    /**
     * True when d is a whole multiple of the stripped rate. With ratio 250 the minimum is 25, so
     * 75 passes and 80 fails.
     */
    private boolean checkRatio(double d) {

        if ((d % getMinScrore(ratio)) == 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 检查选择渠道
     */
    protected void check() {
        // Validates the chosen combination and sets payServiceType: 1 for card plus points, 2 for
        // balance plus points, 3 for balance, 4 for card and 5 for points. On any failure it shows
        // a toast, clears isCheckFlag and returns. The branches are tried in that order, so card
        // plus points wins over any balance state.
        isCheckFlag = true;
        if (!xflag && !iflag && !aflag) {
            Utils.ToastCenter(getApplicationContext(), "请选择支付方式！");
            isCheckFlag = false;
            return;
        }

        if ((xflag && iflag)) { // 银行卡+积分
            payServiceType = "1"; // 银行卡+积分支付
            cardNo = entity.getAccountno();
            bundle.putString("cardNo", cardNo);
        } else if (aflag && iflag) { // 余额+积分支付
            payServiceType = "2";
            //判断余额+积分可支付
            if (Arith.add(Double.parseDouble(balanceAvailable), Money) < Double
                    .parseDouble(totalFee)) {
                Utils.ToastCenter(getApplicationContext(), "所消费金额低于订单金额，不能完成支付！");
                isCheckFlag = false;
                return;
            }
        } else if (aflag) { // 余额支付
            payServiceType = "3";
            //判断余额可支付
            if (Double.parseDouble(totalFee) > Double
                    .parseDouble(balanceAvailable)) {
                Utils.ToastCenter(getApplicationContext(), "余额不足，不能完成支付！");
                isCheckFlag = false;
                return;
            }
        } else if (xflag) {//银行卡
            // On the credit path, a card payment also needs a tapped term. The term's agingTrm
            // goes into the bundle as numOfPayment.
            if ("0008".equals(payTypeCredit)) {
                if (!creditFlag) {
                    isCheckFlag = false;
                    Utils.ToastCenter(getApplicationContext(), "请选择信用卡分期方式！");
                    return;
                } else {
                    if (Common.infoList != null && Common.infoList.size() > 0 && creditInt != -1) {
                        bundle.putString("numOfPayment", Common.infoList.get(creditInt).getAgingTrm());
                    } else {
                        isCheckFlag = false;
                        Utils.ToastCenter(getApplicationContext(), "操作错误！");
                        return;
                    }
                }
            }
            payServiceType = "4";
            cardNo = entity.getAccountno();
            bundle.putString("cardNo", cardNo);

        } else if (iflag) {
            payServiceType = "5";
            // Points alone must match the order exactly. Money is compared to the total with !=,
            // so 99.99 against 100.00 is refused.
            if (Money != Double.parseDouble(totalFee)) {
                Utils.ToastCenter(getApplicationContext(),
                        "所消费积分金额与订单金额不符，不能完成支付！");
                isCheckFlag = false;
                return;
            }
        }

    }

    /**
     * Divides the rate by 10 while it is a multiple of 10: 500 becomes 50, then 5, and 5 is
     * returned. 1.5 is returned unchanged. The rate must be non-zero, because 0 % 10 is 0 and 0 /
     * 10 stays 0, so the loop would not end.
     */
    private static Double getMinScrore(Double ratios) {
        Double scoreMin = ratios;
        while (true) {
            if (scoreMin % 10 == 0) {
                scoreMin = scoreMin / 10;
            } else {
                break;
            }
        }
        return scoreMin;
    }

    /**
     * 格式化金额，负数显示为0.00
     */
    private String setStr(double dou) {
        // The pattern always gives two decimals and at least one integer digit: 12.5 becomes
        // "12.50" and 0.4 becomes "0.40". Any negative input returns "0.00" before formatting.
        DecimalFormat df = new DecimalFormat("######0.00");
        if (dou < 0) {
            return "0.00";
        }
        return df.format(dou);
    }

    /**
     * 设置适配器
     */
    protected void setAdapter(ArrayList<BankCardEntity> accountsList) {
        // Creates and binds the adapter only the first time. After that it only refreshes the
        // existing adapter, and accountsList is not read.
        if (adapter == null) {
            adapter = new SelecterAddBankCardAdapterPopup(getApplicationContext(), accountsList, mHandler);
            cardLv.setAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * 新的支付方法
     */
    private void GetPlugPayReq(Context context, Bundle bundle) {
        // Builds the payment message from the bundle, which by now holds payServiceType, cardNo,
        // unionInfo and the blank password fields. It sets a 20 s timeout and one retry after 10 s
        // on the client from AsyncHttpUtils.getHttpClient, then posts to Common.PAYNUMBERNO.
        // PPhttpHandle receives the reply.
        String reqMsg = GetHeadMsg.GetPlugPayReq("plugPayReqMsg",
                bundle, context).toString();

        try {
            AsyncHttpClient httpClient = AsyncHttpUtils.getHttpClient();
            httpClient.setTimeout(20 * 1000);
            httpClient.setMaxRetriesAndTimeout(1, 10 * 1000);
            AsyncHttpUtils.post(context, reqMsg,
                    PPhttpHandle, Common.PAYNUMBERNO);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 分期请求数据
     */
    private void CheckNumOfPaymentHttp(Context context) {
        // Shows the progress dialog and posts the term request built from the bundle, which must
        // already hold cardNo. The client is kept in a field so onPause can cancel it, and
        // CheckNumOfPaymentHandler dismisses the dialog.
        DownLoadDialog.showMyProgressDialog(this, "百合易付");
        String reqMsg = GetHeadMsg.CheckNumOfPaymentReqMsg("memberNumOfPaymentReqMsg", bundle, this).toString();
        try {
            client_checkNumOfPayment = AsyncHttpUtils.getHttpClient();
            client_checkNumOfPayment.setTimeout(20 * 1000);
            client_checkNumOfPayment.setMaxRetriesAndTimeout(1, 10 * 1000);
            AsyncHttpUtils.post(context, reqMsg,
                    CheckNumOfPaymentHandler, Common.CHECKNUMOFPAYMENT);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * 新的支付请求返回
     */
    JsonHttpResponseHandler PPhttpHandle = new JsonHttpResponseHandler() {
        // Handles the payment reply. A JSON failure cancels the pay dialog with a network message.
        // A success decrypts the body and routes on retshow and retcode.
        @Override
        public void onStart() {
            super.onStart();
            Log.i("info", "onStart");
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
            super.onFailure(statusCode, headers, throwable, errorResponse);
            Log.i("on" +
                    "failure====解析付款详情支付返回报文" + errorResponse, throwable.toString());
            Utils.cacelPayDialog(
                    PopupSelectorPayWayActivity.this,
                    "连接超时,请检查您的网络。请查看订单详情!");
            DownLoadDialog.dismissProgressDialog();
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
            super.onFailure(statusCode, headers, responseString, throwable);
        }

        @Override
        public void onFinish() {
            super.onFinish();
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
            super.onSuccess(statusCode, headers, response);
            DownLoadDialog.dismissProgressDialog();
            // The reply is decrypted first. The result must contain plugPayRspMsg.msgrsp with
            // retcode and retshow, or a JSONException is logged and nothing else happens.
            String decryptStr = UXUNMSGEncrypt.getInstance().decrypt(response);
            Log.i("付款详情支付请求认证返回报文:encryptStr", decryptStr.toString());
            try {
                DownLoadDialog.dismissProgressDialog();
                JSONObject body = new JSONObject(decryptStr)
                        .getJSONObject("plugPayRspMsg").getJSONObject(
                                "msgrsp");
                String retcode = body.getString("retcode");
                String retshow = body.getString("retshow");
                bundle.putString("paymsg", retshow);
                Intent i = new Intent();
                // This one retshow text is matched before any retcode and always shows the
                // password-error dialog.
                if ("非单一订单不能进行混合积分支付".equals(retshow)) {
                    Utils.pwdErrorDialog(PopupSelectorPayWayActivity.this, retshow);
                } else {
                    // Routing: "0000" goes to PayFinishActivity with isSuc "1", "0870" goes to
                    // PasswordKeyBoard, "01102" shows a prompt, "1030" shows the password-error
                    // dialog, "0311" shows the locked-password dialog with the bundle, "7000" goes
                    // to PayFinishActivity with isSuc "3", and every other code goes there with
                    // isSuc "2". retshow is carried as paymsg.
                    if ("0000".equals(retcode)) {//付款成功
                        if (bundle == null) {
                            Utils.promptDialog(PopupSelectorPayWayActivity.this,
                                    "您的操作已超时，请重新发起支付！");
                        } else {
                            bundle.putString("isSuc", "1");
                            bundle.putString("title", "支付成功");
                            i.putExtras(bundle);
                            i.setClass(PopupSelectorPayWayActivity.this,
                                    PayFinishActivity.class);
                            startActivity(i);
                        }
                    } else if ("0870".equals(retcode)) {//跳转到密码键盘
                        i.setClass(PopupSelectorPayWayActivity.this, PasswordKeyBoard.class);
                        i.putExtras(bundle);
                        startActivity(i);
                    } else if ("01102".equals(retcode)) {
                        Utils.promptDialog(PopupSelectorPayWayActivity.this,
                                retshow);
                    } else if ("1030".equals(retcode)) {// 密码错误
                        Utils.pwdErrorDialog(
                                PopupSelectorPayWayActivity.this,
                                retshow);
                    } else if ("0311".equals(retcode)) {// 支付密码被锁定返回
                        Utils.pwdErrorReturnDialog(
                                PopupSelectorPayWayActivity.this,
                                "您的支付密码已被锁定，您还可以选择其他付款方式！", bundle);
                    } else if ("7000".equals(retcode)) {
                        if (bundle == null) {
                            Utils.promptDialog(
                                    PopupSelectorPayWayActivity.this, "您的操作已超时，请重新发起支付！");
                        } else {
                            bundle.putString("isSuc", "3");
                            i.putExtras(bundle);
                            i.setClass(PopupSelectorPayWayActivity.this,
                                    PayFinishActivity.class);
                            startActivity(i);
                        }
                    } else {//付款失败
                        if (bundle == null) {
                            Utils.promptDialog(PopupSelectorPayWayActivity.this, "您的操作已超时，请重新发起支付！");
                        } else {
                            bundle.putString("isSuc", "2");
                            i.putExtras(bundle);
                            i.setClass(PopupSelectorPayWayActivity.this, PayFinishActivity.class);
                            startActivity(i);
                        }
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * 解析信用卡分期试算集合返回信息
     */
    JsonHttpResponseHandler CheckNumOfPaymentHandler = new JsonHttpResponseHandler() {
        // Handles the term-list reply. On retcode "0000" with numOfPaymentInfos present, it parses
        // the terms and posts message 100 so the grid is bound on the main handler. Other codes
        // only show a toast.
        @Override
        public void onStart() {
            super.onStart();
            Log.i("info", "onStart");
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
            super.onFailure(statusCode, headers, throwable, errorResponse);
            Log.i("onfailure====解析信用卡分期试算集合返回报文" + errorResponse, throwable.toString());
            Utils.ErrorClossDialog(PopupSelectorPayWayActivity.this, "连接超时\n请检查您的网络。");
            DownLoadDialog.dismissProgressDialog();
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
            super.onFailure(statusCode, headers, responseString, throwable);
            Log.i("info", "onFailure");
        }

        @Override
        public void onFinish() {
            super.onFinish();
            Log.i("info", "onFinish");
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
            super.onSuccess(statusCode, headers, response);
            DownLoadDialog.dismissProgressDialog();
            String decryptStr = UXUNMSGEncrypt.getInstance().decrypt(response);
            Log.i("信用卡分期试算集合返回报文:encryptStr", decryptStr.toString());
            try {
                JSONObject body = new JSONObject(decryptStr)
                        .getJSONObject("memberNumOfPaymentRspMsg").getJSONObject(
                                "msgrsp");

                String retcode = body.getString("retcode");
                String retshow = body.getString("retshow");

                if ("0000".equals(retcode)) {
                    if (!body.isNull("numOfPaymentInfos")) {
                        parseJosnInfos(body);//集合解析
                        Message msg = Message.obtain();
                        msg.what = 100;
                        mHandler.sendMessage(msg);
                    }
                } else if ("2112".equals(retcode)) {
                    // "2112" and "2111" show retshow, or a fallback text when retshow is empty.
                    Utils.ToastCenter(
                            getApplicationContext(), TextUtils.isEmpty(retshow) ? "操作异常" : retshow);
                } else if ("2111".equals(retcode)) {
                    Utils.ToastCenter(
                            getApplicationContext(), TextUtils.isEmpty(retshow) ? "操作异常" : retshow);
                } else {
                    Toast.makeText(getApplicationContext(), retshow, 1000)
                            .show();
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * numOfPaymentInfos may be a JSON array or a single object. Each entry becomes one
     * NumOfPaymentInfos, and a field is copied only when its key is present and not null.
     */
    private void parseJosnInfos(JSONObject docsJsonObject) {
        try {
            Object o = docsJsonObject.get("numOfPaymentInfos");
            if (o instanceof JSONArray) {
                JSONArray jsonArray = (JSONArray) o;
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonly = jsonArray.getJSONObject(i);
                    NumOfPaymentInfos infos = new NumOfPaymentInfos();
                    if (!jsonly.isNull("agingPlanCd"))
                        infos.setAgingPlanCd(jsonly.getString("agingPlanCd"));
                    if (!jsonly.isNull("agingPrdctCd"))
                        infos.setAgingPrdctCd(jsonly.getString("agingPrdctCd"));
                    if (!jsonly.isNull("agingTrm"))
                        infos.setAgingTrm(jsonly.getString("agingTrm"));
                    if (!jsonly.isNull("aplyCardNo"))
                        infos.setAplyCardNo(jsonly.getString("aplyCardNo"));
                    if (!jsonly.isNull("bnkCd"))
                        infos.setBnkCd(jsonly.getString("bnkCd"));
                    if (!jsonly.isNull("branchId"))
                        infos.setBranchId(jsonly.getString("branchId"));
                    if (!jsonly.isNull("bsnSeqNo"))
                        infos.setBsnSeqNo(jsonly.getString("bsnSeqNo"));
                    if (!jsonly.isNull("cnsmSysId"))
                        infos.setCnsmSysId(jsonly.getString("cnsmSysId"));
                    if (!jsonly.isNull("intAmt"))
                        infos.setIntAmt(jsonly.getString("intAmt"));
                    if (!jsonly.isNull("moRepymtAmt"))
                        infos.setMoRepymtAmt(jsonly.getString("moRepymtAmt"));
                    if (!jsonly.isNull("pcdFeeFixAmt"))
                        infos.setPcdFeeFixAmt(jsonly.getString("pcdFeeFixAmt"));
                    if (!jsonly.isNull("pcdFeeFlg"))
                        infos.setPcdFeeFlg(jsonly.getString("pcdFeeFlg"));
                    if (!jsonly.isNull("pcdFeeRate"))
                        infos.setPcdFeeRate(jsonly.getString("pcdFeeRate"));
                    if (!jsonly.isNull("perInstlPnpAmrzRate"))
                        infos.setPerInstlPnpAmrzRate(jsonly.getString("perInstlPnpAmrzRate"));
                    if (!jsonly.isNull("perInstlPnpRateEtrFlg"))
                        infos.setPerInstlPnpRateEtrFlg(jsonly.getString("perInstlPnpRateEtrFlg"));
                    if (!jsonly.isNull("perInstlRpyPcdFee"))
                        infos.setPerInstlRpyPcdFee(jsonly.getString("perInstlRpyPcdFee"));
                    if (!jsonly.isNull("retCd"))
                        infos.setRetCd(jsonly.getString("retCd"));
                    if (!jsonly.isNull("rsrvFld"))
                        infos.setRsrvFld(jsonly.getString("rsrvFld"));
                    if (!jsonly.isNull("tlrNo"))
                        infos.setTlrNo(jsonly.getString("tlrNo"));
                    if (!jsonly.isNull("totPrdcFee"))
                        infos.setTotPrdcFee(jsonly.getString("totPrdcFee"));
                    if (!jsonly.isNull("trlOpt"))
                        infos.setTrlOpt(jsonly.getString("trlOpt"));
                    if (!jsonly.isNull("txnTp"))
                        infos.setTxnTp(jsonly.getString("txnTp"));

                    // Entries are appended to infoList, which onCreate created, so each parsed
                    // reply adds to what is already there.
                    infoList.add(infos);

                }
            } else {
                // Any non-array value is cast to JSONObject. A value of another type throws here
                // and is caught below.
                JSONObject jsonly = (JSONObject) o;
                NumOfPaymentInfos infos = new NumOfPaymentInfos();
                if (!jsonly.isNull("agingPlanCd"))
                    infos.setAgingPlanCd(jsonly.getString("agingPlanCd"));
                if (!jsonly.isNull("agingPrdctCd"))
                    infos.setAgingPrdctCd(jsonly.getString("agingPrdctCd"));
                if (!jsonly.isNull("agingTrm"))
                    infos.setAgingTrm(jsonly.getString("agingTrm"));
                if (!jsonly.isNull("aplyCardNo"))
                    infos.setAplyCardNo(jsonly.getString("aplyCardNo"));
                if (!jsonly.isNull("bnkCd"))
                    infos.setBnkCd(jsonly.getString("bnkCd"));
                if (!jsonly.isNull("branchId"))
                    infos.setBranchId(jsonly.getString("branchId"));
                if (!jsonly.isNull("bsnSeqNo"))
                    infos.setBsnSeqNo(jsonly.getString("bsnSeqNo"));
                if (!jsonly.isNull("cnsmSysId"))
                    infos.setCnsmSysId(jsonly.getString("cnsmSysId"));
                if (!jsonly.isNull("intAmt"))
                    infos.setIntAmt(jsonly.getString("intAmt"));
                if (!jsonly.isNull("moRepymtAmt"))
                    infos.setMoRepymtAmt(jsonly.getString("moRepymtAmt"));
                if (!jsonly.isNull("pcdFeeFixAmt"))
                    infos.setPcdFeeFixAmt(jsonly.getString("pcdFeeFixAmt"));
                if (!jsonly.isNull("pcdFeeFlg"))
                    infos.setPcdFeeFlg(jsonly.getString("pcdFeeFlg"));
                if (!jsonly.isNull("pcdFeeRate"))
                    infos.setPcdFeeRate(jsonly.getString("pcdFeeRate"));
                if (!jsonly.isNull("perInstlPnpAmrzRate"))
                    infos.setPerInstlPnpAmrzRate(jsonly.getString("perInstlPnpAmrzRate"));
                if (!jsonly.isNull("perInstlPnpRateEtrFlg"))
                    infos.setPerInstlPnpRateEtrFlg(jsonly.getString("perInstlPnpRateEtrFlg"));
                if (!jsonly.isNull("perInstlRpyPcdFee"))
                    infos.setPerInstlRpyPcdFee(jsonly.getString("perInstlRpyPcdFee"));
                if (!jsonly.isNull("retCd"))
                    infos.setRetCd(jsonly.getString("retCd"));
                if (!jsonly.isNull("rsrvFld"))
                    infos.setRsrvFld(jsonly.getString("rsrvFld"));
                if (!jsonly.isNull("tlrNo"))
                    infos.setTlrNo(jsonly.getString("tlrNo"));
                if (!jsonly.isNull("totPrdcFee"))
                    infos.setTotPrdcFee(jsonly.getString("totPrdcFee"));
                if (!jsonly.isNull("trlOpt"))
                    infos.setTrlOpt(jsonly.getString("trlOpt"));
                if (!jsonly.isNull("txnTp"))
                    infos.setTxnTp(jsonly.getString("txnTp"));

                infoList.add(infos);
            }

            // Published only after every entry parsed. On an exception the items parsed so far
            // stay in infoList, but Common.infoList is not updated.
            Common.infoList = infoList;
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * 接收积分选择结果
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a points result with the expected result code and non-null data is handled; every
        // other result is ignored.
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == Common.ACTIVITY_FOR_RESULT_INTEGRAL_PAY) {
            if (resultCode == Common.ACTIVITY_FOR_RESULT_INTEGRAL_PAY_RESULT) {
                if (data != null) {
                    // The returned extras replace the whole working bundle, so later payment steps
                    // see only what the points screen sent back.
                    bundle = data.getExtras();
                    lzMoney = "0.00";
                    oMoney = "0.00";
                    lzIntegralNum = "0.00";
                    otIntegralNum = "0.00";
                    lzflag = bundle.getBoolean("lzflag");
                    oflag = bundle.getBoolean("oflag");
                    integral_Rl.setVisibility(View.VISIBLE);
                    payTypeRl.setVisibility(View.GONE);
                    integralRl.setVisibility(View.VISIBLE);
                    // Checking the box here also runs its listener when the state changes. The
                    // explicit setCheckBnakCard(1) and iflag assignment that follow keep the state
                    // right even when the box was already checked.
                    integral_cb.setChecked(true);
                    adapter.setCheckBnakCard(1);
                    iflag = true;
                    if (lzflag) {
                        lzMoney = bundle.getString("lzMoney");
                        lzEntity = (IntegralConvertSelectEntitiy) bundle
                                .getSerializable("lzEntity");
                        lzIntegralNum = bundle.getString("lzIntegralNum");
                        lzIntegralLl.setVisibility(View.VISIBLE);
                        // Row text is the money value followed by the points rounded to two
                        // decimals. For example, "30.00" with 3000 points shows
                        // "30.00（3000.00积分）元".
                        lzIntegraNumlTv.setText(lzMoney
                                + "（"
                                + Utils.setStr(Arith.round(Double
                                .parseDouble(lzIntegralNum), 2)) + "积分）" + "元");
                    } else {
                        lzIntegralLl.setVisibility(View.GONE);
                    }

                    // 其他银行积分
                    if (oflag) {
                        oMoney = bundle.getString("oMoney");
                        oEntity = (IntegralConvertSelectEntitiy) bundle
                                .getSerializable("oEntity");
                        otIntegralNum = bundle.getString("otIntegralNum");
                        oIntegralLl.setVisibility(View.VISIBLE);
                        oIntegralTv.setText("使用" + oEntity.getSimpleName() + "积分："); // 其它银行名称
                        oIntegraNumlTv.setText(oMoney
                                + "（"
                                + Utils.setStr(Arith.round(Double
                                .parseDouble(otIntegralNum), 2)) + "积分）" + "元");
                    } else {
                        oIntegralLl.setVisibility(View.GONE);
                    }
                    // lzMoney "30.00" and oMoney "20.00" give Money 50.0. Points 3000 and 2000
                    // display as "5000分" through the ungrouped nf.
                    Money = Arith.add(Double.parseDouble(lzMoney),
                            Double.parseDouble(oMoney));
                    integral_tv.setText(nf.format(Arith.add(Double
                                            .parseDouble(lzIntegralNum),
                                    Double.parseDouble(otIntegralNum)))
                            + "分");

                    // When balance is already checked, the balance split is recomputed against the
                    // new Money in the same way as the balance listener.
                    if (aflag) {
                        double balancePart = Arith.sub(orderSum, Money);
                        if (balancePart < 0) {
                            balance_tv.setText("0.00" + "元");
                            balance_hint_tv.setText("使用账户余额支付："
                                    + setStr(Double.parseDouble(balanceAvailable)) + "元");
                        } else {
                            double balanceLeft = Arith.sub(Double
                                    .parseDouble(balanceAvailable), balancePart);
                            balance_tv.setText(setStr(balanceLeft) + "元");
                            balance_hint_tv.setText("使用账户余额支付："
                                    + setStr(balancePart) + "元");

                        }
                    }
                }
            }
        }

    }

    /**
     * Clamps a negative value to 0.0 and returns any other value unchanged.
     */
    private double setStr1(double dou) {
        return dou < 0 ? 0.0 : dou;
    }

    /**
     * Returns 0 for every rect.
     */
    protected int computeScrollDeltaToGetChildRectOnScreen(Rect rect) {
        return 0;
    }

}
