/*
 * Shows a Weibo follow button for one fixed account, under a header whose back area closes the
 * screen. onCreate sets the layout and bar style, then initView sets up the header and loads the
 * stored Weibo token. It then configures the AttentionComponentView with the app key, the target
 * uid and screen name, and a listener that toasts on success.
 */
package com.evnelia.market.activity.account;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.weldarix.tycushotapps.R;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.component.view.AttentionComponentView;
import com.sina.weibo.sdk.exception.WeiboException;
import com.evnelia.market.model.account.SinaAccount;
import com.evnelia.market.online.HttpService;
import com.evnelia.market.view.FullScreenTheme;
import com.evnelia.market.view.ManagementImageButton;
import com.evnelia.market.view.SearchImageButton;
import com.evnelia.market.weibo.AccessTokenKeeper;
import com.evnelia.market.weibo.UsersAPI;

public class TYWBActivity extends Activity {
    private static final String CONSUMER_KEY = "YOUR_WEIBO_APP_KEY";

    private AttentionComponentView mAttentionView;

    private Oauth2AccessToken mAccessToken;
    private SinaAccount mSinaAccount;
    private Handler mHttpHandler;

    private HttpService mHttpService;

    private UsersAPI mUsersAPI;

    private String TAG = TYWBActivity.class.getSimpleName();

    /**
     * The uid and screen name go into createRequestParam together as the account to follow.
     */
    private String attentionUid = "1234567890";
    private String attentionScreenName = "示例官方微博";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_social);


        FullScreenTheme.initBar(this);
        initView();

    }
    private void initView(){
        initBackViews();
        // Reads whatever AccessTokenKeeper holds, which TYActivityLogin writes after a valid Weibo
        // authorization.
        mAccessToken = AccessTokenKeeper.readAccessToken(this);
        mAttentionView = (AttentionComponentView) findViewById(R.id.attentionView);
        // Only success gets feedback, a short toast; errors and cancel do nothing.
        mAttentionView.setAttentionParam(AttentionComponentView.RequestParam.createRequestParam(CONSUMER_KEY, "", attentionUid, attentionScreenName, new WeiboAuthListener(){

            @Override
            public void onWeiboException(WeiboException e) {
                // 操作失败回调
            }

            @Override
            public void onComplete(Bundle values) {
                // 操作成功回调
                Toast.makeText(getApplicationContext(), "关注成功！", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onCancel() {
                // 操作取消回调
            }
        }));
    }
    /**
     * Hides the header's search and download buttons, sets the title, and makes the back area
     * finish without setting a result, so a caller sees RESULT_CANCELED.
     */
    private void initBackViews(){
        SearchImageButton sim = (SearchImageButton) findViewById(R.id.banner_start_search);
        sim.setVisibility(View.GONE);
        ManagementImageButton mib = (ManagementImageButton) findViewById(R.id.download_tips);
        mib.setVisibility(View.GONE);
        TextView tv = (TextView) findViewById(R.id.header_title_tv);
        tv.setText(R.string.add_weibo);
        RelativeLayout mBackImgBtn = (RelativeLayout) findViewById(R.id.header_left_btn);
        mBackImgBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }
}
