/*
 * Runs the home tab: reads the saved user id, token and role, maps the role code to a module name,
 * and starts an AMap location client that writes the current city into the header text. The first
 * fix that carries a city also starts MyService and stops the client. Six buttons are bound
 * through the xUtils @Event method once x.view().inject has run on the inflated view, and each
 * opens another screen. onAttach must set mActivity before onCreateView, because the preference
 * reads and the click intents use it.
 */
package com.galrovik.bdeyes.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.galrovik.bdeyes.R;
import com.galrovik.bdeyes.first.FamilyPowerActivity;
import com.galrovik.bdeyes.first.NoticeActivity;
import com.galrovik.bdeyes.first.PermissionManageActivity;
import com.galrovik.bdeyes.first.SetUpActivity;
import com.galrovik.bdeyes.map.MapActivity;
import com.galrovik.bdeyes.map.OrbitMapActivity;
import com.galrovik.bdeyes.service.MyService;
import com.galrovik.bdeyes.time.SetTimeActivity;
import com.galrovik.bdeyes.utils.db.PreferenceUtils;
import com.galrovik.bdeyes.widget.timer.TextUtil;

import org.xutils.view.annotation.Event;
import org.xutils.x;

public class FirstFragment extends Fragment {
    private TextView first_hrad_txt;
    private AMapLocationClient mlocationClient;
    public AMapLocationClientOption mLocationOption = null;
    protected Activity mActivity;
    private String uid, tokenid, role;
    private String module;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.first_fragment, null);
        first_hrad_txt = (TextView) view.findViewById(R.id.first_hrad_txt);
        // Injection must run on this inflated view so that the @Event method below is bound to the
        // six button ids.
        x.view().inject(this, view);
        uid = PreferenceUtils.getPrefString(mActivity, "id", "");
        tokenid = PreferenceUtils.getPrefString(mActivity, "tokenid", "");
        role = PreferenceUtils.getPrefString(mActivity, "role", "");
        // Role codes 1 to 4 map to module names; any other value, including the empty default when
        // no role is saved, leaves module null.
        if (role.equals("1")) {
            module = "family";
        } else if (role.equals("2")) {
            module = "compang";
        } else if (role.equals("3")) {
            module = "official";
        } else if (role.equals("4")) {
            module = "police";
        }
        initGaode();
        return view;
    }

    //在此点击 设置
    @Event({R.id.first_position, R.id.first_trajectory, R.id.first_permition, R.id.first_notice, R.id.first_electronic, R.id.first_setup})
    private void widgetClick(View v) {
        switch (v.getId()) {
            case R.id.first_position:
                Intent intent5 = new Intent(mActivity, MapActivity.class);
                startActivity(intent5);
                break;
            case R.id.first_trajectory:
                Intent intent6 = new Intent(mActivity, OrbitMapActivity.class);
                startActivity(intent6);
                break;
            case R.id.first_permition:
                Intent intent2 = new Intent();
                // Role 1 opens the family power screen; roles 2 to 4 and an unset role open the
                // permission manage screen.
                if (role.equals("1")) {
                    intent2.setClass(mActivity, FamilyPowerActivity.class);
                } else {
                    intent2.setClass(mActivity, PermissionManageActivity.class);
                }
                startActivity(intent2);
                break;
            case R.id.first_electronic:
                Intent intent4 = new Intent(mActivity, SetTimeActivity.class);
                startActivity(intent4);
                break;
            case R.id.first_notice:
                Intent intent3 = new Intent(mActivity, NoticeActivity.class);
                startActivity(intent3);
                break;
            case R.id.first_setup:
                Intent intent = new Intent(mActivity, SetUpActivity.class);
                startActivity(intent);
                break;
            default:
                break;
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast assumes the host is an Activity; the fragment lifecycle runs onAttach before
        // onCreateView, so mActivity is set when preferences are read.
        mActivity = (Activity) context;
    }

    /**
     * Creates the fragment with an empty argument bundle; nothing in this class reads arguments
     * back.
     */
    public static FirstFragment newInstance() {
        FirstFragment f = new FirstFragment();
        Bundle args = new Bundle();
        f.setArguments(args);
        return f;
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // the next onCreateView starts a new client, so this one stops with its view
        mlocationClient.stopLocation();
    }

    private void initGaode() {
        mlocationClient = new AMapLocationClient(getActivity());
        // With high-accuracy mode and a 2000 ms interval, fixes repeat every 2 s until the
        // listener stops the client after the first fix that names a city.
        mLocationOption = new AMapLocationClientOption();
        //设置定位监听
        mlocationClient.setLocationListener(mAMapLocationListener);
        //设置为高精度定位模式
        mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        //设置定位间隔,单位毫秒
        mLocationOption.setInterval(2000);
        //设置定位参数
        mlocationClient.setLocationOption(mLocationOption);
        //开始定位，获取到城市后在回调中停止
        mlocationClient.startLocation();
    }

    //声明定位回调监听器
    AMapLocationListener mAMapLocationListener = new AMapLocationListener() {
        // Runs for every fix. A null fix or one without a city name is ignored, and the client
        // keeps polling at the set interval.
        @Override
        public void onLocationChanged(AMapLocation amapLocation) {
            if (amapLocation != null) {
                String city = amapLocation.getCity();
                if (!TextUtil.isEmpty(city)) {
                    first_hrad_txt.setText(city);
                    // MyService is started for each fix that has a city, but stopLocation stops
                    // further fixes after the first one, as onDestroyView does before the
                    // fragment leaves its activity.
                    Intent intent = new Intent(getActivity(), MyService.class);
                    getActivity().startService(intent);
                    mlocationClient.stopLocation();
                }
            }
        }
    };
}
