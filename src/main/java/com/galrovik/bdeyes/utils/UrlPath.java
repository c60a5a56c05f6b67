/*
 * Holds the server addresses as string fields, each built by appending either an index.php
 * controller/action route or an upload folder path to one base address. Values are computed once
 * when the class initializes. Only the first three are final; the rest are plain static fields
 * that any code could reassign.
 */
package com.galrovik.bdeyes.utils;

public class UrlPath {

	/**
	 * Every other address appends to this base, so changing it moves all endpoints together.
	 */
	public final static String SERVER_URL = "http://app.server.example/";

	/**
	 * A plain path, unlike the index.php routes that follow.
	 */
	public final static String download = SERVER_URL+"download/";
	public final static String getandnum= SERVER_URL+"index.php/Applogin/getandnum/";
	/**
	 * From here on the fields are not final, so an endpoint can be reassigned at runtime.
	 */
	public static String validataregist = SERVER_URL+"index.php/Applogin/provuname/";
	/**
	 * regist points at the Applogin/login route while login below points at Applogin/entry; choose
	 * by path, not by name.
	 */
	public static String regist = SERVER_URL+"index.php/Applogin/login/";
	public static String pwdsave = SERVER_URL+"index.php/Applogin/pwdsave/";
	public static String regist_code = SERVER_URL+"index.php/Applogin/smscode/";
	public static String login= SERVER_URL+"index.php/Applogin/entry/";
	public static String logout= SERVER_URL+"index.php/Appcenter/logout/";
	//获取广告图
	public static String banner = SERVER_URL+"index.php/Appindex/banner/";
	/**
	 * These three are folder prefixes, not routes: callers append a file name, as the list adapter
	 * does with a user's image name for headImg.
	 */
	public static String bannerImg = SERVER_URL+"Public/Uploads/banner/";
	public static String noticeImg = SERVER_URL+"Public/Uploads/notice_images/";
	public static String headImg = SERVER_URL+"Public/Uploads/head_portrait/";

	/**获取用户信息*/
	public static String setup_user = SERVER_URL+"index.php/Appcenter/userbrief/";
	/**保存用户头像*/
	public static String setup_head_upload = SERVER_URL+"index.php/Appcenter/saveimage/";
	/**保存用户签名*/
	public static String setup_note = SERVER_URL+"index.php/Appcenter/saveremark/";
	/**保存意见反馈*/
	public static String setup_feedback = SERVER_URL+"index.php/Appcenter/contact/";
	/**设置定时时间*/
	public static String setup_time = SERVER_URL+"index.php/Apptime/settime/";
	/**获取定位定时时间*/
	public static String get_time = SERVER_URL+"index.php/Apptime/gettime/";
	/**获取用户的权限等级*/
	public static String cengji_num = SERVER_URL+"index.php/Apppower/cengji/";
	/**获取权限用户列表*/
	public static String customer_list = SERVER_URL+"index.php/Apppower/listpower/";
	/**添加权限*/
	public static String add_customer = SERVER_URL+"index.php/Apppower/addpower/";
	/**修改权限*/
	public static String change_customer = SERVER_URL+"index.php/Apppower/savepower/";
	/**获取公告通知*/
	public static String get_notice = SERVER_URL+"index.php/Appnotice/get_notice/";
	/**发送通知*/
	public static String add_notice = SERVER_URL+"index.php/Appnotice/notice_upload/";
	/**删除通知*/
	public static String del_notice = SERVER_URL+"index.php/Appnotice/del_notice/";
	/**获取用户列表*/
	public static String getuser_list = SERVER_URL+"index.php/Appposition/userlist/";
	/**保存用户的位置信息*/
	public static String setposition = SERVER_URL+"index.php/Appposition/getposition/";
	/**获取用户最新消息*/
	public static String get_news = SERVER_URL+"index.php/Appcenter/getnews/";
	/**获取轨迹*/
	public static String get_trail = SERVER_URL+"index.php/Appposition/trail/";
	/**添加监护人*/
	public static String buy_glyadd = SERVER_URL+"index.php/Apppower/glyadd/";
	/**续费监护人*/
	public static String renew_glyadd = SERVER_URL+"index.php/Apppower/glytimeadd/";
	/**查询有关联的被查看人的基本信息**/
	public static String family_list = SERVER_URL+"index.php/Apppower/family/";
	/**查询用户的实时轨迹**/
	public static String realtime = SERVER_URL+"index.php/Appposition/realtime/";
	public static String recepower = SERVER_URL+"index.php/Apppower/recepower/";
	/**用户删消息**/
	public static String delnews = SERVER_URL+"index.php/Appcenter/delnews/";
	/** 查看人点击删除消息**/
	public static String delpower1 = SERVER_URL+"index.php/Apppower/delpower1/";
	/** 被查看人点击删除消息**/
	public static String delpower2 = SERVER_URL+"index.php/Apppower/delpower2/";
	/** 获取剩余服务期限**/
	public static String getfuwu = SERVER_URL+"index.php/Appcenter/getfuwu/";
}
