/*
 * Shows the signed-in user's profile page and lets the user replace the head picture or edit the
 * signature. The head picture passes through a chain of activity results. The dialog starts either
 * the camera, which writes to photoUri, or the gallery picker, and either result goes to
 * startPhotoZoom, which launches a square 480 by 480 crop. The crop result is then framed, shown
 * and sent by uploadTask. On a reply status of 1, the server's image name is saved to preferences
 * and posted as a ThreeEvent. EventBus registration in initWidget is paired with unregistration in
 * onDestroy.
 */
package com.galrovik.bdeyes.first;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONException;
import com.galrovik.bdeyes.R;
import com.galrovik.bdeyes.model.ThreeEvent;
import com.galrovik.bdeyes.model.User;
import com.galrovik.bdeyes.utils.JsonDealTool;
import com.galrovik.bdeyes.utils.MyApplication;
import com.galrovik.bdeyes.utils.ToastUtil;
import com.galrovik.bdeyes.utils.UrlPath;
import com.galrovik.bdeyes.utils.base.BaseActivity;
import com.galrovik.bdeyes.utils.db.PreferenceUtils;
import com.galrovik.bdeyes.utils.image.Bimp;
import com.galrovik.bdeyes.utils.image.FileUtils;
import com.galrovik.bdeyes.widget.image.CircleImageView;
import com.galrovik.bdeyes.widget.timer.TextUtil;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;

import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

@ContentView(R.layout.activity_user_center)
public class UserCenterActivity extends BaseActivity {
    @ViewInject(R.id.top_text)
    private TextView top_text;
    @ViewInject(R.id.uc_img_head)
    private CircleImageView uc_img_head;
    @ViewInject(R.id.uc_text_name)
    private TextView uc_text_name;
    @ViewInject(R.id.uc_text_signature)
    private TextView uc_text_signature;

    /**
     * Pixel size of the R.dimen.dp resource, read in initWidget. It scales the border drawn around
     * the cropped head.
     */
    private float dp;
    private static final int TAKE_PICTURE = 0;// 打开相机

    private Dialog dialogReport;// 选择照片对话框
    /**
     * Set by photo() just before the camera starts, and read back when the TAKE_PICTURE result
     * arrives.
     */
    private Uri photoUri;// 拍照后照片的URI
    private static final int RESULT_LOAD_IMAGE = 1;// 打开相册的请求码
    private static final int CUT_PHOTO_REQUEST_CODE = 2; // 裁剪图片请求码
    /**
     * Session values loaded from preferences in initWidget and sent with every head upload. urls
     * holds the crop file path chosen by startPhotoZoom, and the crop result handler and
     * uploadTask read it back.
     */
    private String tokenid;
    private String urls;
    private String uid;

    @Override
    public void initWidget() {
        EventBus.getDefault().register(this);
        top_text.setText("个人资料");
        // getDimension returns the value already converted to pixels for this screen.
        dp = this.getResources().getDimension(R.dimen.dp);
        uid = PreferenceUtils.getPrefString(this, "id", "");
        tokenid = PreferenceUtils.getPrefString(this, "tokenid", "");

        // The stored image name is relative. It is shown only when present, joined to
        // UrlPath.headImg; otherwise the layout's own head image stays.
        String profile_image_url = PreferenceUtils.getPrefString(this,
                "profile_image_url", "");
        if (!TextUtil.isEmpty(profile_image_url)) {
            loadImageHead(UrlPath.headImg + profile_image_url, uc_img_head);
        }

        // Name and signature come from the caller's intent extras, not from preferences. A missing
        // extra gives null, which setText shows as empty text.
        String remark = getIntent().getStringExtra("remark");
        String name = getIntent().getStringExtra("name");

        uc_text_name.setText(name);
        uc_text_signature.setText(remark);

    }

    /**
     * Loads the head through the shared ImageLoader, with the default head drawable as
     * placeholder. The listener only delegates to the base class and adds no behavior.
     */
    private void loadImageHead(String url, ImageView imageView) {
        ImageLoader.getInstance()
                .displayImage(
                        url,
                        imageView,
                        MyApplication.getInstance().getOptions(
                                R.mipmap.img_defalut_head),
                        new SimpleImageLoadingListener() {
                            @Override
                            public void onLoadingComplete(String imageUri,
                                                          View view, Bitmap loadedImage) {
                                super.onLoadingComplete(imageUri, view,
                                        loadedImage);
                            }
                        });
    }

