package com.galrovik.bdeyes.search.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.galrovik.bdeyes.R;
import com.galrovik.bdeyes.model.Users;
import com.galrovik.bdeyes.utils.MyApplication;
import com.galrovik.bdeyes.utils.UrlPath;
import com.galrovik.bdeyes.utils.base.BaseRecyclerAdapter;
import com.galrovik.bdeyes.utils.base.BaseRecyclerViewHolder;
import com.galrovik.bdeyes.widget.image.CircleImageView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

/**
 * 选择用户列表：头像、姓名、电话和勾选框（type为"1"单选时没有勾选框），点一行回调selected(下标)
 */
public class CheckCustomerAdapter extends BaseRecyclerAdapter<Users> {

	private String type;
	private SelectedCallback callback;

	public CheckCustomerAdapter(Context context, List<Users> list, String type, SelectedCallback callback) {
		super(context, list);
		this.type = type;
		this.callback = callback;
	}

	@Override
	protected BaseRecyclerViewHolder newViewHolder(ViewGroup parent, int viewType) {
		View mView = mInflater.inflate(R.layout.item_check_customer, parent, false);
		return new ViewHolder(mView);
	}

	@Override
	protected void showViewHolder(BaseRecyclerViewHolder holder, int position) {
		final ViewHolder viewHolder = (ViewHolder) holder;
		Users users = mDatas.get(position);
		viewHolder.check_c_name.setText(users.getUsername());
		viewHolder.check_c_phone.setText(users.getTelphone());
		loadImageHead(UrlPath.headImg + users.getUser_image(), viewHolder.check_c_head);
		if ("1".equals(type)) {
			// Single choice shows no box, so ischecked is not read for these rows.
			viewHolder.check_c_box.setVisibility(View.GONE);
		} else {
			viewHolder.check_c_box.setVisibility(View.VISIBLE);
			// This is set on every bind, because recycled rows keep the previous row's check
			// state.
			viewHolder.check_c_box.setChecked(users.ischecked());
		}
		viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// getAdapterPosition, not position, so the index stays right after items move. It
				// is -1 (RecyclerView.NO_POSITION) if the row was removed before the click.
				callback.selected(viewHolder.getAdapterPosition());
			}
		});
	}

	class ViewHolder extends BaseRecyclerViewHolder {
		CircleImageView check_c_head;
		TextView check_c_name;
		TextView check_c_phone;
		CheckBox check_c_box;

		public ViewHolder(View itemView) {
			super(itemView);
			check_c_head = (CircleImageView) itemView.findViewById(R.id.check_c_head);
			check_c_name = (TextView) itemView.findViewById(R.id.check_c_name);
			check_c_phone = (TextView) itemView.findViewById(R.id.check_c_phone);
			check_c_box = (CheckBox) itemView.findViewById(R.id.check_c_box);
		}
	}

	public interface SelectedCallback {
		void selected(int i);
	}

	/**
	 * Loading, empty and failed urls all show img_defalut_head. A null user_image still gives a
	 * non-empty url ending in "null".
	 */
	private void loadImageHead(String url, ImageView imageView) {
		ImageLoader.getInstance().displayImage(url, imageView,
				MyApplication.getInstance().getOptions(R.mipmap.img_defalut_head));
	}
}
