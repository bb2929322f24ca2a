/*
 * Shows a product description screen. Its title is a literal string and its body is a string
 * resource looked up by name. onCreateView inflates the layout; then initViews finds and fills the
 * views, and setListener makes the back area and close button finish the host activity.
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

/**
 * 产品说明
 */
public class AgreementProductExplainFragment extends Fragment {

    private View rootView;

    private LinearLayout mBackLl;

    private TextView mTitleTv;
    private TextView mContentTv;

    private Button mCloseBtn;

    private Bundle mBundle;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             Bundle savedInstanceState) {
        // initViews and setListener both read rootView, so they must run after this inflation.
        rootView = inflater.inflate(R.layout.activity_agreement_product_description, container, false);

        mBundle = getArguments();

        initViews();
        setListener();

        return rootView;
    }

    private void initViews() {
        // Uses the same header id names as the agreement screens; they are resolved through
        // MResource.getIdByName.
        mBackLl = (LinearLayout) rootView.findViewById(MResource.getIdByName(getActivity(), "id", "pay_self_goback_lay"));

        mTitleTv = (TextView) rootView.findViewById(MResource.getIdByName(getActivity(), "id", "pay_self_title_name_tx"));
        mContentTv = (TextView) rootView.findViewById(MResource.getIdByName(getActivity(), "id", "ac_product_description_hint_content_tv"));
        mCloseBtn = (Button) rootView.findViewById(MResource.getIdByName(getActivity(), "id", "ac_product_description_close_btn"));

        mTitleTv.setText("百合e贷产品说明");
        // The int from MResource.getIdByName selects the TextView.setText(int) overload. That
        // overload shows the string resource with that id, not the number itself.
        mContentTv.setText(MResource.getIdByName(getActivity(), "string", "hint_explain_tv"));
    }

    private void setListener() {
        mBackLl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks for which Utils.isFastClick() returns true are dropped. Otherwise the
                // host activity is finished, if the fragment is still attached.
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
