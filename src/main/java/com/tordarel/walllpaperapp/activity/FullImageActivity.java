/*
 * Full-screen wallpaper viewer. It pages through either a list of online images or an array of
 * drawable ids passed in the launching Intent, starting at the given position. The user can share,
 * save or set the current page as wallpaper. The online list decides the source for every action:
 * when it is empty, the drawable id at the pager's current item is used, otherwise the URL at that
 * index. The activity shares static state with MainActivity, hiding its timer menu item,
 * cancelling its countdown and registering or unregistering its receiver across lifecycle
 * callbacks. It also resets the Utils impression counters when the app leaves the foreground.
 */
package com.tordarel.walllpaperapp.activity;

import android.app.ActivityManager;
import android.app.Dialog;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.PowerManager;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.tordarel.walllpaperapp.JazzyViewPager.JazzyViewPager;
import com.tordarel.walllpaperapp.JazzyViewPager.ViewPagerAdapter;
import com.tordarel.walllpaperapp.Model.ModelOnline;
import com.tordarel.walllpaperapp.R;
import com.tordarel.walllpaperapp.utils.Utils;
import com.valdesekamdem.library.mdtoast.MDToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

public class FullImageActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Holds the adapter built in findViews; its current item indexes both the drawable array and
     * the online list.
     */
    private JazzyViewPager pager;
    /**
     * Never null after onCreate: a missing extra becomes an empty list, which selects the drawable
     * array.
     */
    ArrayList<ModelOnline> model_arrOnlines;
    ImageView imgShare,imgDownload;
    Button btnWallpaper;
    /**
     * Read only when the online list is empty, so in that case it must be non-null and cover every
     * pager position.
     */
    int[] array;
    /**
     * Start page from the Intent, default 0; applied once in findViews.
     */
    private int currPosition;
    Context ctx;
    /**
     * Kept in a field so onDestroy can hide a dialog still showing from a wallpaper action.
     */
    Dialog progressDialog=null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_full_image);
        ctx=FullImageActivity.this;
        // Also set here: a viewer restored in a new process starts without MainActivity.
        Utils.appContext=getApplicationContext();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Both extras are optional; whether array_list holds any entries decides which source the
        // whole screen uses.
        model_arrOnlines=(ArrayList<ModelOnline>) getIntent().getSerializableExtra("array_list");
        array=getIntent().getIntArrayExtra("array");
        currPosition=getIntent().getIntExtra("position",0);
        if(model_arrOnlines==null)
            model_arrOnlines=new ArrayList<>();
        // init runs first and uses MainActivity.counter. That item is still unset when the viewer
        // is restored in a new process, because this activity's own menu is created only after
        // onCreate.
        init();
        // Runs after array and model_arrOnlines are set, because the adapter built here captures
        // both references.
        findViews();
        // Unregistered in both onStop and onDestroy, registered again in onRestart.
        LocalBroadcastManager.getInstance(this).registerReceiver(MainActivity.mMessageReceiver,
                new IntentFilter("mainactivity"));

    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The up arrow just finishes, returning to whatever activity lies beneath.
            case android.R.id.home:
                finish();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // isScreenOn is false when this pause came with the display turning off, and in that case
        // Utils.goHomeScreen is called.
        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        boolean isScreenOn = powerManager.isScreenOn();
        if(!isScreenOn) {
            Utils.goHomeScreen();
        }
        // Impression tracking restarts from 1 second when the app is no longer in the foreground.
        // The same reset is repeated in onStop and onDestroy, so it happens whichever of these
        // callbacks runs.
        if(!Utils.isAppInForeground(ctx)) {
            if (Utils.isImpressionRun){
                Utils.isImpressionRun=false;
                Utils.impressionSecond=1;
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears MainActivity's timer state on the way out: hides the menu item, drops the banner
        // timer flag and cancels any running countdown.
        MainActivity.counter.setVisible(false);
        MainActivity.bannerTimerChecker=false;
        if(MainActivity.breakCountDownTimer!=null)
            MainActivity.breakCountDownTimer.cancel();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(MainActivity.mMessageReceiver);
        // Hides a progress dialog left by a wallpaper action still running when the activity goes
        // away.
        Utils.hideProgressDialog(progressDialog);
        if(!Utils.isAppInForeground(ctx)) {
            if (Utils.isImpressionRun) {
                Utils.isImpressionRun=false;
                Utils.impressionSecond=1;
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        // The first in the list of RunningTasks is always the foreground task.
        ActivityManager.RunningTaskInfo foregroundTaskInfo = am.getRunningTasks(1).get(0);

        String foregroundTaskPackageName = foregroundTaskInfo .topActivity.getPackageName();
        // When the top activity belongs to another package, the viewer finishes itself. Moving to
        // another screen of this app keeps it on the back stack.
        if (!foregroundTaskPackageName.equals(getPackageName())) {
            finish();
        }
        // Same MainActivity cleanup as in onDestroy, done here too because onStop runs each time
        // the viewer leaves the screen.
        MainActivity.counter.setVisible(false);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(MainActivity.mMessageReceiver);
        MainActivity.bannerTimerChecker=false;
        if(MainActivity.breakCountDownTimer!=null)
            MainActivity.breakCountDownTimer.cancel();
        if(!Utils.isAppInForeground(ctx)) {
            if (Utils.isImpressionRun) {
                Utils.isImpressionRun = false;
                Utils.impressionSecond = 1;
            }
        }
    }
    @Override
    protected void onRestart() {
        super.onRestart();
        // Restores the registration removed in onStop, since onCreate does not run again for this
        // instance.
        LocalBroadcastManager.getInstance(this).registerReceiver(MainActivity.mMessageReceiver,
                new IntentFilter("mainactivity"));
    }
    @Override
    protected void onResume() {
        super.onResume();
        if(Utils.isAppInForeground(ctx)) {
            if (Utils.isImpressionRun) {
                Utils.isImpressionRun=true;
            }
        }
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        // Publishes this activity's timer menu item through the static MainActivity.counter, so
        // the lifecycle callbacks here and MainActivity's code act on the item in this menu.
        MainActivity.counter = menu.findItem(R.id.break_timer);
        return true;
    }
    private void init(){
        imgShare=findViewById(R.id.imgShare);
        imgDownload=findViewById(R.id.imgDownload);
        btnWallpaper=findViewById(R.id.btnWallpaper);
        Utils.customFont(ctx,btnWallpaper);
        LinearLayout llytAddView=findViewById(R.id.llytAddView);
        if(MainActivity.counter!=null)
            MainActivity.counter.setVisible(false);
        MainActivity.bannerTimerChecker=false;
        if(MainActivity.breakCountDownTimer!=null)
            MainActivity.breakCountDownTimer.cancel();
        // The banner container takes space only when Utils reports a connection; offline it is
        // GONE, so no empty ad slot remains.
        if(Utils.isOnline(ctx)){
            llytAddView.setVisibility(View.VISIBLE);
            Utils.BannerAdLoad(0,llytAddView,ctx);
        }else {
            llytAddView.setVisibility(View.GONE);
        }
        // All three controls go to onClick, which tells them apart by reference.
        imgShare.setOnClickListener(this);
        imgDownload.setOnClickListener(this);
        btnWallpaper.setOnClickListener(this);
    }
    private void findViews() {
        pager = findViewById(R.id.jazzy_pager);
        pager.setTransitionEffect(JazzyViewPager.TransitionEffect.Accordion);
        ViewPagerAdapter adapter = new ViewPagerAdapter(getSupportFragmentManager(),pager,array,model_arrOnlines);
        pager.setAdapter(adapter);
        // Runs after setAdapter, so the start page from the Intent is chosen among the adapter's
        // pages.
        pager.setCurrentItem(currPosition);
    }

    @Override
    public void onClick(View v) {
        if(v==imgShare){
            ShareImage();
        } else if(v==imgDownload){
            // Same rule as the adapter. On page 3 with no URLs this saves array[3]; with URLs it
            // saves the fourth entry's url.
            if(model_arrOnlines.size()<=0)
                SaveBitmapImage(ctx,array[pager.getCurrentItem()]);
            else
                SaveBitmapImagefromUrl(ctx,model_arrOnlines.get(pager.getCurrentItem()).url);
        } else if(v==btnWallpaper){
            if(model_arrOnlines.size()<=0)
                setWallpaper(ctx,array[pager.getCurrentItem()]);
            else
                setWallpaperfromUrl(ctx,model_arrOnlines.get(pager.getCurrentItem()).url);
        }
    }
    /**
     * Sets the wallpaper from a bundled drawable on the calling thread. The dialog is hidden in
     * both outcomes before the toast appears.
     */
    private void setWallpaper(Context ctx,int image) {
        progressDialog=Utils.showProgressDialog(ctx);
        WallpaperManager myWallpaperManager = WallpaperManager.getInstance(ctx);
        try {
            myWallpaperManager.setResource(image);
            Utils.hideProgressDialog(progressDialog);
            MDToast mdToast = MDToast.makeText(ctx, "Wallpaper Set", MDToast.LENGTH_SHORT, MDToast.TYPE_SUCCESS);
            mdToast.show();
        } catch (IOException e) {
            Utils.hideProgressDialog(progressDialog);
            MDToast mdToast = MDToast.makeText(ctx, "Wallpaper not Set", MDToast.LENGTH_SHORT, MDToast.TYPE_ERROR);
            mdToast.show();
            e.printStackTrace();
        }
    }

    /**
     * The download and setBitmap run on a worker thread, so a slow connection doesn't freeze the
     * screen. The dialog is hidden and the toast shown back on the UI thread.
     */
    private void setWallpaperfromUrl(final Context ctx, final String image) {
        // Shown before the thread starts and hidden only from the runOnUiThread blocks, so each
        // path through run, success or IOException, posts one of them.
        progressDialog=Utils.showProgressDialog(ctx);
        final WallpaperManager myWallpaperManager = WallpaperManager.getInstance(ctx);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    URL url = null;
                    Bitmap bmp=null;
                    try {
                        url = new URL(image);
                        // Download errors are only logged here. No bitmap is reported by the outer
                        // catch, like an IOException from setBitmap.
                        bmp = BitmapFactory.decodeStream((InputStream) url.getContent());
                    } catch (IOException e) {
                        Log.e("as", e.getMessage());
                    }
                    if (bmp == null)
                        throw new IOException("No image from " + image);
                    myWallpaperManager.setBitmap(bmp);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Utils.hideProgressDialog(progressDialog);
                            MDToast mdToast = MDToast.makeText(ctx, "Wallpaper Set", MDToast.LENGTH_SHORT, MDToast.TYPE_SUCCESS);
                            mdToast.show();
                        }
                    });
                } catch (IOException e) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Utils.hideProgressDialog(progressDialog);
                            MDToast mdToast = MDToast.makeText(ctx, "Wallpaper not Set", MDToast.LENGTH_SHORT, MDToast.TYPE_ERROR);
                            mdToast.show();
                        }
                    });
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Writes a bundled drawable as a JPEG into a folder named after the app at the root of
     * external storage, then asks the media scanner to index it, all on the calling thread.
     */
    public void SaveBitmapImage(Context ctx, int image) {
        FileOutputStream fos = null;
        try {
            File extStore = new File(Environment.getExternalStorageDirectory() + "/" + getResources().getString(R.string.app_name));
            boolean pathIsThere = true;
            // If mkdirs returns false, pathIsThere stays false and the error toast is shown; an
            // existing folder skips creation.
            if (!extStore.exists()) {
                pathIsThere = extStore.mkdirs();
            }
           if (pathIsThere) {
               Bitmap bmp=null,crt=null;
               bmp= BitmapFactory.decodeResource(getResources(),image);
                // The millisecond timestamp prefix gives each save its own file name instead of
                // overwriting earlier ones.
                File mypath = new File(Environment.getExternalStorageDirectory() + "/" + getResources().getString(R.string.app_name) + "/" + System.currentTimeMillis() + "image.jpg");
                fos = new FileOutputStream(mypath);
                // createBitmap over the full width and height covers the whole image, which is
                // then compressed at quality 100, the top JPEG setting.
                crt=Bitmap.createBitmap(bmp, 0,0, bmp.getWidth(), bmp.getHeight());
                crt.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                MDToast mdToast = MDToast.makeText(ctx, "Save Successfully", MDToast.LENGTH_SHORT, MDToast.TYPE_SUCCESS);
                mdToast.show();
                Uri savedUri = Uri.fromFile(mypath);
                // The scan broadcast asks the media scanner to index the new file so gallery apps
                // can list it.
                ctx.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, savedUri));
            } else {
                MDToast mdToast = MDToast.makeText(ctx, "Image not Save", MDToast.LENGTH_SHORT, MDToast.TYPE_ERROR);
                mdToast.show();
            }
        } catch (IOException io) {
            io.printStackTrace();
        }
        // Reached after success or a caught IOException; the stream is closed only if it was
        // opened.
        try {
            if (fos != null)
                fos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same save flow as SaveBitmapImage, but the bitmap comes from downloading the URL on the
     * calling thread.
     */
    public void SaveBitmapImagefromUrl(Context ctx, String image) {
        FileOutputStream fos = null;
        try {
            File extStore = new File(Environment.getExternalStorageDirectory() + "/" + getResources().getString(R.string.app_name));
            boolean pathIsThere = true;
            if (!extStore.exists()) {
                pathIsThere = extStore.mkdirs();
            }
            if (pathIsThere) {
                URL url = null;
                Bitmap bmp=null,crt=null;
                // Allow the download on the main thread
                StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
                // The relaxed policy stays set on this thread after the method returns.
                StrictMode.setThreadPolicy(policy);
                try {
                    url = new URL(image);
                    bmp = BitmapFactory.decodeStream((InputStream) url.getContent());
                } catch (IOException e) {
                    Log.e("as", e.getMessage());
                }
                // Nothing downloaded, or no image in it: reported before any file is opened.
                if (bmp == null) {
                    MDToast mdToast = MDToast.makeText(ctx, "Image not Save", MDToast.LENGTH_SHORT, MDToast.TYPE_ERROR);
                    mdToast.show();
                    // Returning here skips the close step below, which has nothing to close since
                    // fos is still null.
                    return;
                }
                File mypath = new File(Environment.getExternalStorageDirectory() + "/" + getResources().getString(R.string.app_name) + "/" + System.currentTimeMillis() + "image.jpg");
                fos = new FileOutputStream(mypath);
                crt=Bitmap.createBitmap(bmp, 0,0, bmp.getWidth(), bmp.getHeight());
                crt.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                MDToast mdToast = MDToast.makeText(ctx, "Save Successfully", MDToast.LENGTH_SHORT, MDToast.TYPE_SUCCESS);
                mdToast.show();
                Uri savedUri = Uri.fromFile(mypath);
                ctx.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, savedUri));
            } else {
                MDToast mdToast = MDToast.makeText(ctx, "Image not Save", MDToast.LENGTH_SHORT, MDToast.TYPE_ERROR);
                mdToast.show();
            }
        } catch (IOException io) {
            io.printStackTrace();
        }
        try {
            if (fos != null)
                fos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    /**
     * Builds a share chooser for the current page. The bitmap is inserted into MediaStore to get a
     * content URI, and a text line with this app's store page is added.
     */
    private void ShareImage() {
        try {
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            shareIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
            Uri imageUri = null;
            // For an online page, the network fetch happens on this UI thread, so the permissive
            // policy is set first.
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
            try {
                Bitmap bmp=null;
                if(model_arrOnlines.size()<=0)
                    bmp= BitmapFactory.decodeResource(getResources(),array[pager.getCurrentItem()]);
                else {
                    URL url = new URL(model_arrOnlines.get(pager.getCurrentItem()).url);
                    bmp = BitmapFactory.decodeStream((InputStream) url.getContent());
                }
                // If insertImage gives back no URI string, Uri.parse throws the
                // NullPointerException caught below, and imageUri stays null.
                imageUri = Uri.parse(MediaStore.Images.Media.insertImage(ctx.getContentResolver(), bmp, null, null)); }
            catch ( NullPointerException e )
            { e.printStackTrace(); }
            catch ( MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Runs even when the image step failed, so the chooser still opens with the text and a
            // null EXTRA_STREAM.
            shareIntent.setType("image/*"); shareIntent.putExtra(Intent.EXTRA_TEXT, "\nApp Link:- https://play.google.com/store/apps/details?id="+ctx.getPackageName());
            shareIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // An ActivityNotFoundException from starting the chooser is caught and ignored, so no
            // error is shown.
            startActivity(Intent.createChooser(shareIntent, "share via"));
        } catch(ActivityNotFoundException e){
        }
    }
}
