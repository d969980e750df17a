/*
 * Handles a call carrying a JSON string of player and server details. It returns an empty string
 * at once and then, on the activity's UI thread, parses the JSON and passes the role name, role
 * level, server id and server name to the SDK's passSerInfo with a result callback. Parsing errors
 * are caught and printed, so a bad payload sends nothing.
 */
package org.cocos2dx.lua;

import android.util.Log;

import com.rallator.sdk.XDSdk;
import com.rallator.sdk.bean.SerInfo;
import com.rallator.sdk.inter.ChooseSerCallBackListener;

import org.json.JSONException;
import org.json.JSONObject;

// 上传用户信息  
class SendUserInfo implements IHandler{
	@Override
	public String handle(final AppInterface app, String fun, final String arg, String key) throws Exception {
		// The work is posted to the UI thread, so the empty string at the end is returned before
		// the JSON is parsed or the SDK is called.
		app._activity.runOnUiThread(new Runnable() {
            public void run() {
		        Log.e("java=start======", "SendUserInfo");
		        try {
					// Every key read below must be present, because getString throws JSONException
					// for a missing key and that skips the SDK call entirely.
					JSONObject json_obj = new JSONObject(arg);
					Log.e("SendUserInfo_json_obj==",json_obj.toString());
					// server_id and user_level arrive as JSON strings and are parsed here.
					int server_id = Integer.parseInt(json_obj.getString("server_id")); //服务器ID 
					String server_name = json_obj.getString("server_name");//服务器名字  
					String role_name = json_obj.getString("role_name");//角色名

					String role_id = json_obj.getString("role_id"); //角色ID
					int user_level = Integer.parseInt(json_obj.getString("user_level")); //玩家等级
					String vip_level = json_obj.getString("vip_level"); //vip等级
					String party_name = json_obj.getString("party_name");
					String gold = json_obj.getString("gold"); //未绑定游戏币
					String sub_type = json_obj.getString("sub_type"); //上传类型

					SerInfo info = new SerInfo();
	                info.setGameRole(role_name);
	                info.setRoleLevel(user_level);
	                info.setServerId(server_id);
	                info.setServerName(server_name);
	                XDSdk.getInstance(AppInterface.getActivity()).passSerInfo(AppInterface.getActivity(), info,
	                        new ChooseSerCallBackListener() {
	                            @Override
	                            public void callback(int code) {
	                                // Only callback code 19 is logged; other codes are ignored.
	                                if (code == 19) {
	                                    Log.e("shangbao====","sceess===");
	                                }
	                            }
	                        });
					Log.e("java=end======", "SendUserInfo");
				} catch (JSONException | NumberFormatException e1) {
					e1.printStackTrace();
				}
		        
            }
        });
		return "";
	}
}
