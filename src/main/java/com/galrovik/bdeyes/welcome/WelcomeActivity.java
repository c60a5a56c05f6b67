package com.galrovik.bdeyes.welcome;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;

import com.galrovik.bdeyes.R;
import com.galrovik.bdeyes.login.SelectCustomerActivity;

/**
 * 启动页：停留片刻后进入选择身份界面
 */
public class WelcomeActivity extends AppCompatActivity {

    /**
     * This is created with the activity on the main thread, so goNext runs on the main thread.
     */
    private Handler handler = new Handler();

    private Runnable goNext = new Runnable() {
        @Override
        public void run() {
            Intent intent = new Intent(WelcomeActivity.this, SelectCustomerActivity.class);
            startActivity(intent);
            // finish removes the splash, so Back on the next screen does not return to it.
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);
        // The splash is shown for 1500 ms. The same Runnable instance is posted here and removed
        // in onDestroy.
        handler.postDelayed(goNext, 1500);
    }

    @Override
    protected void onDestroy() {
        // 返回键离开启动页时不再跳转
        handler.removeCallbacks(goNext);
        super.onDestroy();
    }
}
