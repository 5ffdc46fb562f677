package com.veldelio.mm2.wxshare;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.bumptech.glide.Glide;
import com.taobao.weex.bridge.JSCallback;
import com.veldelio.mm2.WXShareMultiImageHelper;
import com.veldelio.mm2.kprogresshud.KProgressHUD;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.ObservableSource;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;

/**
 * Shares a list of entries to the timeline one at a time. For each entry, the images are
 * downloaded, copied into a per-run folder, media-scanned and handed to WXShareMultiImageHelper.
 * The next entry starts only when that post finishes.
 */
public class WxShare {
    KProgressHUD dialog;
    Context mContext;
    List<WxShareInfo> lists;
    /**
     * Milliseconds to wait between one entry's post finishing and the next entry starting.
     */
    int postdelay = 200;
    /**
     * Index into lists of the entry being shared. show() resets it to 0, and so does the end of a
     * run.
     */
    int current = 0;
    /**
     * show() replaces this with a timestamped name, so each run writes to its own folder and later
     * clears it.
     */
    String tempDir = "shareTemp";
    /**
     * Content URIs of the scanned copies for the current entry. scanFile fills it and the share
     * helper receives it.
     */
    List<Uri> destUri = new ArrayList<>();

    private JSCallback jsCallback;


    public WxShare(@NonNull Context context) {
        mContext = context;
    }

    public WxShare setImages(JSONArray content, JSCallback callback) {
        jsCallback = callback;
        // Each element maps to WxShareInfo, a title plus an images list. Entries are shared in
        // array order.
        lists = JSON.parseArray(content.toJSONString(), WxShareInfo.class);
        Log.i("TAG", "wmz lists.size():" + lists.size());
        return this;
    }

