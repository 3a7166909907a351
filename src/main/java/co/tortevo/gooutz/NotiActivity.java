/*
 * Shows the notifications list, loading it page by page from the backend and appending each page
 * to one list that the adapter displays. onCreate loads page 1 behind progressLayout. The scroll
 * listener records positions, and when scrolling stops on the last row, loadMoreIfAtEnd asks for
 * the next page while totalPages is above currentPage. For later pages, a footer view signals
 * loading and also blocks a second request until the response removes it. Tapping a row opens the
 * shop detail for IMG items, or a web view otherwise.
 */
package co.tortevo.gooutz;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import co.tortevo.gooutz.adapter.NotificationsAdapter;
import co.tortevo.gooutz.api.ApiActions;
import co.tortevo.gooutz.util.AppConfig;
import co.tortevo.gooutz.util.Logger;
import co.tortevo.gooutz.util.NetworkUtil;
import co.tortevo.gooutz.util.Utils;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class NotiActivity extends AppCompatActivity {
    private LinearLayout backButton;
    private ListView listView;

    private RelativeLayout progressLayout;
    co.tortevo.gooutz.adapter.NotificationsAdapter adapter;
    /**
     * Grows with each page and is passed whole to the adapter each time, so list positions match
     * indexes here; the footer is added after the last row and does not shift them.
     */
    List<co.tortevo.gooutz.model.Offer> notifications;
    /**
     * Written by onScroll and read by loadMoreIfAtEnd.
     */
    int firstVisibleIndex;
    int visibleCount;
    int totalCount;
    /**
     * Stays 0 until the first response arrives, so no further page is requested before then.
     */
    int totalPages = 0;
    int currentPage = 1;
    private String tag = NotiActivity.class.getSimpleName();
    private ViewGroup footerView;
    private TextView notFoundText;

    /**
     * The loading footer is shown only for pages after the first; the first page uses
     * progressLayout instead. It is not selectable, so tapping it opens nothing.
     */
    private void showFooter(int page) {
        if (page > 1) {
            // Checking the count keeps the footer from being added twice.
            if (listView.getFooterViewsCount() == 0)
                listView.addFooterView(footerView, null, false);
        }
    }

    /**
     * Requests one page and appends its items. With no network it returns without a request and
     * without showing the footer. The progress layout and the footer are cleared on success, on a
     * parse failure and on a Volley error alike.
     */
    private void loadPage(final int page) {

        if (!NetworkUtil.checkNetworkConnected(this)){
            return;
        }

        showFooter(page);

        final String strPage = Integer.toString(page);
        String url = AppConfig.apiBaseUrl;
        StringRequest notificationReq = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Logger.logError("Response", response);
                progressLayout.setVisibility(View.GONE);
                try {
                    JSONObject jObj = new JSONObject(response);
                    // A response without page_count throws, which lands in the catch and shows the
                    // not-found text.
                    totalPages = jObj.getInt("page_count");
                    Logger.logDebug(tag, "TotalPage:" + totalPages);

                    JSONArray jObjs = jObj.getJSONArray(ApiActions.notifications);
                    // An empty page leaves the adapter untouched but still counts as loaded,
                    // because currentPage is set after this check.
                    if(jObjs.length() > 0) {
                        for (int i = 0; i < jObjs.length(); i++) {
                            JSONObject notificationObject = jObjs.getJSONObject(i);
                            co.tortevo.gooutz.model.Offer notification = co.tortevo.gooutz.model.Offer.fromJson(notificationObject);
                            notifications.add(notification);
                        }
                        adapter.setNotifications(notifications);
                    }
                    // Set only after a successful parse, so a failed page keeps currentPage at its
                    // old value.
                    currentPage = page;
                } catch (Exception e) {
                    e.printStackTrace();
                    notFoundText.setVisibility(View.VISIBLE);
                }

                hideFooter(page);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Logger.logError("Error.Response", error.getMessage());
                progressLayout.setVisibility(View.GONE);
                Utils.showAlertDialog(NotiActivity.this, getString(R.string.connection_error));
                hideFooter(page);
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap();
                params.put("method", ApiActions.notifications);
                // page_limit is sent the pageLimit config value.
                params.put("page_limit", AppConfig.pageLimit);
                params.put("page", strPage);
                return params;
            }
        };
        AppController.getInstance().addToRequestQueue(notificationReq, "notifications");
    }

    /**
     * The shop id is an int on the notification and is sent as a string extra.
     */
    private void openShopDetail(int index) {
        Intent intent = new Intent(getApplicationContext(), ShopsDetailActivity.class);
        intent.putExtra(ShopsDetailActivity.shopIdExtraKey, Integer.toString(notifications.get(index).getShopId()));
        startActivity(intent);
    }

    private void hideFooter(int page) {
        // footerView is checked because page 1 loads before initFooter runs; for page 1, neither
        // showFooter nor hideFooter touches it.
        if (page > 1 && footerView != null) {
            if(listView.getFooterViewsCount() > 0)
                listView.removeFooterView(footerView);
        }
    }

    private void initFooter() {
        // Inflated without a parent, so the list adds it as a footer only on demand.
        LayoutInflater inflater = LayoutInflater.from(getApplicationContext());
        footerView = (ViewGroup) inflater.inflate(R.layout.shops_list_footer, null, false);
    }

    private void initPlaceholder() {
    }

    // loads the next page once the list has been scrolled to its last item
    private void loadMoreIfAtEnd() {
        // True when the last visible row is the last row and no page is loading (the footer shows
        // while one is).
        if (firstVisibleIndex + visibleCount == totalCount && listView.getFooterViewsCount() == 0) {
            // currentPage is the last page loaded; it moves on when the next page arrives, so a
            // failed page is asked for again.
            if (totalPages > currentPage)
                loadPage(currentPage + 1);
        }
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_noti);
        progressLayout = findViewById(R.id.rl_progress);
        notFoundText = findViewById(R.id.not_found);
        TextView textView = findViewById(R.id.textView);
        notFoundText.setVisibility(View.GONE);
        backButton = findViewById(R.id.ll_back);
        listView = findViewById(R.id.listView);
        notifications = new ArrayList<>();
        adapter = new NotificationsAdapter(this);
        listView.setAdapter(adapter);
        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Loading waits until scrolling stops.
                if (scrollState == SCROLL_STATE_IDLE) {
                    loadMoreIfAtEnd();
                }
            }

            @Override
            public void onScroll(AbsListView view, int first, int visible, int total) {
                // Reads the list's own counts, which include the footer while it is shown; for
                // example, with 10 rows, first visible 6 and 4 visible, 6 + 4 = 10 marks the end.
                visibleCount = listView.getChildCount();
                totalCount = listView.getCount();
                firstVisibleIndex = listView.getFirstVisiblePosition();
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
                Logger.logDebug(tag, "index:" + index);

                // The type check ignores case, so "img" also opens the shop detail.
                if(notifications.get(index).getType().equalsIgnoreCase("IMG")) {
                    openShopDetail(index);
                }
                else{
                    Intent intent = new Intent(getApplicationContext(), WebViewActivity.class);
                    // Non-IMG items open in a web view with the notification title as the provider
                    // label and its external URL.
                    intent.putExtra(WebViewActivity.EXTRA_PROVIDER, notifications.get(index).getTitle());
                    intent.putExtra(WebViewActivity.EXTRA_URL, notifications.get(index).getExternalUrl());
                    startActivity(intent);
                }
            }
        });
        initPlaceholder();
        // Starts at page 1, which uses progressLayout rather than the footer.
        loadPage(currentPage);
        initFooter();
    }

    public void onDestroy() {
        super.onDestroy();
    }
}
