/*
 * Lets a user pick a start and an end date-time, checks that span, shows it, and then opens a
 * customer search for that range. Values from the pickers come back through timeResult, which
 * writes the field and re-runs timeDiff. A picker cancel empties the field through timeCancel. If
 * the preference jingli is not "2", a notice is shown and the three input rows are made
 * unclickable. When the search screen returns result code 1804 with data, that data is passed up
 * with 2804 and this screen closes.
 */
package com.galrovik.bdeyes.time;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galrovik.bdeyes.R;
import com.galrovik.bdeyes.search.CustomerActivity;
import com.galrovik.bdeyes.utils.StringUtils;
import com.galrovik.bdeyes.utils.ToastUtil;
import com.galrovik.bdeyes.utils.base.BaseActivity;
import com.galrovik.bdeyes.utils.db.PreferenceUtils;
import com.galrovik.bdeyes.widget.timer.TextUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.activity_orbit_time)
public class OrbitTimeActivity extends BaseActivity implements DateTimePickDialogUtil.CallBackTime {

    @ViewInject(R.id.top_text)
    private TextView top_text;
    @ViewInject(R.id.search_input_start_time)
    private TextView start_time;
    @ViewInject(R.id.search_input_end_time)
    private TextView end_time;
    @ViewInject(R.id.search_input_time_diff)
    private TextView time_diff;
    @ViewInject(R.id.search_input_start_lay)
    private RelativeLayout search_input_start_lay;
    @ViewInject(R.id.search_input_end_lay)
    private RelativeLayout search_input_end_lay;
    @ViewInject(R.id.search_input_select_lay)
    private RelativeLayout search_input_select_lay;

    /**
     * All three are read from preferences in initWidget, with an empty string as the default when
     * a key is missing.
     */
    private String tokenid,uid, jingli;


    @Override
    public void initWidget() {
        top_text.setText("时间设置");
        uid = PreferenceUtils.getPrefString(this, "id", "");
        tokenid = PreferenceUtils.getPrefString(this, "tokenid", "");
        jingli = PreferenceUtils.getPrefString(this,"jingli","");
        // Any value but "2", including the empty default, blocks editing. The rows are disabled,
        // but the screen stays open.
        if(!jingli.equals("2")){
            initDialog();
            search_input_start_lay.setClickable(false);
            search_input_end_lay.setClickable(false);
            search_input_select_lay.setClickable(false);
        }
    }

