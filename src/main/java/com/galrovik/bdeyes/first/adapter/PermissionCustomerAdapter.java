/*
 * Shows a list of PermissionUser rows as cards with name, phone and a round head image.
 * newViewHolder inflates one row layout and wraps it in the inner ViewHolder, which looks up its
 * three views once. showViewHolder passes the row at the given position from the inherited mDatas
 * list to bindData. bindData fills the texts and builds the head image URL from the shared headImg
 * prefix and the user's image name. The Universal Image Loader then loads that URL, using display
 * options built from the default head resource.
 */
package com.galrovik.bdeyes.first.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.galrovik.bdeyes.R;
import com.galrovik.bdeyes.model.PermissionUser;
import com.galrovik.bdeyes.utils.MyApplication;
import com.galrovik.bdeyes.utils.UrlPath;
import com.galrovik.bdeyes.utils.base.BaseRecyclerAdapter;
import com.galrovik.bdeyes.utils.base.BaseRecyclerViewHolder;
import com.galrovik.bdeyes.widget.image.CircleImageView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.List;

/**
 * 权限授权  adapter
 */
public class PermissionCustomerAdapter extends BaseRecyclerAdapter<PermissionUser> {
    public PermissionCustomerAdapter(Context context, List<PermissionUser> list) {
        super(context, list);
    }

    @Override
    protected BaseRecyclerViewHolder newViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the recycler view attaches each row itself; passing parent
        // still lets the row's layout params be resolved against it.
        View mView = mInflater.inflate(R.layout.per_cus_adapter_layout, parent, false);
        BaseRecyclerViewHolder mViewHolder = new ViewHolder(mView);
        return mViewHolder;
    }

    @Override
    protected void showViewHolder(BaseRecyclerViewHolder holder, int position) {
        // The cast holds because newViewHolder always returns this adapter's ViewHolder.
        ViewHolder viewHolder = (ViewHolder) holder;
        viewHolder.bindData(mDatas.get(position));
    }

    /**
     * Keeps the row's views found once per inflated row, so each rebind during scrolling only sets
     * text and starts an image load.
     */
    class ViewHolder extends BaseRecyclerViewHolder {
        TextView check_c_name;
        TextView check_c_phone;
        CircleImageView check_c_head;

        public ViewHolder(View itemView) {
            super(itemView);
            check_c_name = (TextView) itemView.findViewById(R.id.tv_name);
            check_c_phone = (TextView) itemView.findViewById(R.id.tv_phone);
            check_c_head = (CircleImageView) itemView.findViewById(R.id.check_c_head);
        }

        public void bindData(PermissionUser rowModel) {
            check_c_name.setText(rowModel.getUsername());
            check_c_phone.setText(rowModel.getTelphone());
            // Recycled rows reuse the same image view, so each bind starts a new load into it with
            // the next row's URL.
            loadImageHead(UrlPath.headImg + rowModel.getUser_image(), check_c_head);
        }
    }

    //显示头像
    private void loadImageHead(String url, ImageView imageView) {
        // The listener only forwards to the base listener's onLoadingComplete, so it adds nothing
        // beyond the loader's default handling.
        ImageLoader.getInstance().displayImage(url, imageView, MyApplication.getInstance().getOptions(R.mipmap.img_defalut_head),
                new SimpleImageLoadingListener() {
                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        super.onLoadingComplete(imageUri, view, loadedImage);
                    }
                });
    }
}
