package com.veldelio.mm2.wxshare;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;

import com.alibaba.fastjson.JSON;
import com.sun.net.httpserver.HttpServer;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.bridge.JSCallback;
import com.veldelio.mm2.standin.ImageServer;
import com.veldelio.mm2.standin.WeChat;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.veldelio.mm2.wxshare") // WxShare reads the paused clock, so copies share a millisecond
public class WxShareTest {
    static final File IMAGES = new File("example/images");
    HttpServer https;
    HttpServer http;
    ActivityController<Activity> controller;
    Activity activity;
    WeChat weChat;
    WxShareWXModule module = new WxShareWXModule();
    Object result;
    NextShare nextShare;
    JSCallback callback = new JSCallback() {
        @Override
        public void invoke(Object data) {
            result = data;
        }
    };
    Callable<Boolean> called = new Callable<Boolean>() {
        @Override
        public Boolean call() {
            return result != null;
        }
    };

    @Before
    public void setUp() throws Exception {
        https = ImageServer.start(IMAGES, 0, true);
        http = ImageServer.start(IMAGES, 0, false);
        controller = Robolectric.buildActivity(Activity.class).setup();
        activity = controller.get();
        weChat = WxShareExample.grantAndConnect(activity);
        module.mWXSDKInstance = new WXSDKInstance(activity);
    }

    @After
    public void tearDown() {
        https.stop(0);
        http.stop(0);
    }

    /** Calls shareToTimeline with the config, %1$s the https host and %2$s the http one. */
    void call(String config) {
        module.shareToTimeline(JSON.parseObject(String.format(config,
                "https://localhost:" + https.getAddress().getPort(),
                "http://localhost:" + http.getAddress().getPort())), callback);
    }

    void share(String config) throws Exception {
        call(config);
        weChat.play(called, 60000);
    }

    void assertPost(WeChat.Post post, String caption, String... images) throws Exception {
        assertEquals(caption, post.caption);
        assertEquals(images.length, post.images.size());
        for (int i = 0; i < images.length; i++) {
            assertArrayEquals(Files.readAllBytes(new File(IMAGES, images[i]).toPath()), post.images.get(i));
        }
    }

    @Subscribe
    public void onNextShare(NextShare event) {
        nextShare = event;
    }

    @Test
    public void sharesEachEntryInOrder() throws Exception {
        EventBus.getDefault().register(this);
        share("{content:[{title:'one',images:['%1$s/red.jpg','%1$s/green.jpg']},{title:'two',images:['%1$s/blue.jpg']}]}");
        EventBus.getDefault().unregister(this);
        assertEquals("success", result);
        assertEquals(2, weChat.posts.size());
        assertPost(weChat.posts.get(0), "one", "red.jpg", "green.jpg");
        assertPost(weChat.posts.get(1), "two", "blue.jpg");
        assertEquals(0, weChat.posts.get(0).intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
        assertNotEquals(0, weChat.posts.get(1).intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
        assertEquals(0, nextShare.action);
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        assertTrue(new File(downloads, activity.getPackageName()).isDirectory());
        assertFalse(new File(downloads, activity.getPackageName() + "/" + module.share.tempDir).exists());
    }

    @Test
    public void skipsEntriesWithoutWebImagesAndTakesNineAtMost() throws Exception {
        String ten = "'%1$s/green.jpg'" + new String(new char[9]).replace("\0", ",'%1$s/green.jpg'");
        share("{postdelay:0,content:[{title:'none',images:[]},{title:'bad',images:['','ftp://localhost/red.jpg']},"
                + "{title:'http',images:['%2$s/red.jpg']},{title:'ten',images:[" + ten + "]}]}");
        assertEquals("success", result);
        assertEquals(2, weChat.posts.size());
        assertPost(weChat.posts.get(0), "http", "red.jpg");
        assertPost(weChat.posts.get(1), "ten", "green.jpg", "green.jpg", "green.jpg", "green.jpg",
                "green.jpg", "green.jpg", "green.jpg", "green.jpg", "green.jpg");
    }

    @Test
    public void failsWhenAnImageCannotBeDownloaded() throws Exception {
        share("{content:[{title:'lost',images:['%1$s/red.jpg','%1$s/missing.jpg']}]}");
        assertEquals("fail", result);
        assertTrue(weChat.posts.isEmpty());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void asksForOverlayThenServiceThenShares() throws Exception {
        ShadowSettings.setCanDrawOverlays(false);
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, "");
        call("{content:[{title:'one',images:['%1$s/red.jpg']}]}");
        clickLatestDialog(AlertDialog.BUTTON_POSITIVE);
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(activity).getNextStartedActivity().getAction());
        ShadowSettings.setCanDrawOverlays(true);
        controller.pause().resume();
        clickLatestDialog(AlertDialog.BUTTON_POSITIVE);
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        WxShareExample.grantAndConnect(activity);
        controller.pause().resume();
        weChat.play(called, 60000);
        assertEquals(1, weChat.posts.size());
        assertEquals("success", result);
    }

    @Test
    public void cancelStartsNothing() throws Exception {
        ShadowSettings.setCanDrawOverlays(false);
        call("{content:[{title:'one',images:['%1$s/red.jpg']}]}");
        clickLatestDialog(AlertDialog.BUTTON_NEGATIVE);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        controller.pause().resume();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    void clickLatestDialog(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void dismissHidesTheProgressDialog() throws Exception {
        call("{content:[{title:'one',images:['%1$s/red.jpg']}]}");
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        module.dismiss();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        weChat.play(called, 60000);
    }

    @Test
    public void configWithoutContentStartsNothing() {
        call("{postdelay:0}");
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowDialog.getLatestDialog());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertNull(result);
    }
}
