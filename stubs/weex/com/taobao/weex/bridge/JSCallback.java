// Stand-in for Weex's JSCallback: hands a result back to the JS page.
package com.taobao.weex.bridge;

public interface JSCallback {
    void invoke(Object data);
}
