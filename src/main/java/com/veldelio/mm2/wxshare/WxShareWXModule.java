package com.veldelio.mm2.wxshare;

import android.app.Activity;
import android.util.Log;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.WXSDKEngine;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.utils.WXLogUtils;

/**
 * 微信分享列表多图
 */
public class WxShareWXModule extends WXSDKEngine.DestroyableModule {
    public String CONTENT = "content";
    public String POST_DELAY = "postdelay";
    WxShare share;

    /**
     * Expects config.content, a JSON array of entries with title and images, and an optional
     * config.postdelay in ms (default 200). Does nothing unless the instance context is an
     * Activity, which WxShare casts it to for its dialogs, and config.content is given.
     */
    @JSMethod(uiThread = true)
    public void shareToTimeline(JSONObject config, JSCallback callback) {
        Log.i("TAG", "wmz show");
        if (mWXSDKInstance.getContext() instanceof Activity) {
            share = new WxShare(mWXSDKInstance.getContext());
            int postdelay = 200;
            if (config.containsKey(POST_DELAY)) {
                postdelay = config.getIntValue(POST_DELAY);
            }
            JSONArray content = config.getJSONArray(CONTENT);
            if (content != null) {
                share.setImages(content, callback);
                share.setPostdelay(postdelay);
                share.show();
            }
        }

    }

    @Override
    public void destroy() {
        if (share != null && share.isShowing()) {
            WXLogUtils.w("Dismiss the active dialog");
            share.dismiss();
        }
    }

    @JSMethod(uiThread = true)
    public void dismiss() {
        destroy();
    }
}
