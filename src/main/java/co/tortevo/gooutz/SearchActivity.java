/*
 * Offers a free-text search box and a grid of category tiles, and hands either choice to the
 * results screen through intent extras. The tile list and all listeners are rebuilt on every
 * resume, so a Recent tile appears once the results screen has saved a query to preferences.
 * Tapping a category tile also posts a tracking request that names the tile's tag, and navigation
 * does not wait for it. onCreate binds the views and sets up the animated background once.
 * setupListeners needs those bound views and runs afterwards, from onResume.
 */
package co.tortevo.gooutz;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import co.tortevo.gooutz.adapter.GridAdapter;
import co.tortevo.gooutz.api.ApiActions;
import co.tortevo.gooutz.model.GridItem;
import co.tortevo.gooutz.model.ImageResources;
import co.tortevo.gooutz.model.Profile;
import co.tortevo.gooutz.util.AppConfig;
import co.tortevo.gooutz.util.Logger;
import co.tortevo.gooutz.util.PrefsHelper;

import com.android.volley.toolbox.StringRequest;
import com.goka.kenburnsview.KenBurnsView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SearchActivity extends AppCompatActivity {
    private EditText searchEdit;
    private LinearLayout backLayout;
    private GridView categoryGrid;
    private Button clearButton;
    private String tag = SearchActivity.class.getSimpleName();
    /**
     * Rebuilt from scratch in each setupListeners call. The grid click handler indexes into this
     * list, so its order must match the list given to the adapter.
     */
    private List<GridItem> categories = new ArrayList<>();
    /**
     * Kept so the next resume can remove the watcher added before it. On the first pass it is
     * null, which removeTextChangedListener simply does not find.
     */
    private TextWatcher clearButtonWatcher;



    /**
     * Posts the tracking action with only a name. The success callback is empty and a failure is
     * only logged, so tracking has no effect on navigation.
     */
    private void trackCategory(final String name){
        String url = AppConfig.apiBaseUrl;

        StringRequest postRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // error
                        Logger.logDebug("Error.Response", error.getMessage());
                    }
                }
        )
        {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("method", ApiActions.addTrackingCategory);
                params.put("name", name);
                return params;
            }
        };
