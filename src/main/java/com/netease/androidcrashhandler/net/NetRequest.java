package com.netease.androidcrashhandler.net;

import java.util.Map;
import java.util.concurrent.Callable;

/**
 * A request that NetProxy sends: its address and headers, the body that onInterruptHandle writes
 * and the response that onResponseHandle gets (null where the connection failed).
 */
public abstract class NetRequest implements Callable<Integer> {
    private Map<String, String> mHeaderMap;
    private String mUrl;
    private NetCallbackImpl mNetCallbackImpl;

    public Map<String, String> getmHeaderMap() {
        return mHeaderMap;
    }

    public void setmHeaderMap(Map<String, String> headerMap) {
        mHeaderMap = headerMap;
    }

    public String getmUrl() {
        return mUrl;
    }

    public void setmUrl(String url) {
        mUrl = url;
    }

    public NetCallbackImpl getmNetCallbackImpl() {
        return mNetCallbackImpl;
    }

    public void setmNetCallbackImpl(NetCallbackImpl netCallbackImpl) {
        mNetCallbackImpl = netCallbackImpl;
    }

    public abstract void onInterruptHandle(String url, Object os);

    public abstract void onResponseHandle(NetResponse response);
}
