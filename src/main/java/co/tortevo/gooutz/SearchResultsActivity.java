/*
 * Shows a paged list of shops for either a free-text query or a category id, whichever extra the
 * launching intent carries. Both loaders post to the API base URL with a page number and page
 * limit. They append the returned shops to one shared list, push it to the adapter and record the
 * server's page count. When scrolling stops at the end of the list, the next page is requested.
 * While a later page loads, a list footer marks it and holds off a second request. A tap opens
 * shop details, and a long press shows a quick view that closes when the finger lifts.
 */
package co.tortevo.gooutz;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import co.tortevo.gooutz.adapter.ShopsAdapter;
import co.tortevo.gooutz.api.ApiActions;
import co.tortevo.gooutz.model.Shop;
import co.tortevo.gooutz.util.AppConfig;
import co.tortevo.gooutz.util.Logger;
import co.tortevo.gooutz.util.NetworkUtil;
import co.tortevo.gooutz.util.PrefsHelper;
import co.tortevo.gooutz.util.Utils;

import com.android.volley.toolbox.StringRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchResultsActivity extends AppCompatActivity {
    private RelativeLayout progressLayout;
    private LinearLayout backLayout;
    private ListView listView;
    private ViewGroup footerView;
    private TextView notFoundView;
    private Dialog popupDialog;
    ShopsAdapter adapter;
    /**
     * Snapshot of the scroll position, taken in onScroll and read when scrolling stops.
     */
    int firstVisibleItem, visibleItemCount,totalItemCount;
    /**
     * Page count from the latest response. While it is 0, no next page is requested, because
     * pageStart starts at 1.
     */
    int totalPages=0;
    /**
     * The page number last loaded. It starts at 1 and grows as each next page arrives.
     */
    int pageStart=1;
    private String tag = SearchResultsActivity.class.getSimpleName();
    /**
     * Every shop loaded so far, in page order. List positions index into it for the detail screen
     * and the quick view.
     */
    List<Shop> shops;
    public static String EXTRA_SEARCH_QUERY ="INTENT_PARA_SEARCH_QUERY";
    public static String EXTRA_SEARCH_CATEGORY ="INTENT_PARA_SEARCH_CATEGORY";
    public static String EXTRA_SEARCH_NAME ="INTENT_PARA_SEARCH_NAME";
    /**
     * Preferences key that the search screen also reads to build its Recent tile.
     */
    public static String RECENT_SEARCH_KEY ="RECENT_SEARCH";

    private TextView titleView;

    /**
     * Holds either the query text or the category id, depending on which extra launched the
     * screen. Both loaders send it.
     */
    String searchQuery;

    /**
     * Without a connection it returns at once, adding no footer and leaving the progress layout as
     * it is.
     */
    private void loadCategoryPage(final int page){
        if(!NetworkUtil.checkNetworkConnected(this)) return;
        addFooter(page);
        final String pageString = Integer.toString(page);

        String url = AppConfig.apiBaseUrl;
        StringRequest postRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // response
                        Logger.logError("Response", response);
                        progressLayout.setVisibility(View.GONE);
                        try {

                            JSONObject jsonResult = new JSONObject(response);
                            // getInt throws if page_count is missing. The catch below then shows
                            // the not-found text, and the page number does not advance.
                            totalPages = jsonResult.getInt("page_count");
                            Logger.logDebug(tag,"TotalPage:"+totalPages);
                            // The results array is keyed by the same name as the method parameter
                            // that was sent.
                            JSONArray jsonArray = jsonResult.getJSONArray(ApiActions.searchByCategoryList);
                            // An empty page leaves the adapter unchanged; with no shops at all the
                            // not-found text shows.
                            if(jsonArray.length()>0) {
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject shopObject = jsonArray.getJSONObject(i);
                                    Shop shop = Shop.fromJson(shopObject);
                                    shops.add(shop);
                                }
                                adapter.setShops(shops);
                            }else if(shops.isEmpty()){
                                notFoundView.setVisibility(View.VISIBLE);
                            }
                            pageStart=page;

                        } catch (Exception e) {
                            e.printStackTrace();
                            // Any parse error shows the not-found text, even when earlier pages
                            // are already listed.
                            notFoundView.setVisibility(View.VISIBLE);
                        }
                        // Runs after both success and a parse failure, which lets the scroll check
                        // ask for another page.
                        removeFooter(page);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // error
                        Logger.logError("Error.Response", error.getMessage());
                        progressLayout.setVisibility(View.GONE);
                        // A network or server error raises an alert but keeps the shops already
                        // shown.
                        Utils.showAlertDialog(SearchResultsActivity.this, getString(R.string.connection_error));
                        removeFooter(page);
                    }
                }
        )
        {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("method", ApiActions.searchByCategoryList);
                params.put("page_limit",AppConfig.pageLimit);
                params.put("page",pageString);
                // The category id is sent from searchQuery, which readIntentAndLoad fills from the
                // category extra.
                params.put("category_id", searchQuery);

                return params;
            }
        };
