/*
 * Shows notices as rows with the poster's name, the content, a relative post time, a head picture
 * and, when the notice has images, the first of them. Row views are found by xUtils injection in
 * the holder. A tap on the image reports the row position through CallBackImage to the owner.
 */
package com.galrovik.bdeyes.first.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.galrovik.bdeyes.R;
import com.galrovik.bdeyes.model.Notice;
import com.galrovik.bdeyes.model.NoticeImage;
import com.galrovik.bdeyes.utils.MyApplication;
import com.galrovik.bdeyes.utils.TimeUtils2;
import com.galrovik.bdeyes.utils.UrlPath;
import com.galrovik.bdeyes.utils.base.BaseRecyclerAdapter;
import com.galrovik.bdeyes.utils.base.BaseRecyclerViewHolder;
import com.galrovik.bdeyes.widget.image.CircleImageView;
import com.galrovik.bdeyes.widget.image.ImageViewWithHeight;
import com.galrovik.bdeyes.widget.timer.TextUtil;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.List;

import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

public class NoticeAdapter extends
		BaseRecyclerAdapter<Notice> {

	private CallBackImage callBackImage;
	public NoticeAdapter(Context context, List<Notice> list,
			CallBackImage mCallBackImage) {
		super(context, list);
		this.callBackImage = mCallBackImage;
	}

	@Override
	protected BaseRecyclerViewHolder newViewHolder(
			ViewGroup parent, int viewType) {
		View mView = mInflater.inflate(R.layout.notice_list_layout, parent,
				false);
		BaseRecyclerViewHolder mViewHolder = new ViewHolder(mView);
		return mViewHolder;
	}

	@Override
	protected void showViewHolder(BaseRecyclerViewHolder holder,
								  final int position) {
		ViewHolder viewHolder = (ViewHolder) holder;
		final Notice notice = mDatas.get(position);
		// String.valueOf turns a null name or content into the text "null" instead of throwing.
		viewHolder.notice_list_name.setText(String.valueOf(notice.getUsername()));
		viewHolder.notice_list_content.setText(String.valueOf(notice.getContent()));

		String time = notice.getC_time();
		// Any exception while converting c_time is swallowed, and the time text is then not set on
		// this bind.
		try {
			String mytime = TimeUtils2.getTimeDifference(time);
			viewHolder.notice_list_time.setText(mytime);
		} catch (Exception e1) {

		}



		String head_img = notice.getUser_image();

		// An empty image name sets the default head directly, without going through the loader.
		if (!TextUtil.isEmpty(head_img)){
			loadImageHead(UrlPath.headImg+head_img,viewHolder.notice_list_head);
		}else {
			viewHolder.notice_list_head.setImageResource(R.mipmap.img_defalut_head);
		}

		final List<NoticeImage> img = notice.getImages();
		// Null and empty image lists both hide the picture. Otherwise only the first image, joined
		// to UrlPath.noticeImg, is loaded, and the tap handler receives only the position.
		if (img==null || img.isEmpty()){
			viewHolder.notice_list_img.setVisibility(View.GONE);
		}else {
			viewHolder.notice_list_img.setVisibility(View.VISIBLE);
			viewHolder.notice_list_img.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					callBackImage.imageWhole(position);
				}
			});

			loadImage(UrlPath.noticeImg+img.get(0).getImage(),viewHolder.notice_list_img);
		}

	}

	class ViewHolder extends BaseRecyclerViewHolder {
		@ViewInject(R.id.notice_list_name)
		private TextView notice_list_name;
		@ViewInject(R.id.notice_list_time)
		private TextView notice_list_time;
		@ViewInject(R.id.notice_list_content)
		private TextView notice_list_content;
		@ViewInject(R.id.notice_list_img)
		private ImageViewWithHeight notice_list_img;
		@ViewInject(R.id.notice_list_head)
		private CircleImageView notice_list_head;


		public ViewHolder(View itemView) {
			super(itemView);
			// Fills the @ViewInject fields from itemView; without this call they stay null.
			x.view().inject(this,itemView);
		}
	}

	/**
	 * Implemented by the owner. position is the adapter position of the tapped notice image.
	 */
	public interface CallBackImage{
		void imageWhole(int position);
	}

	/**
	 * Loads a notice image with the horizontal default drawable as placeholder, while
	 * loadImageHead below uses the default head. Both listeners only call the base class.
	 */
	private void loadImage(String url, ImageView imageView) {
		ImageLoader.getInstance().displayImage(url, imageView,
				MyApplication.getInstance().getOptions(R.mipmap.img_default_hor),
				new SimpleImageLoadingListener() {
					@Override
					public void onLoadingComplete(String imageUri, View view,
												  Bitmap loadedImage) {
						super.onLoadingComplete(imageUri, view, loadedImage);
					}
				});
	}
	private void loadImageHead(String url, ImageView imageView) {
		ImageLoader.getInstance().displayImage(url, imageView,
				MyApplication.getInstance().getOptions(R.mipmap.img_defalut_head),
				new SimpleImageLoadingListener() {
					@Override
					public void onLoadingComplete(String imageUri, View view,
												  Bitmap loadedImage) {
						super.onLoadingComplete(imageUri, view, loadedImage);
					}
				});
	}

}