    /**
     * xUtils binds this one handler to the four ids listed here, and the switch sends each click
     * to its action.
     */
    @Event({R.id.top_back, R.id.uc_ln_head, R.id.uc_rl_name,
            R.id.uc_rl_signature})
    private void widgetClick(View v) {
        switch (v.getId()) {
            case R.id.top_back:
                finish();
                break;
            // 头像
            case R.id.uc_ln_head:
                // The picture flow needs mounted external storage, because the camera file and the
                // crop file are written there. Without it, only a toast is shown.
                String sdcardState = Environment.getExternalStorageState();
                if (Environment.MEDIA_MOUNTED.equals(sdcardState)) {
                    showPhotoDialog();
                } else {
                    ToastUtil.TextToast(this, "sdcard已拔出，不能选择照片");
                }
                break;
            case R.id.uc_rl_name:
                // The name row is read-only: tapping it only shows a toast.
                ToastUtil.TextToast(this, "账号不可更改");

                break;
            case R.id.uc_rl_signature:
                // Type 1 opens the editor for the signature. Its result comes back under request
                // code 1003 and is handled in onActivityResult.
                Intent intentnc = new Intent(this, NickNameActivity.class);
                intentnc.putExtra("type", "1");
                startActivityForResult(intentnc, 1003);
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the FileUtils.SDPATH folder, which holds the crop paths stored in urls, once the
        // page closes.
        FileUtils.deleteDir(FileUtils.SDPATH);
        EventBus.getDefault().unregister(this);

    }

    /**
     * Empty handler. EventBus 2 rejects register() for a class with no onEvent method, so this
     * method keeps the registration in initWidget valid. It also receives the ThreeEvent this
     * activity posts after an upload, and ignores it.
     */
    public void onEventMainThread(ThreeEvent event) {

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request codes 0, 1 and 2 drive the head picture chain: camera or gallery, then crop,
        // then upload. Code 1003 is the signature editor.
        switch (requestCode) {
            case TAKE_PICTURE:
                // The camera writes to photoUri via EXTRA_OUTPUT and returns no data intent, so
                // data is not checked here.
                if (resultCode == RESULT_OK) {
                    startPhotoZoom(photoUri);
                }

                break;
            case RESULT_LOAD_IMAGE:
                // The gallery returns the chosen image as data.getData(). A cancelled pick brings
                // no data and is skipped.
                if (resultCode == RESULT_OK && null != data) {
                    Uri uri = data.getData();
                    if (uri != null) {
                        startPhotoZoom(uri);
                    }
                }
                break;
            case CUT_PHOTO_REQUEST_CODE:
                // Like the camera, the crop returns its image through the output URI rather than
                // in data, so data is not checked; the image is then read from urls.
                if (resultCode == RESULT_OK) {
                    Bitmap bitmap = Bimp.getLocalBitmap(urls);
                    // Frames the crop at 480 by 480, the crop's own output size, with a border of
                    // 1.6 dp. For example, if dp is 2.0 pixels, 1.6f * 2.0 = 3.2, which truncates
                    // to 3.
                    bitmap = Bimp.createFramedPhoto(480, 480, bitmap,
                            (int) (1.6f * dp));
                    uc_img_head.setImageBitmap(bitmap);
                    // The new picture is shown before the upload returns, and the upload callbacks
                    // never remove it.
                    uploadTask(urls);
                }
                break;
            case 1003:
                // Only result code 2003 counts as a saved signature; any other result leaves the
                // text as it is.
                if (resultCode == 2003) {
                    Bundle extras = data.getExtras();
                    if (extras != null) {
                        String signature = extras.getString("content");
                        uc_text_signature.setText(signature);
                    }
                }
                break;
        }
    }

    private void uploadTask(String urls) {
        RequestParams params = new RequestParams(UrlPath.setup_head_upload);
        params.addBodyParameter("uid", uid);
        params.addBodyParameter("tokenid", tokenid);
        // Sent as a multipart file part taken from the path the crop was told to write
        // (xUtils 3.8 url-encodes a File unless multipart is set).
        params.setMultipart(true);
        params.addBodyParameter("pic", new File(urls));
        x.http().post(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                Log.i("TAG", "上传头像：" + result);
                try {
                    // The reply is JSON with a status field and a data field. Only status 1 is
                    // treated as success, and then data is parsed into a User.
                    String status = JsonDealTool.retString(result, "status");
                    String data = JsonDealTool.retString(result, "data");
                    if (status.equals("1")) {
                        User user = JsonDealTool.json2Bean(data, User.class);
                        String imgs = user.getUser_image();
                        // Saving under profile_image_url makes initWidget show the new head the
                        // next time this page opens. The ThreeEvent tells EventBus subscribers
                        // that the head changed.
                        PreferenceUtils.setPrefString(
                                UserCenterActivity.this,
                                "profile_image_url", imgs);
                        EventBus.getDefault().post(new ThreeEvent("头像"));
                        loadImageHead(UrlPath.headImg + imgs, uc_img_head);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {

            }

            @Override
            public void onCancelled(Callback.CancelledException cex) {

            }

            @Override
            public void onFinished() {

            }
        });
    }

    /**
     * Builds a bottom sheet with three buttons: camera, gallery and cancel. Each button dismisses
     * the dialog before doing anything else, so the sheet is gone when the next screen opens.
     */
    private void showPhotoDialog() {
        View view = getLayoutInflater().inflate(R.layout.comment_photo_dialog,
                null);
        Button paizhao = (Button) view.findViewById(R.id.comment_photo_take);
        Button xiangce = (Button) view.findViewById(R.id.comment_photo_ab);
        Button cancel = (Button) view.findViewById(R.id.comment_photo_cancel);
        dialogReport = new Dialog(this, R.style.transparentFrameWindowStyle);

        dialogReport.setContentView(view, new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT));
        Window window = dialogReport.getWindow();
        window.setWindowAnimations(R.style.main_menu_animstyle);
        WindowManager.LayoutParams wl = window.getAttributes();
        wl.x = 0;
        // Offsets the window downward by the full display height, which places the sheet against
        // the bottom of the screen.
        wl.y = getWindowManager().getDefaultDisplay().getHeight();
        wl.width = RelativeLayout.LayoutParams.MATCH_PARENT;
        wl.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
        dialogReport.onWindowAttributesChanged(wl);
        dialogReport.setCanceledOnTouchOutside(true);
        dialogReport.show();
        paizhao.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                dialogReport.dismiss();
                photo();

            }
        });
        xiangce.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialogReport.dismiss();
                Intent i = new Intent(Intent.ACTION_PICK,
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                // The picked image comes back under RESULT_LOAD_IMAGE and goes on to the crop
                // step.
                startActivityForResult(i, RESULT_LOAD_IMAGE);
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                dialogReport.dismiss();

            }
        });
    }

    /**
     * Starts the camera with EXTRA_OUTPUT pointing at a new file in tempImage on external storage,
     * named by the current time in milliseconds. If storage is not mounted, no file is made and
     * the camera is not started. Any exception is only logged.
     */
    public void photo() {
        try {
            Intent openCameraIntent = new Intent(
                    MediaStore.ACTION_IMAGE_CAPTURE);
            String sdcardState = Environment.getExternalStorageState();
            String sdcardPathDir = Environment.getExternalStorageDirectory()
                    .getPath() + "/tempImage/";
            File file = null;
            if (Environment.MEDIA_MOUNTED.equals(sdcardState)) {
                // 有sd卡，是否有tempImage文件夹
                File fileDir = new File(sdcardPathDir);
                if (!fileDir.exists()) {
                    fileDir.mkdirs();
                }
                // 照片文件
                file = new File(sdcardPathDir + System.currentTimeMillis()
                        + ".JPEG");
            }

            if (file != null) {

                // photoUri is stored before launching because the camera result carries no data.
                // onActivityResult finds the photo through this field.
                photoUri = Uri.fromFile(file);
                openCameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
                startActivityForResult(openCameraIntent, TAKE_PICTURE);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 头像裁剪
    private void startPhotoZoom(Uri uri) {
        // Launches the system crop activity on the given image. It asks for a 1:1 crop scaled to
        // 480 by 480, written as JPEG to an output URI rather than returned in the intent.
        try {
            SimpleDateFormat sDateFormat = new SimpleDateFormat(
                    "yyyyMMddhhmmss");
            // A timestamp to the second names both the crop output URI and the urls path, so each
            // crop run gets a new file name.
            String address = sDateFormat.format(new java.util.Date());
            if (!FileUtils.isFileExist("")) {
                FileUtils.createSDDir("");

            }
            // urls is what the crop result handler and uploadTask read. It lives under
            // FileUtils.SDPATH, the folder that onDestroy deletes.
            urls = FileUtils.SDPATH + address + ".JPEG";

            String urlpaths = Environment.getExternalStorageDirectory()
                    .getPath() + "/bdsky/";
            File fileDir = new File(urlpaths);
            if (!fileDir.exists()) {
                fileDir.mkdirs();
            }
            Uri imageUri = Uri.parse("file:///sdcard/bdsky/" + address
                    + ".JPEG");
            Intent intent = new Intent("com.android.camera.action.CROP");
            intent.setDataAndType(uri, "image/*");
            intent.putExtra("crop", "true");
            intent.putExtra("aspectX", 1);
            intent.putExtra("aspectY", 1);
            intent.putExtra("outputX", 480);
            intent.putExtra("outputY", 480);
            intent.putExtra("output", imageUri);
            intent.putExtra("outputFormat",
                    Bitmap.CompressFormat.JPEG.toString());
            intent.putExtra("noFaceDetection", false);
            // return-data false keeps the bitmap out of the result intent, which is why the
            // CUT_PHOTO_REQUEST_CODE case never reads data.
            intent.putExtra("return-data", false);
            startActivityForResult(intent, CUT_PHOTO_REQUEST_CODE);
        } catch (IOException e) {
            e.printStackTrace();

        }

    }
}
