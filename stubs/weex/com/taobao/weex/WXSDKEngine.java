// Stand-in for Weex's WXSDKEngine: only the module base class that WxShareWXModule extends.
package com.taobao.weex;

public class WXSDKEngine {

    public abstract static class DestroyableModule {
        public WXSDKInstance mWXSDKInstance;

        public abstract void destroy();
    }
}
