/*
 * Lists family members as RecyclerView rows. A row whose FamilyTime has a username shows that
 * member's name, phone and head picture; a row without one shows only an add button. Tapping add
 * reports the row position through CallBack, and the owner acts on it.
 */
package com.galrovik.bdeyes.first.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.galrovik.bdeyes.R;
import com.galrovik.bdeyes.model.FamilyTime;
import com.galrovik.bdeyes.utils.MyApplication;
import com.galrovik.bdeyes.utils.UrlPath;
import com.galrovik.bdeyes.utils.base.BaseRecyclerAdapter;
import com.galrovik.bdeyes.utils.base.BaseRecyclerViewHolder;
import com.galrovik.bdeyes.widget.image.CircleImageView;
import com.galrovik.bdeyes.widget.timer.TextUtil;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.List;

public class FamilyPowerAdapter extends
		BaseRecyclerAdapter<FamilyTime> {
	/**
	 * Receiver for add-button taps. It is called on every tap, so it must not be null.
	 */
	private CallBack callBack;


	public FamilyPowerAdapter(Context context,
							  List<FamilyTime> datas,CallBack callBack) {
		super(context, datas);
		this.callBack=callBack;
	}

	@Override
	protected BaseRecyclerViewHolder newViewHolder(
			ViewGroup parent, int viewType) {
		// Inflated with attachToRoot false so the RecyclerView can attach the row itself.
		View mView = mInflater.inflate(R.layout.item_familypower, parent,
				false);
		BaseRecyclerViewHolder mViewHolder = new ViewHolder(mView);
		return mViewHolder;
	}

	@Override
	protected void showViewHolder(BaseRecyclerViewHolder holder, final int position) {
		ViewHolder viewHolder = (ViewHolder) holder;
		// The listener is replaced on each bind, so a recycled row reports the position captured
		// by this call.
		viewHolder.tv_add.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				callBack.selectAdd(position);
			}
		});
		FamilyTime rowModel = mDatas.get(position);
		viewHolder.bindData(mDatas.get(position));

		Log.i("TAG", "用户名: "+rowModel.getUsername());
		// A row with a username shows that member; an empty row shows no member, only the add button.
		if (!TextUtil.isEmpty(rowModel.getUsername())){
			viewHolder.tv_add.setVisibility(View.GONE);
			viewHolder.check_c_name.setText(rowModel.getUsername());
			viewHolder.check_c_phone.setText(rowModel.getTelphone());
			// The head URL is UrlPath.headImg plus the stored image name, with the default head
			// drawable as placeholder.
			loadImageHead(UrlPath.headImg+ rowModel.getUser_image(),viewHolder.check_c_head);
		}else {
			viewHolder.tv_add.setVisibility(View.VISIBLE);
			viewHolder.check_c_name.setText("");
			viewHolder.check_c_phone.setText("");
			loadImageHead("", viewHolder.check_c_head); // no picture: the default head, and a pending load for the recycled row is dropped
		}

	}

	class ViewHolder extends BaseRecyclerViewHolder {

		TextView check_c_name;
		TextView check_c_phone;
		CircleImageView check_c_head; //头像
		TextView tv_add;

		public ViewHolder(View itemView) {
			super(itemView);
			check_c_name = (TextView) itemView.findViewById(R.id.tv_name);
			check_c_phone = (TextView) itemView.findViewById(R.id.tv_phone);
			check_c_head= (CircleImageView) itemView.findViewById(R.id.check_c_head);
			tv_add= (TextView) itemView.findViewById(R.id.tv_add);

		}

		/**
		 * Empty; all row content is set in showViewHolder.
		 */
		public void bindData(FamilyTime rowModel) {



		}

	}
	/**
	 * Implemented by the adapter's owner. pos is the adapter position of the tapped row.
	 */
	public interface CallBack{
		void selectAdd(int pos);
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
