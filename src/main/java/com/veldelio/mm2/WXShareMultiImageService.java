package com.veldelio.mm2;

import android.accessibilityservice.AccessibilityService;
import android.os.Bundle;
import android.util.Log;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

/**
 * Watches WeChat's windows while a share is in progress: on the compose page it fills in the
 * caption and clicks the post button, and a click on that button finishes the share.
 */
public class WXShareMultiImageService extends AccessibilityService {
    static final String POST = "发表";

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        WXShareMultiImageHelper.Options options = WXShareMultiImageHelper.sharing;
        if (options == null) {
            return;
        }
        if (event.getEventType() == AccessibilityEvent.TYPE_VIEW_CLICKED) {
            for (CharSequence text : event.getText()) {
                if (POST.contentEquals(text)) {
                    Log.i("TAG", "wmz post finished");
                    WXShareMultiImageHelper.postFinished(this);
                    return;
                }
            }
            return;
        }
        AccessibilityNodeInfo root = getRootInActiveWindow();
        AccessibilityNodeInfo post = find(root, false);
        // Only the compose page has the post button.
        if (post == null) {
            return;
        }
        AccessibilityNodeInfo caption = find(root, true);
        if (options.autoFill && caption != null) {
            Bundle args = new Bundle();
            args.putCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE, options.text);
            caption.performAction(AccessibilityNodeInfo.ACTION_SET_TEXT, args);
        }
        if (options.autoPost) {
            post.performAction(AccessibilityNodeInfo.ACTION_CLICK);
        }
    }

    /**
     * Walks the tree for the first editable node (editable true) or the post button.
     */
    private AccessibilityNodeInfo find(AccessibilityNodeInfo node, boolean editable) {
        if (node == null) {
            return null;
        }
        if (editable ? node.isEditable() : POST.equals(String.valueOf(node.getText()))) {
            return node;
        }
        for (int i = 0; i < node.getChildCount(); i++) {
            AccessibilityNodeInfo found = find(node.getChild(i), editable);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Override
    public void onInterrupt() {
    }
}
