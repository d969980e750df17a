/*
 * Shows a titled WebView whose address is looked up in the xdsdk_info preferences under the key
 * given to newInstance. The back button returns the hosting InfoActivity to page 0 when
 * backToAccount is set and finishes the activity otherwise. This lets one fragment serve both
 * pages reached from the account page and pages opened directly.
 */
package com.rallator.sdk.view;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.rallator.sdk.activity.InfoActivity;
import com.rallator.sdk.tools.Helper;

/**
 * A page of the account centre that shows a web page whose address init stored under urlKey.
 */
public class WebFragment extends Fragment {

    /**
     * All three values go into the arguments bundle so they survive recreation; onCreateView reads
     * them back under the same keys.
     */
    public static WebFragment newInstance(String title, String urlKey, boolean backToAccount) {
        WebFragment fragment = new WebFragment();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("urlKey", urlKey);
        args.putBoolean("backToAccount", backToAccount);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(Helper.getLayoutId(getActivity(), "xdsy_fragment_web"), null, false);
        // Final so the back listener can still read backToAccount when it is tapped.
        final Bundle args = getArguments();
        ((TextView) v.findViewById(Helper.getResId(getActivity(), "xdsy_web_title"))).setText(args.getString("title"));
        WebView web = (WebView) v.findViewById(Helper.getResId(getActivity(), "xdsy_web_webview"));
        // A plain WebViewClient makes followed links load inside this WebView instead of being
        // handed to a browser.
        web.setWebViewClient(new WebViewClient());
        // The key itself comes from the arguments, for example mesUrl; a key with no stored
        // address loads an empty string.
        web.loadUrl(getActivity().getSharedPreferences("xdsdk_info", Context.MODE_PRIVATE).getString(args.getString("urlKey"), ""));
        v.findViewById(Helper.getResId(getActivity(), "xdsy_web_back")).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
                if (args.getBoolean("backToAccount")) {
                    ((InfoActivity) getActivity()).setCurFragment(0);
                } else {
                    getActivity().finish();
                }
            }
        });
        return v;
    }
}
