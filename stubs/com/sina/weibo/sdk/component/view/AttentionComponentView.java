package com.sina.weibo.sdk.component.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.sina.weibo.sdk.auth.WeiboAuthListener;

/**
 * Stand-in for the Weibo SDK follow button (AttentionComponentView): an empty view that keeps the
 * follow request it is given.
 */
public class AttentionComponentView extends FrameLayout {

    private RequestParam mParam;

    public AttentionComponentView(Context context) {
        super(context);
    }

    public AttentionComponentView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AttentionComponentView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Only keeps the request, while the Weibo SDK's view draws a follow button that acts on it.
     */
    public void setAttentionParam(RequestParam param) {
        mParam = param;
    }

    public static class RequestParam {
        private String mAppKey;
        private String mToken;
        private String mAttentionUid;
        private String mAttentionScreenName;
        private WeiboAuthListener mAuthListener;

        public static RequestParam createRequestParam(String appKey, String token, String attentionUid,
                String attentionScreenName, WeiboAuthListener authListener) {
            RequestParam p = new RequestParam();
            p.mAppKey = appKey;
            p.mToken = token;
            p.mAttentionUid = attentionUid;
            p.mAttentionScreenName = attentionScreenName;
            p.mAuthListener = authListener;
            return p;
        }
    }
}
