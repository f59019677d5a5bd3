/*
 * Static helpers for the activities: network and foreground checks, a jump to the home screen, a
 * font, a modal progress dialog, and ad display. goHomeScreen starts its intent through
 * appContext, so appContext must already be set, which MainActivity.onCreate does. ShowFullAds and
 * MainActivity.mMessageReceiver share the bannerTimerChecker flag. ShowFullAds sets it when an ad
 * is shown, and the break countdown started by the ad-closed broadcast clears it when it finishes.
 */
package com.tordarel.walllpaperapp.utils;

import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.tordarel.walllpaperapp.activity.MainActivity;

import java.util.List;

import ads.AdStandIn;

public class Utils {
    /** Impression tracking: whether it runs and its second count. */
    public static boolean isImpressionRun = false;
    public static int impressionSecond = 1;
    /** The application context, handed over by MainActivity or by a viewer restored without it. */
    public static Context appContext;

    public static boolean isOnline(Context ctx) {
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        // When there is no active network this is null, and the check below reports offline.
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** True when this app's process is the foreground one. */
    public static boolean isAppInForeground(Context ctx) {
        ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        // With no process list the app is treated as not in the foreground.
        if (processes == null)
            return false;
        for (ActivityManager.RunningAppProcessInfo process : processes) {
            // A process counts only if it has foreground importance and its process name equals
            // the app's package name.
            if (process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                    && process.processName.equals(ctx.getPackageName()))
                return true;
        }
        return false;
    }

    public static void goHomeScreen() {
        Intent home = new Intent(Intent.ACTION_MAIN);
        home.addCategory(Intent.CATEGORY_HOME);
        // The start goes through an application context, not an activity, so the intent needs its
        // own task.
        home.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        appContext.startActivity(home);
    }

    public static void customFont(Context ctx, TextView view) {
        view.setTypeface(Typeface.createFromAsset(ctx.getAssets(), "fonts/DejaVuSans.ttf"));
    }

    public static Dialog showProgressDialog(Context ctx) {
        Dialog dialog = new Dialog(ctx);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(new ProgressBar(ctx));
        // Back cannot close the dialog, so it stays up until hideProgressDialog dismisses it.
        dialog.setCancelable(false);
        dialog.show();
        return dialog;
    }

    public static void hideProgressDialog(Dialog dialog) {
        // Null or already hidden dialogs are skipped, so a second call does nothing.
        if (dialog != null && dialog.isShowing())
            dialog.dismiss();
    }

    public static void BannerAdLoad(int bannerIndex, LinearLayout llytAddView, Context ctx) {
        // The old views are cleared first, so repeated loads leave a single banner in the layout.
        llytAddView.removeAllViews();
        llytAddView.addView(AdStandIn.banner(ctx));
    }

    /**
     * Shows a full-screen ad unless the break after the last one is still running. Closing the ad
     * starts that break through the "mainactivity" broadcast.
     */
    public static void ShowFullAds(final Context ctx) {
        if (MainActivity.bannerTimerChecker)
            return;
        // The flag is set before the ad shows, so any call made while it is up returns at the
        // check above.
        MainActivity.bannerTimerChecker = true;
        AdStandIn.showFullScreen(ctx, new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Closing the ad sends the local "mainactivity" action, which
                // MainActivity.mMessageReceiver handles by starting the break countdown.
                LocalBroadcastManager.getInstance(ctx).sendBroadcast(new Intent("mainactivity"));
            }
        });
    }
}
