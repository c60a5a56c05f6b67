package com.galrovik.bdeyes.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;

import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

public class DownloadApkUtils {

	/**
	 * 下载安装包到path，完成后打开安装界面
	 */
	public static void DownLoad(String url, String path, final Context context) {
		RequestParams params = new RequestParams(url);
		// The download is saved at path; onSuccess receives that saved file.
		params.setSaveFilePath(path);
		x.http().get(params, new Callback.CommonCallback<File>() {
			@Override
			public void onSuccess(File result) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				// A file uri with the apk MIME type opens the system installer.
				intent.setDataAndType(Uri.fromFile(result), "application/vnd.android.package-archive");
				// Needed because context may not be an Activity.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(intent);
			}

			@Override
			public void onError(Throwable ex, boolean isOnCallback) {
				ToastUtil.TextToast(context, "下载失败");
			}

			@Override
			public void onCancelled(CancelledException cex) {
			}

			@Override
			public void onFinished() {
			}
		});
	}
}