    /**
     * Moves to the next entry. After the last entry the run finishes at once; otherwise the next
     * entry starts after postdelay ms.
     */
    private void shareContinueEvent() {
        current += 1;
        Log.i("TAG", "wmz shareContinue current:" + current + ";postdelay:" + postdelay);
        if (current >= lists.size()) {
            shareToTimelineOnlyData();
            return;
        }

        // This Handler is bound to the calling thread's looper, so the next entry runs on that
        // thread.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                shareToTimelineOnlyData();
            }
        }, postdelay);
    }

    /**
     * Shares the entry at current. When current is past the end, it instead reports success,
     * resets current and deletes the run's temp folder.
     */
    public void shareToTimelineOnlyData() {
        if (current >= lists.size()) {
            Log.i("TAG", "wmz shareToTimeline finish success");
            current = 0;
            EventBus.getDefault().post(new NextShare(0));
            jsCallback.invoke("success");
            WXShareMultiImageHelper.clearTmpFile(mContext, tempDir);
            return;
        }
        WxShareInfo shareInfo = lists.get(current);
        // Entries without images are skipped rather than failing the run.
        if (shareInfo.images == null || shareInfo.images.isEmpty()) {
            shareContinueEvent();
            return;
        }
        List<Observable<ImageInfo>> observables = new ArrayList<>();
        for (int i = 0; i < shareInfo.images.size(); i++) {
            String url = shareInfo.images.get(i);
            // Only web URLs ("https" also starts with "http") get past this test. Empty URLs are
            // skipped too.
            if (TextUtils.isEmpty(url) || !url.startsWith("http")) {
                continue;
            }
            Log.i("TAG", "wmz " + url);
            // The index in the entry's list becomes the sort key, so the original positions
            // survive the parallel downloads.
            Observable<ImageInfo> observable = getBitmap(url, i)
                    .retryWhen(new RetryWithDelay());
            // At most 9 images are taken per entry. Later URLs are never subscribed, so they are
            // not downloaded.
            if (observables.size() < 9) {
                observables.add(observable);
            }
        }
        // If no URL passed the filter, the entry is skipped like one with no images.
        if (observables.isEmpty()) {
            shareContinueEvent();
            return;
        }
        
        String title = shareInfo.title;
        // zip emits only once every download has succeeded. One download that still fails after
        // its retries fails the whole entry and ends the run.
        Observable.zip(observables, new Function<Object[], List<ImageInfo>>() {
            @Override
            public List<ImageInfo> apply(Object[] objects) throws Exception {
                List<ImageInfo> imageInfos = new ArrayList<>();
                for (Object o : objects) {
                    imageInfos.add((ImageInfo) o);
                }
                return imageInfos;
            }
        }).flatMap(new Function<List<ImageInfo>, ObservableSource<Boolean>>() {

            @Override
            public ObservableSource<Boolean> apply(List<ImageInfo> imageInfos) throws Exception {

                // Sort by ascending sort index, the entry's order
                Collections.sort(imageInfos, new Comparator<ImageInfo>() {
                    @Override
                    public int compare(ImageInfo o1, ImageInfo o2) {
                        return o1.sort - o2.sort;
                    }
                });

                List<String> pathList = new ArrayList<>();
                Log.d("TAG", "wmz copy");
                // Each Glide cache file is copied to a new .jpg under the run folder so the media
                // scanner can index it.
                for (ImageInfo imageInfo : imageInfos) {
                    File oldFile = new File(imageInfo.image);
                    File newFile = getFile(imageInfo.image);
                    copy(oldFile, newFile);
                    imageInfo.image = newFile.getAbsolutePath();
                    pathList.add(newFile.getAbsolutePath());
                }
                Log.d("TAG", "wmz copy end");

                // Cleared just before scanning, because scanFile counts the URIs here to know when
                // every copy has been scanned.
                destUri.clear();
                return scanFile(pathList);
            }
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Boolean>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        // The progress dialog is shown only while the first entry is being
                        // prepared.
                        if (current < 1) {
                            showDialog();
                        }
                    }

                    @Override
                    public void onNext(Boolean aBoolean) {
                        hideDialog();
                        Log.i("TAG", "wmz onNext");
                        WXShareMultiImageHelper.Options options = new WXShareMultiImageHelper.Options();
                        options.setText(title);
                        options.setAutoFill(true);
                        options.setAutoPost(true);
                        options.setNeedShowLoading(true);
                        // The next entry starts only when the helper reports that this post
                        // finished.
                        options.setOnPostFinishWXListener(new WXShareMultiImageHelper.Options.OnPostFinishWXListener() {
                            @Override
                            public void onPostFinish() {
                                shareContinueEvent();
                            }
                        });
                        // Every entry after the first is posted with auto-repeat on.
                        options.setAutoRepeat(current > 0);

                        WXShareMultiImageHelper.shareToTimeline((Activity) mContext, destUri, options);

                    }

                    @Override
                    public void onError(Throwable e) {
                        hideDialog();
                        jsCallback.invoke("fail");
                    }

                    @Override
                    public void onComplete() {
                    }
                });
    }

    /**
     * First asks for permission to draw over other apps, then for the accessibility service. The
     * run starts only when both are enabled. Once the overlay permission is granted, show() runs
     * again from the top.
     */
    public void show() {
        if (!WXShareMultiImageHelper.isDialogEnabled(mContext)) {
            new AlertDialog.Builder((Activity) mContext)
                    .setCancelable(false)
                    .setTitle("请求授权")
                    .setMessage("是否允许显示在其他应用的上层")
                    .setPositiveButton("确认", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            WXShareMultiImageHelper.openDialogService(mContext, new WXShareMultiImageHelper.OnOpenServiceListener() {
                                @Override
                                public void onResult(boolean result) {
                                    if (result) {
                                        WxShare.this.show();
                                    }
                                }
                            });
                        }
                    })
                    .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .show();
            return;
        }

        current = 0;
        // A new folder name per run keeps this run's copies apart from earlier runs.
        tempDir = "shareTmp" + System.currentTimeMillis();

        // 判断服务是否开启
        if (WXShareMultiImageHelper.isServiceEnabled(mContext)) {
            shareToTimelineOnlyData();
        } else {
            Log.i("TAG", "wmz show: isServiceEnabled false");
            new AlertDialog.Builder((Activity) mContext)
                    .setCancelable(false)
                    .setTitle("开启【多图分享，自动选图】")
                    .setMessage("到[设置->辅助功能->无障碍->微商云图【多图分享，自动选图】]去开启分享朋友圈自动选图功能")
                    .setPositiveButton("开启", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            WXShareMultiImageHelper.openService(mContext, new WXShareMultiImageHelper.OnOpenServiceListener() {
                                @Override
                                public void onResult(boolean result) {
                                    if (result) {
                                        shareToTimelineOnlyData();
                                    }
                                }
                            });
                        }
                    })
                    .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .show();
        }
    }

    /**
     * Returns Downloads/<package>/<tempDir>/<current millis>_<source name>.jpg and creates the folder if needed.
     */
    private File getFile(String src) {
        String[] name = src.split("/");
        String fileName = name[name.length - 1];
        File root = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        String destPath = root.getAbsolutePath() + File.separator + mContext.getPackageName() + File.separator + tempDir;
        File destDir = new File(destPath);
        if (!destDir.exists()) {
            destDir.mkdirs();
        }
        String destFile = destDir.getAbsolutePath() + File.separator + System.currentTimeMillis() + "_" + fileName + ".jpg";
        return new File(destFile);
    }

    private void showDialog() {
        // Created once and reused for later entries and runs.
        if (dialog == null) {
            dialog = KProgressHUD.create(mContext)
                    .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                    .setLabel("请稍候...")
                    .setCancellable(false);
        }

        if (!dialog.isShowing()) {
            dialog.show();
        }
    }

    private void hideDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    public void dismiss() {
        hideDialog();
    }

    public boolean isShowing() {
        return dialog != null && dialog.isShowing();
    }

    public static class WxShareInfo {
        public String title;
        public List<String> images;

        @Override
        public String toString() {
            return "WxShareInfo{" +
                    "title='" + title + '\'' +
                    ", images=" + images +
                    '}';
        }
    }

    private static class ImageInfo {

        public ImageInfo() {
        }

        String oldimage;
        String image;
        int sort;

        @Override
        public String toString() {
            return "ImageInfo{" +
                    "oldimage='" + oldimage + '\'' +
                    ", image='" + image + '\'' +
                    ", sort=" + sort +
                    '}';
        }
    }

    /**
     * Copies all of src into dst through file channels. dst is created, or truncated if it exists.
     */
    public void copy(File src, File dst) throws IOException {
        // Both streams are closed, even when opening dst or the transfer fails.
        try (FileInputStream inStream = new FileInputStream(src);
             FileOutputStream outStream = new FileOutputStream(dst)) {
            FileChannel inChannel = inStream.getChannel();
            FileChannel outChannel = outStream.getChannel();
            inChannel.transferTo(0, inChannel.size(), outChannel);
        }
    }

    public Observable<Boolean> scanFile(final List<String> files) {
        return Observable.create(new ObservableOnSubscribe<Boolean>() {
            @Override
            public void subscribe(final ObservableEmitter<Boolean> emitter) throws Exception {
                List<String> paths = new ArrayList<>();
                List<String> mimetypes = new ArrayList<>();

                for (String str : files) {
                    paths.add(str);
                    mimetypes.add("image/*");
                }

                MediaScannerConnection.scanFile(mContext,
                        paths.toArray(new String[paths.size()]),
                        mimetypes.toArray(new String[mimetypes.size()]),
                        new MediaScannerConnection.OnScanCompletedListener() {
                            public void onScanCompleted(String path, Uri uri) {
                                Log.i("TAG", "wmz scan:" + path + ";uri:" + uri);
                                destUri.add(uri);
                                // The callback runs once per path, so this check fires after the
                                // last one. Nothing is emitted if the subscriber is gone.
                                if (!emitter.isDisposed() && destUri.size() >= files.size()) {
                                    emitter.onNext(true);
                                    emitter.onComplete();
                                }
                            }
                        });
            }
        });
    }

    /**
     * Fetches url through Glide's download cache and emits the local file, tagged with sort. The
     * subscribing thread is blocked until the file is ready.
     */
    public Observable<ImageInfo> getBitmap(final String url, final int sort) {
        return Observable.create(new ObservableOnSubscribe<ImageInfo>() {
            @Override
            public void subscribe(ObservableEmitter<ImageInfo> emitter) throws Exception {

                Log.d("TAG", "wmz download begin");
                // get() blocks until the download ends, so this must be subscribed off the main
                // thread.
                final File file = Glide.with(mContext)
                        .downloadOnly()
                        .load(url)
                        .submit()
                        .get();
                ImageInfo imageInfo = new ImageInfo();
                imageInfo.oldimage = url;
                imageInfo.image = file.getAbsolutePath();
                imageInfo.sort = sort;
                if (!emitter.isDisposed()) {
                    emitter.onNext(imageInfo);
                    emitter.onComplete();
                }
            }
        });
    }

    /**
     * Retries a failed source up to maxRetries times, waiting retryDelayMillis before each retry.
     * The defaults give 10 retries 200 ms apart, so 11 attempts in all. Each download builds its
     * own instance, so counts are not shared.
     */
    public class RetryWithDelay implements Function<Observable<? extends Throwable>, Observable<?>> {

        private int maxRetries = 10;
        private int retryDelayMillis = 200;
        private int retryCount = 0;

        public RetryWithDelay() {

        }

        public RetryWithDelay(int maxRetries, int retryDelayMillis) {
            this.maxRetries = maxRetries;
            this.retryDelayMillis = retryDelayMillis;
        }

        @Override
        public Observable<?> apply(Observable<? extends Throwable> observable) throws Exception {
            return observable
                    .flatMap(new Function<Throwable, ObservableSource<?>>() {
                        @Override
                        public ObservableSource<?> apply(Throwable throwable) throws Exception {
                            // When this Observable calls onError, the original Observable will be retried (i.e. re-subscribed).
                            if (++retryCount <= maxRetries) {
                                return Observable.timer(retryDelayMillis, TimeUnit.MILLISECONDS);
                            }
                            // Max retries hit. Just pass the error along.
                            return Observable.error(throwable);
                        }
                    });
        }
    }

    public void setPostdelay(int postdelay) {
        this.postdelay = postdelay;
    }
}
