/*
 * Shows the customer-service QQ and phone stored in the xdsdk_info preferences under kfQQ and
 * kfTel, each after a fixed label, and closes the whole hosting activity when the done button is
 * tapped.
 */
package com.rallator.sdk.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.TextView;

import com.rallator.sdk.tools.Helper;

/**
 * The service page: the service QQ and phone that init stored.
 */
public class ServiceFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(Helper.getLayoutId(getActivity(), "xdsy_kf_view"), null, false);
        // If init never stored a contact, its label is shown with an empty value.
        SharedPreferences sharedPreferences = getActivity().getSharedPreferences("xdsdk_info", Context.MODE_PRIVATE);
        ((TextView) v.findViewById(Helper.getResId(getActivity(), "xdsy_kf_qq"))).setText("客服QQ:" + sharedPreferences.getString("kfQQ", ""));
        ((TextView) v.findViewById(Helper.getResId(getActivity(), "xdsy_kf_tel"))).setText("客服电话:" + sharedPreferences.getString("kfTel", ""));
        v.findViewById(Helper.getResId(getActivity(), "xdsy_kf_doneread")).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
                // Finishes the activity rather than switching pages, so done closes the whole
                // screen.
                getActivity().finish();
            }
        });
        return v;
    }
}
