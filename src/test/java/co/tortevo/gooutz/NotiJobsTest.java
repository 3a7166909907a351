/*
 * Drives the notification screen against the test server. The first case waits for the list to
 * fill and checks row order and text. It then clicks rows and checks which screen each click would
 * start, and with which extras. The second case makes requests fail and expects an error dialog
 * with the spinner hidden.
 */
package co.tortevo.gooutz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

/** Notifications, newest first; IMG offers open the shop, URL offers the web view. */
public class NotiJobsTest extends AppTest {

    @Test
    public void notificationsOpenShopOrWebPage() {
        NotiActivity noti = start(NotiActivity.class, new Intent(RuntimeEnvironment.getApplication(), NotiActivity.class));
        ListView lv = noti.findViewById(R.id.listView);
        // Waits for all five items and for more than one row view to be laid out, because the
        // clicks below use child views 0 and 1 directly.
        assertTrue(waitFor(() -> lv.getCount() == 5 && lv.getChildCount() > 1));
        assertEquals(View.GONE, noti.findViewById(R.id.rl_progress).getVisibility());
        assertEquals(View.GONE, noti.findViewById(R.id.not_found).getVisibility());
        // Newest first; a URL offer shows its link, an IMG offer doesn't.
        assertEquals(Arrays.asList("Fresh bread every morning", "Sourdough out of the oven at 7 am."),
                texts(lv.getChildAt(0)));
        List<String> url = texts(lv.getChildAt(1));
        assertTrue(url.toString(), url.contains("Rooftop bars guide") && url.contains("https://rooftops.example.com"));

        // Row 0 is the IMG offer, so clicking it must start the shop details with the shop id
        // "110" as a string extra.
        lv.performItemClick(lv.getChildAt(0), 0, 0);
        Intent shop = next(noti);
        assertEquals(ShopsDetailActivity.class.getName(), shop.getComponent().getClassName());
        assertEquals("110", shop.getStringExtra(ShopsDetailActivity.shopIdExtraKey));

        // Row 1 is the URL offer, which starts the web view with its link and with its title as
        // the provider.
        lv.performItemClick(lv.getChildAt(1), 1, 0);
        Intent web = next(noti);
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("https://rooftops.example.com", web.getStringExtra(WebViewActivity.EXTRA_URL));
        assertEquals("Rooftop bars guide", web.getStringExtra(WebViewActivity.EXTRA_PROVIDER));
    }

    @Test
    public void failedNotificationsEndTheSpinnerAndSaySo() {
        // Requests are set to fail before the activity starts, so its very first load fails.
        failRequests();
        NotiActivity noti = start(NotiActivity.class, new Intent(RuntimeEnvironment.getApplication(), NotiActivity.class));
        awaitDialog("Could not connect. Please try again.");
        assertEquals(View.GONE, noti.findViewById(R.id.rl_progress).getVisibility());
    }
}
