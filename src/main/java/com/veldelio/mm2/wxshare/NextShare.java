package com.veldelio.mm2.wxshare;

public class NextShare {

    public NextShare() {
    }

    public NextShare(int action) {
        this.action = action;
    }

    /**
     * Defaults to 1. WxShare posts an instance with 0 once every entry has been shared.
     */
    public int action = 1;
}