// Adding request to request queue
        AppController.getInstance().addToRequestQueue(postRequest, "addTrackingCategory");
    }

    /**
     * category carries the tile's category id as text. name is the tile label, which the results
     * screen shows as its title.
     */
    private void openCategoryResults(String name,String category){
        Intent intent =new Intent(SearchActivity.this,SearchResultsActivity.class);
        intent.putExtra(SearchResultsActivity.EXTRA_SEARCH_CATEGORY,category);
        intent.putExtra(SearchResultsActivity.EXTRA_SEARCH_NAME,name);
        startActivity(intent);
    }

    /**
     * Only the query extra is set. The results screen checks this extra before the category one
     * and sets no title for it.
     */
    private void openQueryResults(String query){
        Intent intent =new Intent(SearchActivity.this,SearchResultsActivity.class);
        intent.putExtra(SearchResultsActivity.EXTRA_SEARCH_QUERY,query);
        startActivity(intent);
    }
    private void bindViews(){
        searchEdit= (EditText) findViewById(R.id.edt_search);
        clearButton = (Button) findViewById(R.id.clearText);
        backLayout = (LinearLayout) findViewById(R.id.ll_back);
        categoryGrid = (GridView) findViewById(R.id.grid);
        // Asks the window to start with the soft keyboard hidden, so it does not cover the grid
        // when the screen opens.
        this.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    }

    /**
     * Shows the search background images in a centre-cropped view at 20% opacity. A pager sized to
     * the image count is added to the frame and set on that view. The pager listener's override
     * that takes only an int passes its position on to the background view, and each page is an
     * empty TextView.
     */
    private void setupBackground(){
        final KenBurnsView kenBurnsView= (KenBurnsView) findViewById(R.id.ken_burns_view);
        kenBurnsView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        kenBurnsView.setAlpha(0.2f);
        List<Integer> bgImages = Arrays.asList(ImageResources.searchBackgrounds);
        kenBurnsView.a(bgImages);
        com.goka.kenburnsview.a_2.d_2 viewPagerListener =new com.goka.kenburnsview.a_2.d_2() {
            @Override
            public void a(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void a(int position) {
                kenBurnsView.a(position);
            }

            @Override
            public void b(int state) {

            }

            @Override
            public View c(int position) {
                return new TextView(getApplicationContext());
            }
        };
        com.goka.kenburnsview.a_2 viewPager =new com.goka.kenburnsview.a_2(SearchActivity.this,bgImages.size(),viewPagerListener);
        FrameLayout frame = (FrameLayout) this.findViewById(R.id.view_pager_frame);
        frame.addView(viewPager);
        kenBurnsView.setPager(viewPager);
    }
    private void setupListeners(){
        // A new list is started so tiles from an earlier resume are not added twice.
        categories = new ArrayList<>();
        final Profile profile = (Profile) PrefsHelper.getObject(getApplicationContext(), AppConfig.defaultUserName, Profile.class);

        // On each resume the clear button's visibility follows the current text. While the user
        // types, the watcher below only ever shows it. It is hidden again only by the clear button
        // itself or by the next resume.
        if(searchEdit.getText().length()==0){
            clearButton.setVisibility(View.GONE);
        }else{
            clearButton.setVisibility(View.VISIBLE);
        }
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clearing also drops focus and hides the keyboard, so the user is back to
                // browsing the grid.
                searchEdit.setText("");
                clearButton.setVisibility(View.GONE);
                searchEdit.clearFocus();
                InputMethodManager inputMgr = (InputMethodManager)
                        getSystemService(Context.INPUT_METHOD_SERVICE);
                inputMgr.hideSoftInputFromWindow(searchEdit.getWindowToken(), 0);
            }
        });

        // The watcher of an earlier resume is taken off first, so only one runs per keystroke.
        searchEdit.removeTextChangedListener(clearButtonWatcher);
        searchEdit.addTextChangedListener(clearButtonWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                if(charSequence.length()>0)
                    clearButton.setVisibility(View.VISIBLE);
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled =false;
                // Only the keyboard's search action is handled, and other actions return false so
                // their default behaviour still runs. An empty box still counts as handled, so
                // nothing opens and the keyboard stays up.
                if (actionId == EditorInfo.IME_ACTION_SEARCH ) {
                    // hide virtual keyboard

                    if(searchEdit.getText().toString().length()>0){
                        // Results open before the keyboard is hidden. The box keeps its text, so
                        // on return the last query is still shown and the resume check makes the
                        // clear button visible.
                        openQueryResults(searchEdit.getText().toString());
                        InputMethodManager inputMgr = (InputMethodManager)
                                getSystemService(Context.INPUT_METHOD_SERVICE);
                        inputMgr.hideSoftInputFromWindow(searchEdit.getWindowToken(), 0);
                    }
               handled = true;
                }
                return handled;
            }
        });
        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // This is the key the results screen writes after a query search that returned shops. When
        // it is present, a Recent tile goes first, with the saved query as its subtitle.
        if(PrefsHelper.getString(getApplicationContext(),SearchResultsActivity.RECENT_SEARCH_KEY,null)!=null){
            GridItem recentSearch =new GridItem();
                    recentSearch.setText("Recent");
                    recentSearch.setImageRes(R.drawable.recent);
                    // Category id 0 marks the Recent tile. The grid click handler keys on it, so
                    // category tiles need non-zero ids.
                    recentSearch.setCategoryId(0);
            recentSearch.setSubtitle(PrefsHelper.getString(getApplicationContext(),SearchResultsActivity.RECENT_SEARCH_KEY,null));
                    recentSearch.setBackgroundRes(R.color.fam_5);
                    categories.add(recentSearch);
        }
        GridItem bars =new GridItem();
        bars.setText(getString(R.string.bars));
        bars.setImageRes(R.drawable.bar);
        // The configured id must be a plain integer string, or parseInt throws
        // NumberFormatException.
        bars.setCategoryId(Integer.parseInt(AppConfig.barsCategoryId));
        bars.setBackgroundRes(R.color.colorPrimary);
        // trackCategory sends this tag as the name, not the visible label.
        bars.setTag("BAR");
        categories.add(bars);

        GridItem asian =new GridItem();
        asian.setText(getString(R.string.asian));
        asian.setCategoryId(Integer.parseInt(AppConfig.asianCategoryId));
        asian.setImageRes(R.drawable.asian_rice);
        asian.setBackgroundRes(R.color.orange);
        asian.setTag("ASIA");
        categories.add(asian);

        GridItem western =new GridItem();
        western.setText(getString(R.string.western));
        western.setCategoryId(Integer.parseInt(AppConfig.westernCategoryId));
        western.setImageRes(R.drawable.burger);
        western.setBackgroundRes(R.color.blue);
        western.setTag("WEST");
        categories.add(western);

        GridItem cafes =new GridItem();
        cafes.setText(getString(R.string.cafes));
        cafes.setCategoryId(Integer.parseInt(AppConfig.cafesCategoryId));
        cafes.setImageRes(R.drawable.cafe);
        cafes.setBackgroundRes(R.color.dark_blue);
        cafes.setTag("CAFE");
        categories.add(cafes);

        // A new adapter is set on each resume, so the grid shows the list that was just built.
        GridAdapter gridAdapter =new GridAdapter(this,categories);
        categoryGrid.setAdapter(gridAdapter);
        categoryGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Recent reruns its saved query text. Any other tile opens category results by its
                // category id and tracks its tag.
                if(categories.get(i).getCategoryId()==0){
                    Logger.logDebug(tag,"Recent Search:"+categories.get(i).getSubtitle());
                    openQueryResults(categories.get(i).getSubtitle());
                }else {
                    // The id is turned back into text for the intent extra. The results screen
                    // sends it unchanged as category_id.
                    openCategoryResults(categories.get(i).getText(), Integer.toString(categories.get(i).getCategoryId()));
                    trackCategory(categories.get(i).getTag());
                }
            }
        });

    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        bindViews();
        // The background is set up here rather than on resume, so the pager is added to the frame
        // only once.
        setupBackground();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs after onCreate's first pass and again each time the user comes back from the
        // results screen.
        setupListeners();
    }
}