// Adding request to request queue
        AppController.getInstance().addToRequestQueue(postRequest, "getCategoryList");
    }

    /**
     * Follows the same flow as loadCategoryPage, but sends the text as query and reads the array
     * keyed by the search action. It also saves the query for the search screen's Recent tile.
     */
    private void loadShopsPage(final int page){
        if(!NetworkUtil.checkNetworkConnected(this)) return;
        addFooter(page);
        final String pageString = Integer.toString(page);
        String url = AppConfig.apiBaseUrl;
        StringRequest postRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // response
                        Logger.logError("Response", response);
                        progressLayout.setVisibility(View.GONE);
                        try {

                            JSONObject jsonResult = new JSONObject(response);
                            totalPages = jsonResult.getInt("page_count");
                            Logger.logDebug(tag,"TotalPage:"+totalPages);
                            JSONArray jsonArray = jsonResult.getJSONArray(ApiActions.search);
                            if(jsonArray.length()>0) {
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject shopObject = jsonArray.getJSONObject(i);
                                        Shop shop = Shop.fromJson(shopObject);
                                    shops.add(shop);
                                }
                                adapter.setShops(shops);
                                // The query is saved only when this page brought shops, so a query
                                // whose first page comes back empty is not stored as the Recent
                                // search.
                                PrefsHelper.putString(getApplicationContext(),RECENT_SEARCH_KEY,searchQuery);
                            }else if(shops.isEmpty()){
                                notFoundView.setVisibility(View.VISIBLE);
                            }
                            pageStart=page;

                        } catch (Exception e) {
                            e.printStackTrace();
                            notFoundView.setVisibility(View.VISIBLE);
                        }
                        removeFooter(page);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // error
                        Logger.logError("Error.Response", error.getMessage());
                        progressLayout.setVisibility(View.GONE);
                        Utils.showAlertDialog(SearchResultsActivity.this, getString(R.string.connection_error));
                        removeFooter(page);
                    }
                }
        )
        {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("method", ApiActions.search);
                params.put("page_limit",AppConfig.pageLimit);
                params.put("page",pageString);
                params.put("query", searchQuery);

                return params;
            }
        };
