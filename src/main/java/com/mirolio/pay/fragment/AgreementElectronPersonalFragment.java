/*
 * Shows an electronic loan agreement screen filled from the fragment's arguments. onCreateView
 * inflates the layout and stores the arguments. initViews then fills the borrower header and
 * builds the agreement body, and setListener wires the back area and close button. initViews must
 * run after inflation, because it looks its views up in rootView. The body alternates four string
 * resources with three clauses built from the arguments. Those clauses use placeholder text where
 * a value is missing or empty.
 */
package com.mirolio.pay.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mirolio.pay.activity.MResource;
import com.mirolio.pay.activity.R;
import com.mirolio.pay.util.Utils;

/**
 * 电子同意书
 */
public class AgreementElectronPersonalFragment extends Fragment {

    /**
     * Holds the inflated layout; onCreateView sets it before initViews and setListener read it.
     */
    private View rootView;

    private LinearLayout mBackLl;
    private TextView mTitleTv;
    private TextView mEdaiTitleTv;

    private TextView mLoanANameTv;
    private TextView mLoanBNameTv;
    private TextView mLoanBIdnoTv;
    private TextView mLoanBPhoneTv;

    private TextView mContentTv;
    private Button mCloseBtn;

    /**
     * Holds the arguments given at creation. initViews calls getString on it with no null check,
     * so the fragment must be created with arguments.
     */
    private Bundle mBundle;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.activity_agreement_electron_personal_pay, container, false);

        mBundle = getArguments();

        initViews();
        setListener();

        return rootView;
    }

    private void initViews() {

        // Each view is found by the id that MResource.getIdByName returns for type "id" and the
        // given name, not through R.id constants.
        mBackLl = (LinearLayout) rootView.findViewById(MResource.getIdByName(getActivity(), "id", "pay_self_goback_lay"));
        mTitleTv = (TextView) rootView.findViewById(MResource.getIdByName(getActivity(), "id", "pay_self_title_name_tx"));
        mEdaiTitleTv = (TextView) rootView.findViewById(MResource.getIdByName(getActivity(), "id", "ac_product_description_hint_title_tv"));

        mLoanANameTv = (TextView) rootView.findViewById(MResource.getIdByName(getActivity(), "id", "loan_a_name_tv"));
        mLoanBNameTv = (TextView) rootView.findViewById(MResource.getIdByName(getActivity(), "id", "loan_b_name_tv"));
        mLoanBIdnoTv = (TextView) rootView.findViewById(MResource.getIdByName(getActivity(), "id", "loan_b_idno_tv"));
        mLoanBPhoneTv = (TextView) rootView.findViewById(MResource.getIdByName(getActivity(), "id", "loan_b_phone_tv"));

        mContentTv = (TextView) rootView.findViewById(MResource.getIdByName(getActivity(), "id", "ac_product_description_hint_content_tv"));
        mCloseBtn = (Button) rootView.findViewById(MResource.getIdByName(getActivity(), "id", "ac_product_description_close_btn"));

        mTitleTv.setText("信用贷款申请");

        // These header lines put fixed labels before the raw argument values, and they get no
        // placeholder, unlike the clause values below.
        mLoanBNameTv.setText("借款人（乙方）：" + mBundle.getString("memberName"));
        mLoanBIdnoTv.setText("身份证号码：" + mBundle.getString("idNo"));
        mLoanBPhoneTv.setText("联系电话：" + mBundle.getString("phoneNo"));

        String mTotalFee = mBundle.getString("totalFee");
        String mTime = mBundle.getString("time");
        String mHpnDt = mBundle.getString("hpnDt");
        String mLoanEndDt = mBundle.getString("loanEndDt");
        String mExecMoIntRate = mBundle.getString("execMoIntRate");
        String mMemberName = mBundle.getString("memberName");
        String mCardNo = mBundle.getString("cardNo");
        String mBankName = mBundle.getString("bankName");

        String mTotalFeeStr;
        String mTimeStr;
        String mHpnDtStr;
        String mLoanEndDtStr;
        String mExecMoIntRateStr;
        String mCardNoStr;
        String mBankNameStr;

        // Placeholders are shown for values that were not passed in
        if (TextUtils.isEmpty(mTotalFee)) {
            // TextUtils.isEmpty is true both for an absent key (getString gives null) and for "",
            // so either case shows the placeholder. For example, totalFee "5000" is used as is,
            // while an absent totalFee gives "额度金额为XX元".
            mTotalFeeStr = "XX";
        } else {
            mTotalFeeStr = mTotalFee;
        }
        if (TextUtils.isEmpty(mTime)) {
            mTimeStr = "XX月";
        } else {
            mTimeStr = mTime;
        }
        if (TextUtils.isEmpty(mHpnDt)) {
            mHpnDtStr = "XXXXXXXXXX";
        } else {
            mHpnDtStr = mHpnDt;
        }
        if (TextUtils.isEmpty(mLoanEndDt)) {
            mLoanEndDtStr = "XXXXXXXXXX";
        } else {
            mLoanEndDtStr = mLoanEndDt;
        }
        if (TextUtils.isEmpty(mExecMoIntRate)) {
            // The per-mille sign is part of the placeholder only, so a supplied rate string is
            // shown exactly as passed, with no unit added.
            mExecMoIntRateStr = "XX‰";
        } else {
            mExecMoIntRateStr = mExecMoIntRate;
        }
        if (TextUtils.isEmpty(mCardNo)) {
            mCardNoStr = "XXXXXXXXXX";
        } else {
            mCardNoStr = mCardNo;
        }
        if (TextUtils.isEmpty(mBankName)) {
            mBankNameStr = "示例金融机构";
        } else {
            mBankNameStr = mBankName;
        }

        // hintText0 and the other resource strings supply the fixed clauses between the built ones.
        // The built ones begin "1．", "4．" and "五、".
        String hintText0 = getString(MResource.getIdByName(getActivity(), "string", "hint_agreement_tv0"));
        // Worked example: totalFee "5000" with time absent gives "1．本合同额度金额为5000元，额度期限为XX月，自…".
        // The two date values fill the range that follows in the same way.
        String hintText1 = "1．本合同额度金额为" + mTotalFeeStr + "元，额度期限为" + mTimeStr +
                "，自"+mHpnDtStr+"至"+ mLoanEndDtStr + "止。甲方会根据乙方的信用表现实时对授信额度金额和额度期限进行调整。";
        String hintText2 = getString(MResource.getIdByName(getActivity(), "string", "hint_agreement_tv1"));
        String hintText3 = "4．利率：贷款月利率为"+mExecMoIntRateStr+"（月利率依贷款人对借款人的信用综合评估结果而定，具体月利率以贷款人审核通过后展示页面显示的信息为准），利息从借款发放日起计算，以实际使用天数计息。贷款采用固定利率，合同有效期内不变。";
        String hintText4 = getString(MResource.getIdByName(getActivity(), "string", "hint_agreement_tv2"));
        // The account holder name comes straight from the arguments, while the bank name and card
        // number fall back to their placeholders.
        String hintText5 = "五、提款、还款指定账户：乙方在申请额度时，须指定示例金融机构账户作为提款专用账户，乙方并指定以下银行账户作为还款账户，账户名："
                + mMemberName + "；开户行名称："+mBankNameStr + "；账号："
                + mCardNoStr + "。（上述账户信息以乙方成功绑定的银行卡信息为准）。";
        String hintText6 = getString(MResource.getIdByName(getActivity(), "string", "hint_agreement_tv3"));

        // The order of concatenation fixes the clause order: resource text, clause 1, resource
        // text, clause 4, resource text, clause five, resource text. Reordering the pieces
        // scrambles the numbered agreement.
        mContentTv.setText(hintText0 + hintText1 + hintText2 + hintText3 + hintText4 + hintText5 + hintText6);
    }

    private void setListener() {
        // The back area and the close button behave the same way. A click is dropped when
        // Utils.isFastClick() returns true; otherwise the host activity is finished.
        mBackLl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Utils.isFastClick()) {
                    return;
                }
                // getActivity() is null once the fragment is detached, so a late click does
                // nothing.
                if (getActivity() != null) {
                    getActivity().finish();
                }
            }
        });

        mCloseBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Utils.isFastClick()) {
                    return;
                }
                if (getActivity() != null) {
                    getActivity().finish();
                }
            }
        });

    }
}
