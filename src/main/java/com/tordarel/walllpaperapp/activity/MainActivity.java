package com.tordarel.walllpaperapp.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.tordarel.walllpaperapp.Model.ModelOnline;
import com.tordarel.walllpaperapp.R;
import com.tordarel.walllpaperapp.utils.Utils;

import java.util.ArrayList;

/**
 * Start screen: opens the viewer on the bundled wallpapers or on the online list. Also holds the
 * break timer that runs on the menu item "break_timer" after a full-screen ad is closed.
 */
public class MainActivity extends AppCompatActivity implements View.OnClickListener {

    private static final long BREAK_MILLIS = 30000;
    static final int[] wallpapers = {R.drawable.wallpaper1, R.drawable.wallpaper2, R.drawable.wallpaper3};

    public static MenuItem counter;
    /** True from a full-screen ad until its break is over: no other ad is shown meanwhile. */
    public static boolean bannerTimerChecker = false;
    public static CountDownTimer breakCountDownTimer;
    /** Receives "mainactivity" when an ad is closed and counts the break down on counter. */
    public static BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            counter.setVisible(true);
            breakCountDownTimer = new CountDownTimer(BREAK_MILLIS, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    counter.setTitle(String.valueOf(millisUntilFinished / 1000));
                }

                @Override
                public void onFinish() {
                    counter.setVisible(false);
                    bannerTimerChecker = false;
                }
            }.start();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Utils.appContext = getApplicationContext();
        findViewById(R.id.btnWallpapers).setOnClickListener(this);
        findViewById(R.id.btnOnline).setOnClickListener(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        counter = menu.findItem(R.id.break_timer);
        return true;
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent(this, FullImageActivity.class);
        intent.putExtra("array", wallpapers);
        intent.putExtra("position", 0);
        if (v.getId() == R.id.btnOnline) {
            ArrayList<ModelOnline> list = new ArrayList<>();
            for (String url : getResources().getStringArray(R.array.online_wallpapers)) {
                ModelOnline model = new ModelOnline();
                model.url = url;
                list.add(model);
            }
            intent.putExtra("array_list", list);
        }
        startActivity(intent);
    }
}
