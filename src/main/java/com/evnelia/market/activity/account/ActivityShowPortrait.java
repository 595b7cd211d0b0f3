/*
 * Shows a user portrait from two URLs passed by the launching intent, a small one and a large one.
 * launch stores both URLs as extras, onCreate reads them, and initView starts both downloads
 * through the application's shared ImageDownloader. The small image fills one view quickly while
 * the large one loads into a second view. A tap on the show_portrait_layout view closes the
 * screen.
 */
package com.evnelia.market.activity.account;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.weldarix.tycushotapps.R;
import com.evnelia.imageloader.ImageDownloader;
import com.evnelia.market.MarketApplication;

public class ActivityShowPortrait extends Activity
{
    private final static String PORTRAIT_URL_SMALL = "portrait_url_small";
    private final static String PORTRAIT_URL_LARGE = "portrait_url_large";
    private ImageView mPortrait;
    private ImageView mPortraitLarge;
    private String small_portrait_url;
    private String large_portrait_url;
    private ImageDownloader mImageDownloader;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_portrait_layout);
        // The downloader comes from MarketApplication, so this screen shares its loader with the
        // rest of the app.
        mImageDownloader = ((MarketApplication) getApplication()).getImageDownloader();
        handlerIntent(getIntent());
        initView();
    }

    private void handlerIntent(Intent intent)
    {
        // finish only marks the activity to close; onCreate still goes on to initView.
        if (intent == null)
            finish();
        else
        {
            small_portrait_url = intent.getStringExtra(PORTRAIT_URL_SMALL);
            large_portrait_url = intent.getStringExtra(PORTRAIT_URL_LARGE);
        }
    }

    private void initView()
    {
        // 先让小图显示，相当于是缓存图
        mPortrait = (ImageView) findViewById(R.id.portrait);
        mImageDownloader.download(small_portrait_url, mPortrait,
                ImageDownloader.IMAGE_TYPE_OTHER);

        // The large image loads into its own view, independently of the small one.
        mPortraitLarge = (ImageView) findViewById(R.id.portrait_large);
        mImageDownloader.download(large_portrait_url, mPortraitLarge,
                ImageDownloader.IMAGE_TYPE_OTHER);
        // A tap anywhere on this layout closes the screen.
        findViewById(R.id.show_portrait_layout).setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                finish();
            }
        });
    }

    /**
     * The extra keys are private, so callers pass the URLs through this method; the argument order
     * is small first, then large.
     */
    public static void launch(Context context,String small_portrait_url,String large_portrait_url)
    {
        Intent intent = new Intent(context, ActivityShowPortrait.class);
        intent.putExtra(PORTRAIT_URL_LARGE, large_portrait_url);
        intent.putExtra(PORTRAIT_URL_SMALL, small_portrait_url);
        context.startActivity(intent);
    }

}
