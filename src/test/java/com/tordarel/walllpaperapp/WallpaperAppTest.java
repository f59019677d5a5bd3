/*
 * Robolectric tests that drive the app as a user would. Each test builds MainActivity, clicks one
 * of its buttons, takes the intent it started and builds FullImageActivity from it. A local HTTP
 * server serves files from stubs/online for online pages. Images load off the UI thread, so the
 * helpers poll: they advance the paused main looper and sleep real time until the page spinners
 * are gone or the progress dialog closes. MainActivity and Utils keep static state such as
 * counter, bannerTimerChecker and appContext, and some tests set or check it directly.
 */
package com.tordarel.walllpaperapp;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.PowerManager;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.tordarel.walllpaperapp.JazzyViewPager.JazzyViewPager;
import com.tordarel.walllpaperapp.Model.ModelOnline;
import com.tordarel.walllpaperapp.activity.FullImageActivity;
import com.tordarel.walllpaperapp.activity.MainActivity;
import com.tordarel.walllpaperapp.utils.Utils;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;

/** What the app does, each run from MainActivity as a user would. */
@RunWith(RobolectricTestRunner.class)
public class WallpaperAppTest {
    /**
     * The server is static because it is started once for the whole class and stopped after the
     * last test.
     */
    static HttpServer server;
    Application app;
    MainActivity main;
    ActivityController<FullImageActivity> controller;
    FullImageActivity viewer;
    JazzyViewPager pager;

