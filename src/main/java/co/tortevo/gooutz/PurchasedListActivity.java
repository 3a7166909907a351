/*
 * Shows the signed-in user's purchase history as an endlessly scrolling list and opens a receipt
 * for a tapped entry. fetchPurchases posts a page request, appends the parsed orders to purchases
 * and hands the list to the adapter. The scroll listener records positions, and when scrolling
 * stops at the bottom, loadNextPageIfScrolledToEnd asks for the next page while the server's
 * page_count allows. A footer row is attached while a page after the first loads and is removed
 * when its reply arrives; while it is attached, no other page is requested. The page and pageCount
 * fields hold the paging state these methods share.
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

import co.tortevo.gooutz.adapter.PurchasedAdapter;
import co.tortevo.gooutz.api.ApiActions;
import co.tortevo.gooutz.model.Order;
import co.tortevo.gooutz.model.Profile;
import co.tortevo.gooutz.util.AppConfig;
import co.tortevo.gooutz.util.Logger;
import co.tortevo.gooutz.util.NetworkUtil;
import co.tortevo.gooutz.util.PrefsHelper;
import co.tortevo.gooutz.util.Utils;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class PurchasedListActivity extends AppCompatActivity {
    private LinearLayout backLayout;
    private TextView notFoundView;
    private RelativeLayout progressLayout;
    private ListView listView;
    Profile user;
    PurchasedAdapter adapter;
    private ViewGroup footerView;
    private String TAG = PurchasedListActivity.class.getSimpleName();

    /**
     * Last positions reported by the scroll listener, read when scrolling stops.
     */
    int firstVisibleItem, visibleItemCount, totalItemCount;
    /**
     * All orders loaded so far, in page order; item clicks index this list by row position.
     */
    List<Order> purchases;
    /**
     * page_count from the latest parsed response. It is 0 until the first reply, so no further
     * page is requested before then.
     */
    int pageCount = 0;
    /**
     * Last page whose reply was parsed. It starts at 1, the page that onCreate requests.
     */
    int page=1;

    /**
     * Adds the loading footer for pages after the first, and only once, since it checks the
     * current footer count.
     */
    private void showFooterIfNeeded(int page) {
        // Not selectable, so tapping it opens no receipt.
        if (page > 1 && listView.getFooterViewsCount() == 0) {
            listView.addFooterView(footerView, null, false);
        }
    }

    /**
     * Does nothing when offline, so no footer appears and the page field is unchanged. The page
     * parameter is separate from that field, which advances only after a parsed reply.
     */
    private void fetchPurchases(final int page) {
        if (!NetworkUtil.checkNetworkConnected(PurchasedListActivity.this))
            return;

        showFooterIfNeeded(page);
        final String requestPage = Integer.toString(page);

        String url = AppConfig.apiBaseUrl;

        StringRequest strReq = new StringRequest(com.android.volley.Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Logger.logError("Response", response);

                        progressLayout.setVisibility(View.GONE);
                        try {
                            JSONObject result = new JSONObject(response);
                            // page_count and the array keyed by the method name must both be
                            // present. If either is missing or the JSON is malformed, the catch
                            // shows the not-found text and page stays put, so the next idle scroll
                            // at the end retries the same page.
                            pageCount = result.getInt("page_count");
                            Logger.logDebug(TAG, "TotalPage:" + pageCount);
                            JSONArray purchaseHistories = result.getJSONArray(ApiActions.getPurchasedHistoryUser);

                            if (purchaseHistories.length() > 0) {
                                for (int i = 0; i < purchaseHistories.length(); i++) {

                                    JSONObject purchaseObject = purchaseHistories.getJSONObject(i);
                                    Order purchase = Order.fromJson(purchaseObject);
                                    // Orders are appended, so each page adds to the rows already
                                    // shown, and the same list instance is passed to the adapter
                                    // every time.
                                    purchases.add(purchase);
                                }

                                adapter.setPurchases(purchases);
                            }
                            // Advancing page only after parsing succeeds is what lets paging move
                            // on. E.g. page 1 with page_count 3 leads to requests for 2 and then
                            // 3; after that 3 > 3 fails and loading stops.
                            PurchasedListActivity.this.page = page;
                        } catch (Exception e) {
                            e.printStackTrace();
                            notFoundView.setVisibility(View.VISIBLE);

                        }
                        // Removing the footer lets loadNextPageIfScrolledToEnd request again,
                        // since it refuses while the footer is attached.
                        hideFooterIfNeeded(page);
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Logger.logError("Error.Response", error.getMessage());
                Utils.showAlertDialog(PurchasedListActivity.this, getString(R.string.connection_error));
                // The footer is removed on failure too; left attached, it would block every later
                // page request.
                hideFooterIfNeeded(page);
            }
        }
        ) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("method", ApiActions.getPurchasedHistoryUser);
                params.put("page_limit", AppConfig.pageLimit);
                params.put("page", requestPage);
                // user must be non-null here; it is read from preferences in onCreate.
                params.put("user_id", user.getUserId());

                return params;
            }

        };

        String cancel_req_tag = "notifications";
        AppController.getInstance().addToRequestQueue(strReq, cancel_req_tag);


    }

    /**
     * Requests for pages above 1 come only from scrolling after onCreate, and by then createFooter
     * has set footerView.
     */
    private void hideFooterIfNeeded(int page) {
        if (page > 1 && this.footerView != null && listView.getFooterViewsCount() > 0) {
            listView.removeFooterView(this.footerView);
        }
    }

    private void createFooter() {
        // Inflated without a parent, so it has no layout params until the ListView adds it.
        footerView = (ViewGroup) LayoutInflater.from(getApplicationContext()).inflate(R.layout.shops_list_footer, null, false);
    }

    private void placeholder() {

    }



    /**
     * Called when scrolling stops. The end test is that the first visible position plus the
     * visible row count equals the total row count, e.g. rows 15 to 19 visible out of 20.
     */
    private void loadNextPageIfScrolledToEnd() {
        // page is the last page loaded and moves on when the next one arrives; no page is asked
        // for while the footer shows one loading.
        if (firstVisibleItem + visibleItemCount == totalItemCount && listView.getFooterViewsCount() == 0) {
            if (pageCount > page)
                fetchPurchases(page + 1);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_purchased_list);

        progressLayout = (RelativeLayout) this.findViewById(R.id.rl_progress);
        notFoundView = (TextView) this.findViewById(R.id.not_found);
        TextView emptyText = (TextView) this.findViewById(R.id.textView);

        notFoundView.setVisibility(View.GONE);

        backLayout = (LinearLayout) findViewById(R.id.ll_back);
        listView = (ListView) findViewById(R.id.listView);

        purchases = new ArrayList<Order>();

        Object userObject = PrefsHelper.getObject(this.getApplicationContext(), AppConfig.defaultUserName, Profile.class);
        if (userObject != null) {
            user = (Profile) userObject;
        }

        adapter = new PurchasedAdapter(PurchasedListActivity.this);
        listView.setAdapter(adapter);
        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
                // The arguments are ignored and the same values are read from the list itself;
                // these counts include any footer row.
                PurchasedListActivity.this.visibleItemCount = listView.getChildCount();
                PurchasedListActivity.this.totalItemCount = listView.getCount();
                PurchasedListActivity.this.firstVisibleItem = listView.getFirstVisiblePosition();
            }

            public void onScrollStateChanged(AbsListView view, int scrollState) {
                switch (scrollState) {
                    // Only the idle state triggers loading, so a fling is checked once, when it
                    // comes to rest, rather than on every scroll frame.
                    case SCROLL_STATE_IDLE:
                        loadNextPageIfScrolledToEnd();
                        break;

                }
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Logger.logDebug(TAG, "index:" + position);

                Intent receiptIntent = new Intent(PurchasedListActivity.this, ReceiptActivity.class);
                // Each row reopens its stored order as a receipt. getTotal goes under the amount
                // key, which ReceiptActivity shows as the amount paid.
                receiptIntent.putExtra(PurchaseActivity.SHOP_NAME_EXTRA, purchases.get(position).getName());
                receiptIntent.putExtra(PurchaseActivity.SHOP_ADDRESS_EXTRA, purchases.get(position).getAddress());
                receiptIntent.putExtra(ReceiptActivity.TOKEN_EXTRA, purchases.get(position).getToken());
                receiptIntent.putExtra(PurchaseActivity.SHOP_AMOUNT_EXTRA, purchases.get(position).getTotal());
                receiptIntent.putExtra(PurchaseActivity.SHOP_COLLECTION_TIME_EXTRA, purchases.get(position).getCollectionTime());
                startActivity(receiptIntent);
            }
        });

        placeholder();
        // The first page is requested before the footer exists, which works because
        // showFooterIfNeeded adds nothing for page 1. The reply is handled later, after onCreate
        // has returned.
        fetchPurchases(page);
        progressLayout.setVisibility(View.GONE);
        createFooter();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }
}
