/*
 * Builds the account screen inside the info activity: it inflates a layout looked up by name,
 * shows the stored account name, and wires four rows plus a back button. Each row click passes a
 * page index to the hosting InfoActivity's setCurFragment, so this fragment must be hosted by an
 * InfoActivity. The "xdsdk_info" preferences carry an "isred_mes" flag that shows the red dot on
 * the messages row, and opening messages clears it.
 */
package com.rallator.sdk.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rallator.sdk.activity.InfoActivity;
import com.rallator.sdk.tools.Helper;

@SuppressLint({ "WorldReadableFiles", "WorldWriteableFiles" })
public class AccountFragment extends Fragment {
	public SharedPreferences sharedPreferences;
	private ImageView red_point;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v=inflater.inflate(Helper.getLayoutId(getActivity(), "xdsy_fragment_account"), null, false);
		sharedPreferences=getActivity().getSharedPreferences("xdsdk_info", Context.MODE_PRIVATE);
		Button back=(Button) v.findViewById(Helper.getResId(getActivity(), "xdsy_account_backtogame"));
		TextView account=(TextView) v.findViewById(Helper.getResId(getActivity(), "xdsy_account_account"));	
		RelativeLayout toMyMes = (RelativeLayout) v.findViewById(Helper.getResId(getActivity(), "xdsy_account_mymes"));
		RelativeLayout tochange=(RelativeLayout)v.findViewById(Helper.getResId(getActivity(), "xdsy_account_changepass"));
		RelativeLayout tobang=(RelativeLayout)v.findViewById(Helper.getResId(getActivity(), "xdsy_account_bindphone"));
		RelativeLayout toqq=(RelativeLayout)v.findViewById(Helper.getResId(getActivity(), "xdsy_account_bindqq"));
		red_point=(ImageView) v.findViewById(Helper.getResId(getActivity(), "xdsy_account_mymes_red_point"));
		tochange.setClickable(true);
		tobang.setClickable(true);
		toqq.setClickable(true);
		toMyMes.setClickable(true);
		// A missing "name" entry falls back to an empty string, so the label then shows only its
		// prefix.
		account.setText("帐号:"+sharedPreferences.getString("name", ""));
		toMyMes.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The flag is cleared and committed before switching pages, so the dot stays
				// hidden when this view is rebuilt later.
				SharedPreferences.Editor editor=sharedPreferences.edit();
				editor.putInt("isred_mes", 0);
				editor.commit();
				red_point.setVisibility(View.INVISIBLE);
				onMessageCenterClick();
			}
		});
		tochange.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onChangePassClick();
			}
		});
		tobang.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onBindPhoneClick();
			}
		});
		toqq.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onBindQQClick();
			}
		});
		back.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onBackToGameClick();
			}
		});
		// Only the value 1 shows the dot; any other value, including a missing key that defaults
		// to 0, hides it.
		if (sharedPreferences.getInt("isred_mes", 0)==1) {
			red_point.setVisibility(View.VISIBLE);
		}else {
			red_point.setVisibility(View.INVISIBLE);
		}
		return v;
	}
	private void onBackToGameClick()
	{
		// Finishing the host activity closes the whole info screen rather than returning to an
		// earlier page.
		getActivity().finish();
	}
	// The page indices used here are 1, 2, 7 and 8; the cast throws a ClassCastException if
	// another activity hosts this fragment.
	private void onChangePassClick()
	{
		((InfoActivity)getActivity()).setCurFragment(1);
	}
	private void onBindPhoneClick()
	{
		((InfoActivity)getActivity()).setCurFragment(2);
	}
	private void onBindQQClick()
	{
		((InfoActivity)getActivity()).setCurFragment(7);
	}
	private void onMessageCenterClick()
	{
		((InfoActivity)getActivity()).setCurFragment(8);
	}
}
