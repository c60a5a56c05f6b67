/*
 * Turns server JSON strings into model lists, each read from the reply's "data" field. Each method
 * returns null, not a partial list, when the outer structure or any required field fails to parse,
 * so callers must check for null. The inner try blocks let some optional parts of an item be
 * missing while the item is still added. Values are read with org.json getString, which also turns
 * numbers into strings; an id of 7, for example, comes back as "7".
 */
package com.galrovik.bdeyes.search;

import com.galrovik.bdeyes.map.bean.Trail;
import com.galrovik.bdeyes.model.FamilyTime;
import com.galrovik.bdeyes.model.MyMessages;
import com.galrovik.bdeyes.model.Users;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonParse {
	/**
	 * Expects {"data":[{...}]} where every item has id, username, telphone, user_image and remark.
	 * A missing one of these makes the whole result null.
	 */
	public static List<Users> getUsersList(String res) {
		List<Users> list = new ArrayList<>();

		try {
			JSONObject jsonObject = new JSONObject(res);
			// Throws, and so yields null, when "data" is absent or is not an array.
			JSONArray jsonArray = jsonObject.getJSONArray("data");
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject jsonObject1 = jsonArray.getJSONObject(i);
				Users users = new Users();
				users.setId(jsonObject1.getString("id"));
				// uid is optional. If it is missing, the error is logged and the user is kept with
				// uid unset.
				try {
					users.setUid(jsonObject1.getString("uid"));
				} catch (Exception e) {
					e.printStackTrace();
				}
				users.setUsername(jsonObject1.getString("username"));
				users.setTelphone(jsonObject1.getString("telphone"));
				users.setUser_image(jsonObject1.getString("user_image"));
				users.setRemark(jsonObject1.getString("remark"));
				list.add(users);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}

		return list;
	}

	//单独的一个轨迹列表
	public static List<Trail> getLocationList(String res) {
		List<Trail> list = new ArrayList<>();

		try {
			JSONObject jsonObject = new JSONObject(res);
			JSONArray jsonArray = jsonObject.getJSONArray("data");
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject jsonObject1 = jsonArray.getJSONObject(i);
				String id = jsonObject1.getString("id");
				String uid = jsonObject1.getString("uid");
				String longitude = jsonObject1.getString("longitude");
				String latitude = jsonObject1.getString("latitude");
				String c_time = jsonObject1.getString("c_time");
				String username = jsonObject1.getString("username");
				String remark = jsonObject1.getString("remark");
				String telphone = jsonObject1.getString("telphone");
				String sort = jsonObject1.getString("sort");

				Trail trail = new Trail(id, uid, longitude, latitude, c_time, username, remark, telphone, sort);
				list.add(trail);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}

		return list;
	}

	//获取历史轨迹列表
	public static List[] getTrailList(String res) {
		List[] listEnd;
		try {
			JSONObject jsonObject = new JSONObject(res);
			JSONArray dataArray = jsonObject.getJSONArray("data");
			// The size equals the number of inner arrays, and each slot is filled before return,
			// so no slot stays null on success.
			listEnd = new List[dataArray.length()];//这里的listEnd的大小

			for (int i = 0; i < dataArray.length(); i++) {
				JSONArray jsonArray = dataArray.getJSONArray(i);

				List<Trail> list = new ArrayList<>();//里面的list是单个
				for (int j = 0; j < jsonArray.length(); j++) {
					JSONObject jsonObject1 = jsonArray.getJSONObject(j);


					String id = jsonObject1.getString("id");
					String uid = jsonObject1.getString("uid");
					String longitude = jsonObject1.getString("longitude");
					String latitude = jsonObject1.getString("latitude");
					String c_time = jsonObject1.getString("c_time");
					String username = jsonObject1.getString("username");
					String remark = jsonObject1.getString("remark");
					String telphone = jsonObject1.getString("telphone");
					String sort = jsonObject1.getString("sort");

					Trail trail = new Trail(id, uid, longitude, latitude, c_time, username, remark, telphone, sort);
					list.add(trail);
				}
				// A single bad point in any inner array makes the whole method return null.
				listEnd[i] = list;
			}
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
		return listEnd;
	}


	//获取家族用户列表
	public static List<Users> getFamilyUserList(String res) {
		List<Users> list = new ArrayList<>();

		try {
			JSONObject jsonObject = new JSONObject(res);
			JSONObject jsonObject1 = jsonObject.getJSONObject("data");
			JSONArray jsonArray = jsonObject1.getJSONArray("oid");
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject jsonObject2 = jsonArray.getJSONObject(i);
				String oid = jsonObject2.getString("id");
				Users users = new Users();
				// If "user" or one of its fields is missing, the Users object is still added with
				// only the fields set before the failure. Because oid is set last, a missing user
				// block also leaves oid unset.
				try {
					JSONObject userinfo = jsonObject2.getJSONObject("user");
					users.setId(userinfo.getString("id"));
					users.setUid(userinfo.getString("uid"));
					users.setUsername(userinfo.getString("username"));
					users.setRemark(userinfo.getString("remark"));
					users.setUser_image(userinfo.getString("user_image"));
					users.setOid(oid);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				list.add(users);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}

		return list;
	}

	/**
	 * Every message needs id, uid, content and c_time; if any item lacks one, the result is null.
	 */
	public static List<MyMessages> getMessagesList(String res) {
		List<MyMessages> list = new ArrayList<>();

		try {
			JSONObject jsonObject = new JSONObject(res);
			JSONArray jsonArray = jsonObject.getJSONArray("data");
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject jsonObject1 = jsonArray.getJSONObject(i);
				String msg_id = jsonObject1.getString("id");
				String uid = jsonObject1.getString("uid");
				String content = jsonObject1.getString("content");
				String c_time = jsonObject1.getString("c_time");

				MyMessages myMessages = new MyMessages(msg_id, uid, content, c_time);

				list.add(myMessages);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}

		return list;
	}

	//获取家族时间表
	public static List<FamilyTime> getFamilyTime(String res) {
		List<FamilyTime> list = new ArrayList<>();

		try {
			JSONObject jsonObject = new JSONObject(res);
			JSONObject jsonObject1 = jsonObject.getJSONObject("data");
			JSONArray oid = jsonObject1.getJSONArray("oid");
			for (int i = 0; i < oid.length(); i++) {
				FamilyTime familyTime = new FamilyTime();
				JSONObject jsonObject2 = oid.getJSONObject(i);
				familyTime.setId(jsonObject2.getString("id"));
				familyTime.setOrdkey(jsonObject2.getString("ordkey"));
				familyTime.setStart(jsonObject2.getString("start"));
				familyTime.setEnd(jsonObject2.getString("end"));
				// Any failure here is caught, so a bad user block never drops the entry.
				try {
					JSONObject user = jsonObject2.getJSONObject("user");
					familyTime.setUser_id(user.getString("id"));
					familyTime.setUid(user.getString("uid"));
					familyTime.setUsername(user.getString("username"));
					familyTime.setTelphone(user.getString("telphone"));
					familyTime.setRemark(user.getString("remark"));
					familyTime.setUser_image(user.getString("user_image"));
				} catch (Exception e) {
					e.printStackTrace();
				}
				list.add(familyTime);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}

		return list;
	}

}