    /**
     * The dialog cannot be cancelled, and its only button has an empty listener. Pressing it just
     * dismisses the notice.
     */
    private void initDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("您不是管理员，无法进行时间设置");
        builder.setTitle("温馨提示");
        builder.setCancelable(false);
        builder.setIcon(R.mipmap.ic_launcher);
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
            }
        });
        builder.create().show();
    }

    /**
     * xUtils binds this private method as the click handler for these four view ids.
     */
    @Event({R.id.top_back, R.id.search_input_start_lay, R.id.search_input_end_lay, R.id.search_input_select_lay})
    private void widgetClick(View v) {
        switch (v.getId()) {
            case R.id.top_back:
                finish();
                break;
            case R.id.search_input_start_lay:
                // A new helper is built on each tap, with this activity as the callback. The
                // argument 0 comes back as the index in timeResult and timeCancel.
                new DateTimePickDialogUtil(this, this).dateTimePickDialog(0);
                break;
            case R.id.search_input_end_lay:
                new DateTimePickDialogUtil(this, this).dateTimePickDialog(1);
                break;
            case R.id.search_input_select_lay:
                String starttime = start_time.getText().toString();
                String endtime = end_time.getText().toString();
                // Both fields must have text. The search gets type "1" and the raw display
                // strings. It uses request code 1001, but onActivityResult checks only the result
                // code.
                if(!TextUtil.isEmpty(starttime)&&!TextUtil.isEmpty(endtime)){
                    Intent intent = new Intent(this,CustomerActivity.class);
                    intent.putExtra("type","1");
                    intent.putExtra("start",starttime);
                    intent.putExtra("end",endtime);
                    startActivityForResult(intent,1001);
                }else{
                    ToastUtil.TextToast(this,"请选择时间");
                }
                break;
        }
    }


    /**
     * Does nothing until both fields have text. Any exception from the StringUtils helpers is only
     * printed, and the fields are left as they were.
     */
    private void timeDiff(){
        String starttime = start_time.getText().toString();
        String endtime = end_time.getText().toString();
        try {
            if(!TextUtil.isEmpty(starttime)&&!TextUtil.isEmpty(endtime)){
                // A 0 from contrasSize is treated as the end being earlier than the start. The end
                // field and the duration are cleared, so the user must pick the end again.
                int i =  StringUtils.contrasSize(starttime , endtime);
                boolean jisuan = jisuan(starttime , endtime);
                // The shown duration comes from StringUtils.calculateHourMin3, not from getTime
                // below. It is computed before either check, so a throw here also skips both
                // checks.
                String time = StringUtils.calculateHourMin3(starttime , endtime);
                if (i == 0){
                    ToastUtil.TextToast(this,"结束时间不能小于开始时间");
                    end_time.setText("");
                    time_diff.setText("");
                }else {
                    // When jisuan rejects the range, the end field and time_diff are cleared.
                    if (jisuan){
                        time_diff.setText(time);
                    }else {
                        ToastUtil.TextToast(this,"结束时间不能超过24小时");
                        end_time.setText("");
                        time_diff.setText("");
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true when the gap between the two "yyyy年MM月dd日 HH:mm" strings is at most 24 hours.
     * A negative gap also passes. If either string fails to parse, the result stays false.
     */
    public static boolean  jisuan(String date1 , String date2){
        boolean result = false;
        SimpleDateFormat df = new SimpleDateFormat("yyyy年MM月dd日 HH:mm");
        try {
            Date start = df.parse(date1);
            Date end = df.parse(date2);
            long diff = end.getTime() - start.getTime();
            // day is only written to the log and plays no part in the result.
            long day = diff / (24*60*60*1000);
            Log.i("TAG", "时间差====开始："+start.getTime()+" 结束："+end.getTime()+" 差："+diff+" 天："+day);
            // For example, 09:00 one day to 09:00 the next gives diff 86,400,000, which equals the
            // limit and passes. An end of 09:01 gives 86,460,000 and fails.
            if (diff<=24*60*60*1000){
                result = true;
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * The millisecond gap is formatted as if it were an instant after the epoch, in the default
     * time zone. Whole days are dropped, and that zone's offset is added to the hours. The result
     * is null if either string fails to parse.
     */
    public static String  getTime(String date1 , String date2){
        String result = null;
        SimpleDateFormat df = new SimpleDateFormat("yyyy年MM月dd日 HH:mm");
        try {
            Date start = df.parse(date1);
            Date end = df.parse(date2);
            long l = end.getTime() - start.getTime();
            SimpleDateFormat sdf = new SimpleDateFormat("HH时mm分"); //初始化Formatter的转换格式。
            result = sdf.format(new Date(l));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return result;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
          // Only result code 1804 with non-null data is passed up as 2804. Every other result just
          // reaches super.
          if (resultCode == 1804){
              if (data != null){
                  setResult(2804,data);
                  finish();
              }
          }
          super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * 0 identifies the start picker and 1 the end picker, matching the arguments passed to
     * dateTimePickDialog. Every new value rechecks the range.
     */
    @Override
    public void timeResult(String time, int i) {
        switch (i){
            case 0:
                start_time.setText(time);
                timeDiff();
                break;
            case 1:
                end_time.setText(time);
                timeDiff();
                break;
        }
    }

    /**
     * Only the field whose picker was cancelled is cleared. timeDiff is not re-run, so time_diff
     * keeps its earlier text.
     */
    @Override
    public void timeCancel(int i) {
        switch (i){
            case 0:
                start_time.setText("");
                break;
            case 1:
                end_time.setText("");
                break;
        }
    }
}
