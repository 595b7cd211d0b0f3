/*
 * Lists the share targets and, on a tap, counts the click, builds the share text from the
 * launching intent's asset_title and app_id extras, starts the matching intent and closes.
 * TARGETS, COUNT_KEYS and PACKAGES are read by the same row index but have seven, six and four
 * entries. Rows 0–3 send plain text to one package, row 4 is SMS, row 5 is email, and row 6 goes
 * to GlobalUtil.startShareActivity. That same call also serves whenever starting an intent throws.
 */
package com.evnelia.market.activity.share;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.evnelia.market.util.CountUtils;
import com.evnelia.market.util.GlobalUtil;
import com.weldarix.tycushotapps.R;

/**
 * 应用详情的分享选择框：QQ、新浪微博、微信、微信朋友圈、短信、邮件，以及系统的分享选择（更多）。
 * 每个目标记一次点击，再把分享文字交给对应的应用；该应用没有安装时交给系统的分享选择。
 */
public class ActivityAppShareChoiceDialog extends Activity {
    /**
     * Row order is load-bearing: share indexes the other two arrays by list position, so adding or
     * moving a row means editing all three.
     */
    private static final int[] TARGETS = { R.string.share_to_qq, R.string.share_to_sinaweibo,
            R.string.share_to_weixin, R.string.share_to_weixin_timeline, R.string.share_sms_title,
            R.string.email, R.string.share_title };
    private static final String[] PACKAGES = { "com.tencent.mobileqq", "com.sina.weibo", "com.tencent.mm",
            "com.tencent.mm" };
    private static final String[] COUNT_KEYS = { CountUtils.KEY_SHARE_QQ_CLICK, CountUtils.KEY_SHARE_WB_CLICK,
            CountUtils.KEY_SHARE_WX_CLICK, CountUtils.KEY_SHARE_WX_CLICK, CountUtils.KEY_SHARE_SMS_CLICK,
            CountUtils.KEY_SHARE_EMAIL_CLICK };

    private String mTitle;
    private int mAppId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_share_choice_dialog);
        mTitle = getIntent().getStringExtra("asset_title");
        mAppId = getIntent().getIntExtra("app_id", 0);
        String[] labels = new String[TARGETS.length];
        for (int i = 0; i < TARGETS.length; i++) {
            labels[i] = getString(TARGETS[i]);
        }
        ListView list = (ListView) findViewById(android.R.id.list);
        list.setAdapter(new ArrayAdapter<String>(this, R.layout.dialog_app_share_choice_item, labels));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                share(position);
                finish();
            }
        });
    }

    private void share(int target) {
        // Only the last row passes this test (6 ≥ 6), and it is not counted as a click.
        if (target >= COUNT_KEYS.length) {
            GlobalUtil.startShareActivity(this, mAppId, mTitle);
            return;
        }
        CountUtils.onEvent(this, COUNT_KEYS[target]);
        String text = getString(R.string.share_wording, mTitle, mAppId);
        Intent intent;
        if (target < PACKAGES.length) {
            intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, text);
            // A launch intent means the package is installed, so the send is pinned to it;
            // otherwise the same text goes through a system chooser. Example: row 1 with that
            // package absent opens the chooser.
            if (getPackageManager().getLaunchIntentForPackage(PACKAGES[target]) != null) {
                intent.setPackage(PACKAGES[target]);
            } else {
                intent = Intent.createChooser(intent, getString(R.string.share_title));
            }
        } else if (R.string.share_sms_title == TARGETS[target]) {
            intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"));
            intent.putExtra("sms_body", text);
        } else {
            intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
            intent.putExtra(Intent.EXTRA_SUBJECT, mTitle);
            intent.putExtra(Intent.EXTRA_TEXT, text);
        }
        // Set on whichever intent was built, the chooser included.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            startActivity(intent);
        } catch (Exception e) {
            GlobalUtil.startShareActivity(this, mAppId, mTitle);
        }
    }
}
