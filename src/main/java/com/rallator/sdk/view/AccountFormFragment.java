/*
 * Builds one of three account form pages from the FORMS table and sends the filled fields to the
 * SDK server through InterTool. The page comes from the argument that newInstance stores.
 * onCreateView picks the matching row, inflates its layout by name through Helper, and wires the
 * back button to the hosting InfoActivity's page 0. Submit collects the saved account name plus
 * every field's trimmed text, shows the server's msg as a toast, and returns to page 0 only when
 * the code is 0.
 */
package com.rallator.sdk.view;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.rallator.sdk.activity.InfoActivity;
import com.rallator.sdk.tools.Helper;
import com.rallator.sdk.tools.InterTool;

import org.json.JSONObject;

import java.util.HashMap;

/**
 * The pages of the person page that send a form to the SDK server: 1 change password, 2 bind
 * phone, 7 bind QQ. Back, and a form the server took, return to the person page.
 */
public class AccountFormFragment extends Fragment {

    // page, layout, back, submit, server path, then each field with its parameter name
    private static final String[][] FORMS = {
            {"1", "xdsy_fragment_change_pass", "xdsy_changepass_back", "xdsy_changepass_submit", "changepass",
                    "xdsy_changepass_curpass", "oldpass", "xdsy_changepass_newpass", "newpass"},
            {"2", "xdsy_fragment_bind_phone", "xdsy_bindphone_back", "xdsy_bindphone_submit", "bindphone",
                    "xdsy_bindphone_phone", "phone"},
            {"7", "xdsy_fragment_bindqq", "xdsy_bindpqq_back", "xdsy_bindqq_submit", "bindqq",
                    "xdsy_bindqq_edit", "qq"},
    };

    /**
     * The page number travels in the arguments bundle so it survives the fragment being recreated;
     * onCreateView reads it back under the same "page" key.
     */
    public static AccountFormFragment newInstance(int page) {
        AccountFormFragment fragment = new AccountFormFragment();
        Bundle args = new Bundle();
        args.putInt("page", page);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A page with no row in the table falls back to the first row, the change-password form;
        // for example page 9 shows that layout.
        String[] form = FORMS[0];
        for (String[] f : FORMS) {
            // The row's page is text, so the int argument is turned into a string to compare: page
            // 2 matches "2" and picks the bind-phone row. The loop does not stop at a match, but
            // the table's page values differ, so at most one row matches.
            if (f[0].equals(String.valueOf(getArguments().getInt("page")))) {
                form = f;
            }
        }
        // Copied into a final local so the anonymous listeners can read the chosen row.
        final String[] fields = form;
        final View v = inflater.inflate(Helper.getLayoutId(getActivity(), form[1]), null, false);
        v.findViewById(Helper.getResId(getActivity(), form[2])).setOnClickListener(new OnClickListener() {

            // Back needs no server call; it asks the host, which must be an InfoActivity for the
            // cast, to switch to page 0.
            @Override
            public void onClick(View view) {
                ((InfoActivity) getActivity()).setCurFragment(0);
            }
        });
        v.findViewById(Helper.getResId(getActivity(), form[3])).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
                // The account name saved under "name" in xdsdk_info goes with every request; if
                // none is saved an empty string is sent.
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("name", getActivity().getSharedPreferences("xdsdk_info", Context.MODE_PRIVATE).getString("name", ""));
                // Fields start at index 5 and come in pairs of view name then parameter name, so
                // the change-password row of 9 entries runs i = 5 and 7, filling oldpass and
                // newpass, while the one-field rows run only i = 5.
                for (int i = 5; i < fields.length; i += 2) {
                    String value = ((EditText) v.findViewById(Helper.getResId(getActivity(), fields[i]))).getText().toString().trim();
                    // A blank or whitespace-only field stops the submit with a toast before any
                    // request is made.
                    if (value.length() == 0) {
                        Toast.makeText(getActivity(), "请填写完整", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    params.put(fields[i + 1], value);
                }
                // fields[4] is the server path, such as bindqq; the answer arrives later through
                // the callback.
                InterTool.getInstance(getActivity()).request(fields[4], params, new InterTool.Result() {
                    @Override
                    public void onResult(JSONObject json) {
                        // The fragment may have left its activity by the time the answer arrives,
                        // and getActivity() is then null, so the answer is dropped.
                        if (getActivity() == null) {
                            return;
                        }
                        Toast.makeText(getActivity(), json.optString("msg"), Toast.LENGTH_SHORT).show();
                        // The msg is shown whatever the code, but only code 0 leaves the form, so
                        // a refused change keeps the typed values for another try.
                        if (json.optInt("code") == 0) {
                            ((InfoActivity) getActivity()).setCurFragment(0);
                        }
                    }
                });
            }
        });
        return v;
    }
}
