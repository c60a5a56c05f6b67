/*
 * Binds a list of FamilyTime records to list rows showing start and end times, a user name with a
 * round avatar, and a buy button. getView recycles rows through a ViewHolder kept in each row's
 * tag and fills it from the record at that position. The buy button reports the position to the
 * CallBackDate given at construction. The list is held by reference, so the caller's edits show up
 * on the next refresh.
 */
package com.galrovik.bdeyes.time.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galrovik.bdeyes.R;
import com.galrovik.bdeyes.model.FamilyTime;
import com.galrovik.bdeyes.utils.MyApplication;
import com.galrovik.bdeyes.utils.StringUtils;
import com.galrovik.bdeyes.utils.UrlPath;
import com.galrovik.bdeyes.widget.image.CircleImageView;
import com.galrovik.bdeyes.widget.timer.TextUtil;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.List;

public class DateVipAdapter extends BaseAdapter {

    private Context context;
    /**
     * Scratch holder for the row being bound; getView overwrites it on every call, so it carries
     * nothing between rows.
     */
    private ViewHolder vh;
    private LayoutInflater inflater;
    private List<FamilyTime> list;
    private CallBackDate callBack;

    public DateVipAdapter(Context context, List<FamilyTime> list,CallBackDate callBack) {
        super();
        this.context = context;
        this.list = list;
        this.callBack = callBack;
        inflater = LayoutInflater.from(context);

    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int i) {
        return list.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the id, so ids follow position rather than the record.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        // A row is inflated only when there is none to recycle; the holder in the tag then spares
        // later findViewById lookups.
        if(view == null){
            view = inflater.inflate(R.layout.list_item_datevip,viewGroup,false);
            vh = new ViewHolder();
            vh.findView(view);
            view.setTag(vh);
        }else {
            vh = (ViewHolder) view.getTag();

        }
        FamilyTime bean = list.get(i);
        // For a null record the row comes back unchanged, so a recycled row keeps its earlier
        // texts and listener.
        if(bean!= null){
            // start and end must be numeric strings; Long.parseLong throws NumberFormatException
            // otherwise, null included.
            String startTime = StringUtils.compareDate2(Long.parseLong(bean.getStart()));
            String endTime = StringUtils.compareDate2(Long.parseLong(bean.getEnd()));

            vh.tv_startTime.setText(startTime);
            vh.tv_endTime.setText(endTime);

            if(!TextUtil.isEmpty(bean.getUsername())){
                vh.tv_name.setText(bean.getUsername());
                // 复用的条目可能之前被隐藏了头像
                vh.iv_show.setVisibility(View.VISIBLE);
                loadImageHead(UrlPath.headImg + bean.getUser_image(),vh.iv_show);
            }else{
                vh.tv_name.setText("暂无绑定用户");
                vh.iv_show.setVisibility(View.GONE);
            }

            // A fresh listener is set on every bind so a recycled row reports its current
            // position, not the one it was built for.
            vh.tv__buy.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    callBack.buyVip(i);
                }
            });

        }
        return view;
    }

    /**
     * Implemented by the owner to handle a purchase; buyVip receives the adapter position, which
     * the owner maps back through its own list.
     */
    public interface CallBackDate{
        public void buyVip(int i);
    }

    static class ViewHolder{
        private TextView tv_name,tv_startTime,tv_endTime,tv__buy;
        private CircleImageView iv_show;
        public void findView(View v){
            tv_name = (TextView) v.findViewById(R.id.tv_name);
            tv_startTime = (TextView) v.findViewById(R.id.tv_startTime);
            tv_endTime = (TextView) v.findViewById(R.id.tv_endTime);
            tv__buy = (TextView) v.findViewById(R.id.tv__buy);
            iv_show = (CircleImageView) v.findViewById(R.id.iv_show);
        }
    }

    /**
     * Shows the image at url through the shared ImageLoader, using display options MyApplication
     * builds around the default head image.
     */
    private void loadImageHead(String url,ImageView imageView){
        ImageLoader.getInstance().displayImage(url,imageView, MyApplication.getInstance().getOptions(R.mipmap.img_defalut_head),new SimpleImageLoadingListener() {
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                super.onLoadingComplete(imageUri, view, loadedImage);
            }
        });
    }
}