    /** Serves stubs/online where the app's setting points; unknown paths fail the download. */
    @BeforeClass
    public static void serve() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8000), 0);
        server.createContext("/", exchange -> {
            // The request path is appended to stubs/online, so "/a.jpg" reads stubs/online/a.jpg.
            // A missing file makes readAllBytes throw before any response is sent.
            byte[] body = Files.readAllBytes(Paths.get("stubs/online" + exchange.getRequestURI().getPath()));
            // A JVM, unlike Android, turns image/* into an ImageProducer in URL.getContent().
            exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
            // The fixed length equals the body size, and the body is written in full before the
            // exchange closes.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    @AfterClass
    public static void stopServing() {
        server.stop(0);
    }

    @Before
    public void start() {
        app = RuntimeEnvironment.getApplication();
        // setup runs create, start, resume and visible, so the options menu, and with it
        // MainActivity.counter, exists before every test.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    Intent click(int button) {
        main.findViewById(button).performClick();
        // This returns the intent MainActivity asked to start. It does not launch the activity,
        // which open does.
        return shadowOf(main).getNextStartedActivity();
    }

    void idle(long millis) {
        // This advances the looper's fake clock, which runs delayed work such as CountDownTimer
        // ticks that are due within that time.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Opens the viewer and waits until its pages have loaded or failed to load. */
    void open(Intent intent) throws InterruptedException {
        controller = Robolectric.buildActivity(FullImageActivity.class, intent).setup();
        awaitPages();
    }

    void awaitPages() throws InterruptedException {
        viewer = controller.get();
        pager = viewer.findViewById(R.id.jazzy_pager);
        // Each round moves the looper 100 ms and sleeps 10 ms of real time so download threads can
        // finish. The limit is 300 rounds, about 30 s of looper time and 3 s of real time, and the
        // loop exits early once the pages are loaded.
        for (int i = 0; i < 300 && !loaded(); i++) {
            idle(100);
            Thread.sleep(10);
        }
    }

    /**
     * A page counts as settled when its spinner is GONE, whether its image loaded or failed. With
     * no pages built, this returns true.
     */
    boolean loaded() {
        for (int i = 0; i < pager.getChildCount(); i++)
            if (pager.getChildAt(i).findViewById(R.id.spin_kit).getVisibility() != View.GONE)
                return false;
        return true;
    }

    void assertPagesShown(int count, int position) {
        assertEquals(count, pager.getAdapter().getCount());
        assertEquals(position, pager.getCurrentItem());
        assertTrue(loaded());
        // Only the pages the pager has built as children are checked, not every adapter position.
        for (int i = 0; i < pager.getChildCount(); i++) {
            ImageView image = pager.getChildAt(i).findViewById(R.id.imgShow);
            assertNotNull(image.getDrawable());
            // PhotoViewAttacher takes over the image matrix for pinch zoom.
            assertEquals(ImageView.ScaleType.MATRIX, image.getScaleType());
        }
    }

    void awaitDialogHidden() throws InterruptedException {
        // This polls the same way as awaitPages, up to 300 rounds, running due looper tasks each
        // time.
        for (int i = 0; i < 300 && ShadowDialog.getLatestDialog().isShowing(); i++) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    void taskOnTop(String packageName) {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(packageName, "Top");
        // The activity manager then reports one running task whose top activity belongs to
        // packageName. The viewer's stop handling looks at this.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
    }

    @Test
    public void startOpensBundledWallpapersAtPosition() throws Exception {
        assertTrue(main.getSupportActionBar().isShowing());
        assertFalse(MainActivity.counter.isVisible());
        Intent intent = click(R.id.btnWallpapers);
        assertEquals(FullImageActivity.class.getName(), intent.getComponent().getClassName());
        // The later "position" extra replaces the 0 that MainActivity put, so the viewer opens on
        // the third of three pages.
        open(intent.putExtra("position", 2));
        assertPagesShown(3, 2);
    }

    @Test
    public void onlineListWinsOverBundledArray() throws Exception {
        // MainActivity also puts the three-item bundled array, but the two pages expected here
        // show that the online list sets the count.
        open(click(R.id.btnOnline));
        assertPagesShown(2, 0);
    }

    @Test
    public void onlinePagesLoadWhenRestoredInANewProcess() throws Exception {
        open(click(R.id.btnOnline));
        Bundle state = new Bundle();
        // With the app's own task on top, stopping the viewer leaves it running, as the break test
        // below also checks.
        taskOnTop(app.getPackageName());
        controller.saveInstanceState(state).pause().stop().destroy();
        // A new process has none of the statics that MainActivity sets.
        MainActivity.counter = null;
        Utils.appContext = null;
        // setup(state) passes the saved bundle as the restore state, as a restart in a new process
        // would.
        controller = Robolectric.buildActivity(FullImageActivity.class, controller.getIntent()).setup(state);
        awaitPages();
        assertPagesShown(2, 0);
        // Going home afterwards, with Utils.appContext cleared above, shows that the restored
        // viewer supplies the context itself.
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsScreenOn(false);
        controller.pause();
        assertTrue(shadowOf(app).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
    }

    @Test
    public void failedOnlineImageHidesSpinnerWithoutZoomAndIsNeitherSavedNorSet() throws Exception {
        ModelOnline missing = new ModelOnline();
        missing.url = "http://127.0.0.1:8000/missing.png";
        // The list is replaced by one URL that the server cannot serve, so that page's download
        // fails.
        open(click(R.id.btnOnline).putExtra("array_list", new ArrayList<>(Collections.singletonList(missing))));
        ImageView image = pager.getChildAt(0).findViewById(R.id.imgShow);
        assertTrue(loaded());
        assertNull(image.getDrawable());
        // No zoom attacher is added to a failed image, so the scale type is not the MATRIX that
        // the attacher sets.
        assertNotEquals(ImageView.ScaleType.MATRIX, image.getScaleType());
        assertNull(saved());
        assertEquals("Image not Save", ShadowToast.getTextOfLatestToast());
        viewer.findViewById(R.id.btnWallpaper).performClick();
        awaitDialogHidden();
        assertEquals("Wallpaper not Set", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void swipeFoldsBothPagesAndResetsThemWhenSettled() throws Exception {
        open(click(R.id.btnWallpapers));
        // Fragments 0 and 1 back the first two pages, which are the left and right pages of the
        // drag below.
        View left = viewer.getSupportFragmentManager().getFragments().get(0).getView();
        View right = viewer.getSupportFragmentManager().getFragments().get(1).getView();
        pager.beginFakeDrag();
        // Dragging left by a quarter of the width gives positionOffset 0.25. The left page then
        // scales to 1 - 0.25 = 0.75, pivoting on its right edge, and the right page scales to
        // 0.25, pivoting on 0.
        pager.fakeDragBy(-pager.getWidth() / 4f);
        assertEquals(0.75f, left.getScaleX(), 0.01f);
        assertEquals(left.getWidth(), left.getPivotX(), 0f);
        assertEquals(0.25f, right.getScaleX(), 0.01f);
        assertEquals(0f, right.getPivotX(), 0f);
        pager.endFakeDrag();
        // Twenty rounds of 50 ms give the scroller 1 s to settle. computeScroll reports the
        // settled position with offset 0, which takes the reset branch and sets every scale back
        // to 1.
        for (int i = 0; i < 20; i++) {
            idle(50);
            pager.computeScroll();
        }
        assertEquals(1f, left.getScaleX(), 0f);
        assertEquals(1f, right.getScaleX(), 0f);
    }

    File saved() {
        viewer.findViewById(R.id.imgDownload).performClick();
        // Saved images go in the "Wallpaper App" folder. listFiles is null when the folder does
        // not exist.
        File[] files = new File(Environment.getExternalStorageDirectory(), "Wallpaper App").listFiles();
        return files == null || files.length == 0 ? null : files[0];
    }

    @Test
    public void saveWritesJpegAndScansIt() throws Exception {
        // Both sources are checked, and each pass removes its file and broadcasts so the next pass
        // starts clean.
        for (int button : new int[] {R.id.btnWallpapers, R.id.btnOnline}) {
            open(click(button));
            File file = saved();
            assertTrue(file.getName().endsWith("image.jpg"));
            byte[] jpeg = Files.readAllBytes(file.toPath());
            // A JPEG file starts with the bytes 0xFF 0xD8.
            assertEquals((byte) 0xff, jpeg[0]);
            assertEquals((byte) 0xd8, jpeg[1]);
            assertEquals("Save Successfully", ShadowToast.getTextOfLatestToast());
            // Index 0 holds this pass's scan broadcast only because the previous pass cleared the
            // list.
            Intent scan = shadowOf(app).getBroadcastIntents().get(0);
            assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
            assertEquals(file.getPath(), scan.getData().getPath());
            file.delete();
            shadowOf(app).clearBroadcastIntents();
        }
    }

    @Test
    public void saveReportsFolderThatCannotBeMade() throws Exception {
        // createTempFile makes a plain file, so no folder can be created beneath the storage path.
        ShadowEnvironment.setExternalStorageDirectory(File.createTempFile("storage", "").toPath());
        open(click(R.id.btnWallpapers));
        assertNull(saved());
        assertEquals("Image not Save", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void setWallpaperFromBundledAndOnline() throws Exception {
        WallpaperManager manager = WallpaperManager.getInstance(app);
        open(click(R.id.btnWallpapers));
        viewer.findViewById(R.id.btnWallpaper).performClick();
        // A bundled image is set by its resource id before the click returns, so no waiting is
        // needed.
        assertTrue(manager.hasResourceWallpaper(R.drawable.wallpaper1));
        assertEquals("Wallpaper Set", ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        open(click(R.id.btnOnline));
        viewer.findViewById(R.id.btnWallpaper).performClick();
        // The download runs off the UI thread: the click returns while the dialog is still up.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        awaitDialogHidden();
        assertEquals(90, shadowOf(manager).getBitmap(WallpaperManager.FLAG_SYSTEM).getWidth());
        assertEquals("Wallpaper Set", ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void shareOffersImageThroughChooser() throws Exception {
        open(click(R.id.btnWallpapers));
        viewer.findViewById(R.id.imgShare).performClick();
        Intent chooser = shadowOf(viewer).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("share via", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/*", send.getType());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith("id=com.tordarel.walllpaperapp"));
    }

    @Test
    public void upClosesViewer() throws Exception {
        open(click(R.id.btnWallpapers));
        // The up arrow arrives as android.R.id.home.
        viewer.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(viewer.isFinishing());
    }

    @Test
    public void bannerOnlyWhenOnline() throws Exception {
        open(click(R.id.btnWallpapers));
        ViewGroup ads = viewer.findViewById(R.id.llytAddView);
        assertEquals(View.VISIBLE, ads.getVisibility());
        assertEquals("Ad", ((TextView) ads.getChildAt(0)).getText().toString());
        // With no active network, Utils.isOnline returns false and the banner area is hidden.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        open(click(R.id.btnWallpapers));
        assertEquals(View.GONE, viewer.findViewById(R.id.llytAddView).getVisibility());
    }

    @Test
    public void closingFullAdRunsBreakTimerWithoutMoreAds() throws Exception {
        open(click(R.id.btnWallpapers));
        // Opening the viewer shows a full-screen ad, the only dialog shown so far.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        ViewGroup ad = ShadowDialog.getLatestDialog().findViewById(android.R.id.content);
        // Tapping the ad dismisses its dialog, which sends the broadcast that starts the 30000 ms
        // break.
        ad.getChildAt(0).performClick();
        idle(1500);
        assertTrue(MainActivity.counter.isVisible());
        // The first tick comes at once. About a second later the next tick reports roughly 29000
        // ms left, and 29000 / 1000 gives "29".
        assertEquals("29", MainActivity.counter.getTitle().toString());
        pager.setCurrentItem(1, false);
        // The pager keeps the pages beside the current one, so page 1 holds fragments for pages 0,
        // 1 and 2.
        assertEquals(3, viewer.getSupportFragmentManager().getFragments().size());
        // Changing page brings no second ad while bannerTimerChecker is still true.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        // This runs past the end of the countdown, and onFinish hides the counter and clears the
        // flag.
        idle(30000);
        assertFalse(MainActivity.counter.isVisible());
        assertFalse(MainActivity.bannerTimerChecker);
    }

    MenuItem breakStarted() {
        // The receiver is called directly, with no broadcast sent.
        MainActivity.mMessageReceiver.onReceive(app, new Intent("mainactivity"));
        idle(1500);
        assertTrue(MainActivity.counter.isVisible());
        return MainActivity.counter;
    }

    /**
     * The break counts as stopped if, five looper seconds later, the counter is hidden and its
     * title has not moved.
     */
    void assertBreakStopped(MenuItem counter) {
        CharSequence title = counter.getTitle();
        idle(5000);
        assertFalse(counter.isVisible());
        assertEquals(title, counter.getTitle());
    }

    @Test
    public void viewerStopsBreakWhenOpenedStoppedAndDestroyed() throws Exception {
        // The break is started anew before each case: when the viewer opens, when it stops, and
        // when it is destroyed.
        MenuItem counter = breakStarted();
        open(click(R.id.btnWallpapers));
        assertBreakStopped(counter);
        counter = breakStarted();
        taskOnTop(app.getPackageName());
        controller.pause().stop();
        assertFalse(viewer.isFinishing());
        assertBreakStopped(counter);
        counter = breakStarted();
        controller.destroy();
        assertBreakStopped(counter);
    }

    @Test
    public void screenOffGoesHomeAndOtherTaskOnTopFinishesViewer() throws Exception {
        open(click(R.id.btnWallpapers));
        // These nonzero values show that stopping the viewer resets impression tracking to false
        // and 1.
        Utils.isImpressionRun = true;
        Utils.impressionSecond = 9;
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsScreenOn(false);
        // An empty process list makes Utils.isAppInForeground false, and another package's task is
        // on top.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(new ArrayList<>());
        taskOnTop("com.other");
        controller.pause().stop();
        assertTrue(shadowOf(app).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        assertTrue(viewer.isFinishing());
        assertFalse(Utils.isImpressionRun);
        assertEquals(1, Utils.impressionSecond);
    }
}
