// Stand-in for WeChat, which can't be installed here: plays its timeline compose page to the
// accessibility service for each share that the app starts, and keeps and prints each post.
package com.veldelio.mm2.standin;

import android.accessibilityservice.AccessibilityService;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAccessibilityNodeInfo;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

public class WeChat {
    static final String POST = "发表";

    public static class Post {
        public String caption;
        public Intent intent;
        public List<byte[]> images = new ArrayList<>();
    }

    public final List<Post> posts = new ArrayList<>();
    private final AccessibilityService service;

    public WeChat(AccessibilityService service) {
        this.service = service;
    }

    /**
     * Idles the main looper and plays each WeChat share started meanwhile, until done holds or
     * millis have passed. Other started activities are dropped.
     */
    public void play(Callable<Boolean> done, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!done.call() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Intent intent;
            while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                if (intent.getComponent() != null && "com.tencent.mm".equals(intent.getComponent().getPackageName())) {
                    compose(intent);
                }
            }
            Thread.sleep(20);
        }
    }

    private void compose(final Intent intent) {
        AccessibilityNodeInfo root = AccessibilityNodeInfo.obtain();
        final AccessibilityNodeInfo caption = AccessibilityNodeInfo.obtain();
        caption.setEditable(true);
        AccessibilityNodeInfo button = AccessibilityNodeInfo.obtain();
        button.setText(POST);
        button.setClickable(true);
        shadowOf(root).addChild(caption);
        shadowOf(root).addChild(button);
        shadowOf(caption).setOnPerformActionListener(new ShadowAccessibilityNodeInfo.OnPerformActionListener() {
            @Override
            public boolean onPerformAccessibilityAction(int action, Bundle arguments) {
                caption.setText(arguments.getCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE));
                return true;
            }
        });
        shadowOf(button).setOnPerformActionListener(new ShadowAccessibilityNodeInfo.OnPerformActionListener() {
            @Override
            public boolean onPerformAccessibilityAction(int action, Bundle arguments) {
                post(String.valueOf(caption.getText()), intent);
                return true;
            }
        });
        shadowOf(service).setRootInActiveWindow(root);
        AccessibilityEvent window = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        window.setPackageName("com.tencent.mm");
        service.onAccessibilityEvent(window);
    }

    private void post(String caption, Intent intent) {
        Post post = new Post();
        post.caption = caption;
        post.intent = intent;
        List<Uri> uris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        try {
            for (Uri uri : uris) {
                post.images.add(Files.readAllBytes(Paths.get(uri.getPath())));
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        posts.add(post);
        System.out.println("WeChat post: " + caption + " " + uris);
        AccessibilityEvent clicked = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_VIEW_CLICKED);
        clicked.setPackageName("com.tencent.mm");
        clicked.getText().add(POST);
        service.onAccessibilityEvent(clicked);
    }
}
