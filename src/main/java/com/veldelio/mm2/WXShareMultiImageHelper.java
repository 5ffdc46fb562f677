package com.veldelio.mm2;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Hands a list of images to WeChat's timeline share screen. WXShareMultiImageService then fills in
 * the caption and posts, and reports the post back here.
 */
public class WXShareMultiImageHelper {
    /**
     * The share in progress, from shareToTimeline() until its post finishes.
     */
    static Options sharing;
    private static View loading;

    public interface OnOpenServiceListener {
        void onResult(boolean result);
    }

    public static class Options {
        String text;
        boolean autoFill;
        boolean autoPost;
        boolean needShowLoading;
        boolean autoRepeat;
        OnPostFinishWXListener onPostFinishWXListener;

        public interface OnPostFinishWXListener {
            void onPostFinish();
        }

        public void setText(String text) {
            this.text = text;
        }

        public void setAutoFill(boolean autoFill) {
            this.autoFill = autoFill;
        }

        public void setAutoPost(boolean autoPost) {
            this.autoPost = autoPost;
        }

        public void setNeedShowLoading(boolean needShowLoading) {
            this.needShowLoading = needShowLoading;
        }

        public void setAutoRepeat(boolean autoRepeat) {
            this.autoRepeat = autoRepeat;
        }

        public void setOnPostFinishWXListener(OnPostFinishWXListener onPostFinishWXListener) {
            this.onPostFinishWXListener = onPostFinishWXListener;
        }
    }

    public static boolean isDialogEnabled(Context context) {
        return Settings.canDrawOverlays(context);
    }

    public static void openDialogService(final Context context, final OnOpenServiceListener listener) {
        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + context.getPackageName()));
        openSettings(context, intent, listener, true);
    }

    public static boolean isServiceEnabled(Context context) {
        ComponentName service = new ComponentName(context, WXShareMultiImageService.class);
        String enabled = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
        for (String name : TextUtils.split(enabled == null ? "" : enabled, ":")) {
            if (service.equals(ComponentName.unflattenFromString(name))) {
                return true;
            }
        }
        return false;
    }

    public static void openService(Context context, OnOpenServiceListener listener) {
        openSettings(context, new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS), listener, false);
    }

    /**
     * Opens a settings screen; when the calling activity resumes, reports once whether the overlay
     * (overlay true) or the service (overlay false) is now enabled.
     */
    private static void openSettings(final Context context, Intent intent, final OnOpenServiceListener listener, final boolean overlay) {
        final Activity activity = (Activity) context;
        activity.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityResumed(Activity resumed) {
                if (resumed == activity) {
                    activity.getApplication().unregisterActivityLifecycleCallbacks(this);
                    listener.onResult(overlay ? isDialogEnabled(context) : isServiceEnabled(context));
                }
            }

            @Override
            public void onActivityCreated(Activity a, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity a) {
            }

            @Override
            public void onActivityPaused(Activity a) {
            }

            @Override
            public void onActivityStopped(Activity a) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity a, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity a) {
            }
        });
        activity.startActivity(intent);
    }

    public static void shareToTimeline(Activity activity, List<Uri> uris, Options options) {
        Log.i("TAG", "wmz shareToTimeline images:" + uris.size());
        sharing = options;
        if (options.needShowLoading && isDialogEnabled(activity) && loading == null) {
            WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                    PixelFormat.TRANSLUCENT);
            loading = new ProgressBar(activity.getApplicationContext());
            windowManager(activity).addView(loading, params);
        }
        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        intent.setComponent(new ComponentName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareToTimeLineUI"));
        intent.setType("image/*");
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<>(uris));
        if (options.autoRepeat) {
            // Replaces a share screen that an earlier post left open.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }
        activity.startActivity(intent);
    }

    /**
     * Called by the service when the post button was clicked: ends the share in progress.
     */
    static void postFinished(Context context) {
        Options options = sharing;
        sharing = null;
        if (loading != null) {
            windowManager(context).removeView(loading);
            loading = null;
        }
        if (options != null && options.onPostFinishWXListener != null) {
            options.onPostFinishWXListener.onPostFinish();
        }
    }

    private static WindowManager windowManager(Context context) {
        return (WindowManager) context.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
    }

    /**
     * Deletes Downloads/<package>/<tempDir> with the copies in it.
     */
    public static void clearTmpFile(Context context, String tempDir) {
        File root = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        File dir = new File(root, context.getPackageName() + File.separator + tempDir);
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
        dir.delete();
    }
}