// Adding request to request queue
        AppController.getInstance().addToRequestQueue(postRequest, "getShopsList");
    }

    private  void openShopDetail(int position){
        Intent intent = new Intent(getApplicationContext(),ShopsDetailActivity.class);
        // The whole Shop object goes into the intent, so Shop must be a type that Intent.putExtra
        // accepts.
        intent.putExtra(ShopsDetailActivity.shopExtraKey,shops.get(position));
        startActivity(intent);
    }

    private  void addFooter(int page){
        // Page 1 uses the full-screen progress layout instead, so the footer is for later pages
        // only and is added at most once. It is not selectable, so tapping it opens no shop.
        if(page>1) {
            if(listView.getFooterViewsCount()==0)
                listView.addFooterView(footerView, null, false);
        }
    }

    /**
     * The null check covers a call made before inflateFooter. The count check means a call with no
     * footer attached does nothing.
     */
    private  void removeFooter(int page){
        if(page>1&& footerView!=null) {
            if(listView.getFooterViewsCount()>0)
                listView.removeFooterView(footerView);
        }
    }

    /**
     * Inflated with no parent, so the same view can be added to the list and removed from it many
     * times.
     */
    private void inflateFooter(){
        LayoutInflater inflater = LayoutInflater.from(getApplicationContext());
        footerView = (ViewGroup)inflater.inflate(R.layout.shops_list_footer, null,false);
    }

    /**
     * A query extra wins when both extras are present. Only the category branch sets the title,
     * taken from the name extra. Loading starts from pageStart, which is still 1 here.
     */
    private void readIntentAndLoad(){
        Intent intent = getIntent();
        if(intent.hasExtra(EXTRA_SEARCH_QUERY)){
            searchQuery=getIntent().getStringExtra(EXTRA_SEARCH_QUERY);
            loadShopsPage(pageStart);
        }else if(intent.hasExtra(EXTRA_SEARCH_CATEGORY)){
            titleView.setText(getIntent().getStringExtra(EXTRA_SEARCH_NAME));
            searchQuery = getIntent().getStringExtra(EXTRA_SEARCH_CATEGORY);
            loadCategoryPage(pageStart);
        }
    }

    private void loadNextPageIfNeeded(){
        // True when the last row is on screen and no page is loading (the footer shows while one
        // is). For example, first row 10 plus 5 visible rows equals 15 total rows.
        if (firstVisibleItem + visibleItemCount == totalItemCount && listView.getFooterViewsCount()==0) {
            // With totalPages 3, scrolling to the end loads pages 2 and 3, then nothing. pageStart
            // moves on only when a page arrives, so a failed page is asked for again.
            if( totalPages>pageStart){
                // The branch is chosen from the intent again, so it matches the loader that
                // readIntentAndLoad picked.
                if(getIntent().hasExtra(EXTRA_SEARCH_QUERY)) {
                    loadShopsPage(pageStart+1);
                }else {
                    loadCategoryPage(pageStart+1);
                }

            }

        }
    }


    /**
     * Does nothing until a long press has stored a dialog.
     */
    public void dismissPopup(){
        if(popupDialog!=null){
            popupDialog.dismiss();
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_results);
        progressLayout =(RelativeLayout)findViewById(R.id.rl_progress);
        notFoundView = (TextView) findViewById(R.id.not_found);
        titleView = (TextView) findViewById(R.id.textView) ;
        notFoundView.setVisibility(View.GONE);
        backLayout = (LinearLayout) findViewById(R.id.ll_back);
        listView = (ListView) findViewById(R.id.listView);

        // The adapter starts empty, and the loaders fill it through setShops with this list.
        shops = new ArrayList<>();
        adapter =new ShopsAdapter(this);
        listView.setAdapter(adapter);

        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // The end check runs only when scrolling comes to rest, not on every scroll frame.
                if(scrollState==SCROLL_STATE_IDLE)
                    loadNextPageIfNeeded();



            }

            @Override
            public void onScroll(AbsListView view, int first, int vItem, int total) {
               // Reads the list directly rather than the callback arguments. While the footer is
               // attached, getCount includes it.
               visibleItemCount = listView.getChildCount();
               totalItemCount=listView.getCount();
                firstVisibleItem=listView.getFirstVisiblePosition();
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i , long l) {
                Logger.logDebug(tag,"index:"+i);
                openShopDetail(i);
            }
        });

        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
               // Returning false leaves the long press unconsumed. The dialog is stored so the
               // touch listener can close it.
               popupDialog= Utils.showQuickView(SearchResultsActivity.this,shops.get(i));
                return false;
            }
        });


        listView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Closing on finger lift makes the quick view a press-and-hold preview. Returning
                // false lets the list go on handling the touch for scrolling and clicks.
                if(motionEvent.getAction()== MotionEvent.ACTION_UP){
                    dismissPopup();
                }
                return false;
            }
        });

        // Loading starts before inflateFooter. That works because page 1 adds no footer, and later
        // pages load only from scrolling, after footerView has been set.
        readIntentAndLoad();
        inflateFooter();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }

}
