package scratch;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.evnelia.market.model.BaseCommentV1;
import com.evnelia.market.model.account.Account;
import com.evnelia.market.model.account.AccountInfo;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.MarketServer;

@RunWith(RobolectricTestRunner.class)
public class ScratchTest {
    MarketServer s;
    Context c;
    @Before public void up() throws Exception { c = RuntimeEnvironment.getApplication(); s = new MarketServer(8765, new File("stubs/server/data"));
        AccountInfo info = new AccountInfo(); info.uid = "u"; info.ticket = "u"; info.nickName = "u"; info.accountType = "tyaccount";
        Account.getInstance(c).login(info);
    }
    @After public void down() { s.stop(); }

    static String dump(View v) {
        if (v instanceof TextView) return ((TextView) v).getText() + "|";
        if (v instanceof ListView && ((ListView) v).getAdapter() != null) {
            ListView l = (ListView) v; StringBuilder sb = new StringBuilder("[LIST n=" + l.getAdapter().getCount() + " ");
            for (int i = 0; i < l.getAdapter().getCount(); i++) { try { sb.append("{" + dump(l.getAdapter().getView(i, null, l)) + "}"); } catch (Throwable t) { sb.append("{ERR " + t + "}"); } }
            return sb.append("]").toString();
        }
        StringBuilder sb = new StringBuilder();
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sb.append(dump(((ViewGroup) v).getChildAt(i)));
        return sb.toString();
    }

    void run(Class<? extends Activity> cls, Intent i) throws Exception {
        try {
            Activity a = Robolectric.buildActivity(cls, i).setup().get();
            for (int k = 0; k < 150; k++) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10); }
            System.out.println("SCRATCH " + cls.getSimpleName() + " finishing=" + a.isFinishing() + " : " + dump(a.getWindow().getDecorView()));
        } catch (Throwable t) {
            System.out.println("SCRATCH " + cls.getSimpleName() + " FAILED " + t);
            t.printStackTrace(System.out);
        }
    }

    @Test public void screens() throws Exception {
        BaseCommentV1 cm = new BaseCommentV1(); cm.commentId = 1; cm.appId = 101; cm.content = "x";
        Activity add = Robolectric.buildActivity(com.evnelia.market.activity.comment.ActivityCommentsAdd.class, new Intent().putExtra("list_type", "news.accountcomment.add").putExtra("news_url", 501)).setup().get();
        ((TextView) add.findViewById(com.weldarix.tycushotapps.R.id.comment_text)).setText("Nice picks");
        add.findViewById(com.weldarix.tycushotapps.R.id.header_right_btn).performClick();
        for (int k = 0; k < 150 && !add.isFinishing(); k++) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10); }
        System.out.println("SCRATCH add finishing=" + add.isFinishing());
        run(com.evnelia.market.activity.ActivityTyListComments.class, new Intent().putExtra("packageName", "org.sample.notes"));
        run(com.evnelia.market.activity.feature.ActivityCommentNews.class, new Intent().putExtra("news_url", 501));
        run(com.evnelia.market.activity.comment.ActivityCommentsReply.class, new Intent().putExtra("comment_item", cm));
        run(com.evnelia.market.activity.comment.ActivityReplyMe.class, new Intent());
        run(com.evnelia.market.activity.comment.ActivityMyCommentsList.class, new Intent());
    }
}
