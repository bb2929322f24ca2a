/*
 * Shows a personal authorization screen for a credit loan application. The borrower's name, ID
 * number and phone come from the fragment's arguments, and the date comes from
 * Utils.GetNowDate1(). onCreateView inflates the layout and keeps the arguments. It then runs
 * initViews to look up and fill the views, and setListener so that the back area and close button
 * finish the host activity.
 */
package com.mirolio.pay.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mirolio.pay.activity.MResource;
import com.mirolio.pay.activity.R;
import com.mirolio.pay.util.Utils;

public class AgreementPersonalCreidtableFragment extends Fragment {

    private View rootView;

    private LinearLayout mBackLl;
    private TextView mTitleTv;

    private TextView mAuthorizeNameTv;
    private TextView mAuthorizeIdnoTv;
    private TextView mAuthorizePhoneTv;
    private TextView mAuthorizeDateTv;

    private Button mCloseBtn;
    private Bundle mBundle;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.activity_agreement_edai_personal, container, false);

        mBundle = getArguments();

        initViews();
        setListener();

        return rootView;
    }

    private void initViews() {

        // Uses the same header id names as the other agreement screens; they are resolved through
        // MResource.getIdByName.
        mBackLl = (LinearLayout) rootView.findViewById(MResource.getIdByName(getActivity(), "id", "pay_self_goback_lay"));
        mTitleTv = (TextView) rootView.findViewById(MResource.getIdByName(getActivity(), "id", "pay_self_title_name_tx"));

        mAuthorizeNameTv = (TextView) rootView.findViewById(MResource.getIdByName(getActivity(), "id", "authorize_name_tv"));
        mAuthorizeIdnoTv = (TextView) rootView.findViewById(MResource.getIdByName(getActivity(), "id", "authorize_id_tv"));
        mAuthorizePhoneTv = (TextView) rootView.findViewById(MResource.getIdByName(getActivity(), "id", "authorize_phone_tv"));
        mAuthorizeDateTv = (TextView) rootView.findViewById(MResource.getIdByName(getActivity(), "id", "authorize_date_tv"));

        mCloseBtn = (Button) rootView.findViewById(MResource.getIdByName(getActivity(), "id", "ac_close_btn"));

        mTitleTv.setText("信用贷款申请");

        // The values are shown without labels or placeholders. getString returns null for an
        // absent key, and a TextView shows null text as empty.
        mAuthorizeNameTv.setText(mBundle.getString("memberName"));
        mAuthorizeIdnoTv.setText(mBundle.getString("idNo"));
        mAuthorizePhoneTv.setText(mBundle.getString("phoneNo"));
        // The date is computed each time the view is created, not passed in, so a recreated view
        // shows the date of recreation.
        mAuthorizeDateTv.setText(Utils.GetNowDate1());

    }

    private void setListener() {
        mBackLl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A click is ignored when Utils.isFastClick() returns true. getActivity() is
                // checked because it is null after the fragment detaches.
                if (Utils.isFastClick()) {
                    return;
                }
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
