/*
 * Shows an app banner made of an icon, a title and a summary, inflated from a layout into this
 * RelativeLayout. The title and summary are set directly as text. The icon is fetched from a URL
 * through the application-wide image downloader.
 */
package com.evnelia.market.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.weldarix.tycushotapps.R;
import com.evnelia.imageloader.ImageDownloader;
import com.evnelia.market.MarketApplication;

public final class CategoryAppBanner extends RelativeLayout {

    private Context context;
    private LayoutInflater layoutInflater;
    ImageDownloader imageDownloader;

    private RelativeLayout relativeLayout;
    private ImageView icon;
    private TextView title;
    private TextView summary;

    private int id;


    @SuppressWarnings("unused")
    public CategoryAppBanner(Context context) {
        this(context, null);
    }

    @SuppressWarnings("unused")
    public CategoryAppBanner(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CategoryAppBanner(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;

        layoutInflater = LayoutInflater.from(context);
        // With attachToRoot true, inflate adds the layout's views to this view and returns this
        // view, so the lookups below search this banner.
        relativeLayout = (RelativeLayout) layoutInflater.inflate(R.layout.view_category_app_banner, this, true);

        icon = (ImageView) relativeLayout.findViewById(R.id.category_app_banner_icon);
        title = (TextView) relativeLayout.findViewById(R.id.category_app_banner_title);
        summary = (TextView) relativeLayout.findViewById(R.id.category_app_banner_summary);

        // The application context must be a MarketApplication or this cast throws; the downloader
        // it returns may be null, which requestRelativeAppsIcon checks.
        imageDownloader = ((MarketApplication) context.getApplicationContext()).getImageDownloader();
    }

    public void setTitle(String title) {
        this.title.setText(title);
    }

    @SuppressWarnings("unused")
    public void setSummary(String summary) {
        this.summary.setText(summary);
    }


    /**
     * Hands the URL and the icon view to the downloader as an icon-type image; with no downloader
     * the icon is left unchanged.
     */
    public void requestRelativeAppsIcon(String url, int id) {
        if (imageDownloader != null) {
            imageDownloader.download(url, icon, ImageDownloader.IMAGE_TYPE_ICON);
        }
    }

}
