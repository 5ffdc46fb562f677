package com.veldelio.mm2.wxshare;

import android.app.Activity;
import android.content.ComponentName;
import android.provider.Settings;

import com.alibaba.fastjson.JSON;
import com.sun.net.httpserver.HttpServer;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.bridge.JSCallback;
import com.veldelio.mm2.WXShareMultiImageService;
import com.veldelio.mm2.standin.ImageServer;
import com.veldelio.mm2.standin.WeChat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSettings;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.Callable;

/**
 * Runs the example: does Weex's part for one call of shareToTimeline, as a JS page makes it, on
 * Robolectric as the Android host, with the image server and WeChat stand-ins.
 * mvn -B test -Dtest=WxShareExample -Dconfig=example/share.json -Dimages=example/images
 */
@RunWith(RobolectricTestRunner.class)
public class WxShareExample {

    @Test
    public void share() throws Exception {
        String config = new String(Files.readAllBytes(Paths.get(System.getProperty("config", "example/share.json"))), StandardCharsets.UTF_8);
        HttpServer server = ImageServer.start(new File(System.getProperty("images", "example/images")), 8443, true);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        WeChat weChat = grantAndConnect(activity);

        WxShareWXModule module = new WxShareWXModule();
        module.mWXSDKInstance = new WXSDKInstance(activity);
        final Object[] result = new Object[1];
        module.shareToTimeline(JSON.parseObject(config), new JSCallback() {
            @Override
            public void invoke(Object data) {
                result[0] = data;
            }
        });
        weChat.play(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return result[0] != null;
            }
        }, 120000);
        System.out.println("callback: " + result[0]);
        server.stop(0);
    }

    /**
     * As a user who allowed the overlay and turned the service on before: returns WeChat playing
     * to the running service.
     */
    static WeChat grantAndConnect(Activity activity) {
        ShadowSettings.setCanDrawOverlays(true);
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                new ComponentName(activity, WXShareMultiImageService.class).flattenToString());
        return new WeChat(Robolectric.setupService(WXShareMultiImageService.class));
    }
}
