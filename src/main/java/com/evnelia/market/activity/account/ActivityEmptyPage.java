/*
 * Shows a placeholder screen for an empty list, with its header, title and body text chosen by a
 * page-type extra. launch packs the type and an optional title parameter into the intent,
 * handleIntent turns them into three strings, and initView puts those strings into the layout.
 * Only the two subscribe types use the title parameter; it is formatted into the header.
 */
package com.evnelia.market.activity.account;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.weldarix.tycushotapps.R;

public class ActivityEmptyPage extends Activity {
    
    /**
     * Values for the PAGE_TYPE extra. Each MY/OTHERS pair shares its body text but uses a
     * different title.
     */
    public static final int PAGE_TYPE_SUBSCRIBE_MY = 0;
    public static final int PAGE_TYPE_SUBSCRIBE_OTHERS = 1;
    public static final int PAGE_TYPE_LIKE_APP_MY = 2;
    public static final int PAGE_TYPE_LIKE_APP_OTHERS = 3;
    public static final int PAGE_TYPE_RECOMMEND_COMMENT_MY = 4;
    public static final int PAGE_TYPE_RECOMMEND_COMMENT_OTHERS = 5;
    
    private static final String PAGE_TYPE = "page_type";
    private static final String PAGE_TITLE_PARAM = "page_title";
    
    private String title;
    private String content;
    private String header_tv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_empty_page);
        // finish() only schedules closing, so initView still runs after a null intent.
        if(!handleIntent(getIntent())) {
            finish();
        }
        initView();
    }

    private boolean handleIntent(Intent intent) {
        if (intent == null) {
            return false;
        } else {
            // A missing extra reads as -1, which matches no case. The strings then stay null, and
            // true is still returned.
            int type = intent.getIntExtra(PAGE_TYPE, -1);
            switch (type) {
            case PAGE_TYPE_SUBSCRIBE_MY:
                title = getString(R.string.no_subscribe_news_title);
                content = getString(R.string.no_subscribe_news_content);
                // The title parameter is formatted into the user_subscribe_news_list resource. For
                // example, PAGE_TYPE_SUBSCRIBE_OTHERS with a user's name puts that name into the
                // header.
                header_tv = String.format(getResources().getString(R.string.user_subscribe_news_list), intent.getStringExtra(PAGE_TITLE_PARAM));
                break;
            case PAGE_TYPE_SUBSCRIBE_OTHERS:
                title = getString(R.string.no_subscribe_news_other_title);
                content = getString(R.string.no_subscribe_news_content);
                header_tv = String.format(getResources().getString(R.string.user_subscribe_news_list), intent.getStringExtra(PAGE_TITLE_PARAM));
                break;
            case PAGE_TYPE_LIKE_APP_MY:
                title = getString(R.string.no_like_apps_title);
                content = getString(R.string.no_like_apps_content);
                // For the like-app types and PAGE_TYPE_RECOMMEND_COMMENT_OTHERS the header is a
                // fixed literal rather than a string resource, and the title parameter is ignored.
                header_tv = "喜欢的应用";
                break;
            case PAGE_TYPE_LIKE_APP_OTHERS:
                title = getString(R.string.no_like_apps_other_title);
                content = getString(R.string.no_like_apps_content);
                header_tv = "喜欢的应用";
                break;
            case PAGE_TYPE_RECOMMEND_COMMENT_MY:
                title = getString(R.string.no_recommend_comment_title);
                content = getString(R.string.no_recommend_comment_content);
                header_tv = getString(R.string.my_recommend_comment);
                break;
            case PAGE_TYPE_RECOMMEND_COMMENT_OTHERS:
                title = getString(R.string.no_recommend_comment_other_title);
                content = getString(R.string.no_recommend_comment_content);
                header_tv = "神评";
                break;
            default:
                break;
            }
            return true;
        }
    }

    private void initView() {
        View mHeaderView = findViewById(R.id.header_layout);
        mHeaderView.setVisibility(View.VISIBLE);
        mHeaderView.findViewById(R.id.header_left_btn).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                });
        ((TextView) mHeaderView.findViewById(R.id.header_title_tv)).setText(header_tv);

        ((TextView) findViewById(R.id.empty_page_title)).setText(title);
        ((TextView) findViewById(R.id.empty_page_content)).setText(content);
    }

    /**
     * pageType should be one of the PAGE_TYPE_ constants. titleParam only affects the two
     * subscribe types.
     */
    public static void launch(Context context, int pageType, String titleParam) {
        Intent intent = new Intent(context, ActivityEmptyPage.class);
        intent.putExtra(PAGE_TYPE, pageType);
        intent.putExtra(PAGE_TITLE_PARAM, titleParam);
        context.startActivity(intent);
    }
    
}
