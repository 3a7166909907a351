/*
 * Drives the search screens the way a user reaches them from Main. openSearch and typeQuery each
 * start the next screen from the intent the previous one fired, and tap returns the intent a grid
 * tile would start without opening it. The tests cover text and category results, the Recent tile
 * a successful query adds, and the empty state. They also cover paging, which stops after page 2
 * of 2 and asks again for a page that failed. Some tests point AppConfig.apiBaseUrl at failing or
 * silent addresses and set it back to the server before going on.
 */
package co.tortevo.gooutz;

import static co.tortevo.gooutz.MainJobsTest.openMain;
import static co.tortevo.gooutz.MainJobsTest.rows;
import static co.tortevo.gooutz.MainJobsTest.scrollToEnd;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import co.tortevo.gooutz.model.Shop;
import co.tortevo.gooutz.util.AppConfig;

/** Search by text and by category tile, and where result pages stop or fail. */
public class SearchJobsTest extends AppTest {

    /** The search screen as Main's search bar opens it. */
    private static SearchActivity openSearch(MainActivity main) {
        // Under Robolectric the click launches nothing itself, so start builds the search screen
        // from the intent next returns, and it is the search bar's own wiring that is checked.
        main.findViewById(R.id.ll_search).performClick();
        return start(SearchActivity.class, next(main));
    }

    /**
     * Clicks a tile as the grid's item click and returns the intent it fires; getChildAt indexes
     * visible children, so the tile must be on screen with the grid scrolled to the top.
     */
    private static Intent tap(SearchActivity search, int position) {
        GridView grid = search.findViewById(R.id.grid);
        grid.performItemClick(grid.getChildAt(position), position, 0);
        return next(search);
    }

    /** Names of the shops the list holds, shown or scrolled off. */
    private static List<String> names(ListView list) {
        List<String> out = new ArrayList<>();
        // Reads from the adapter rather than from child views, so rows scrolled off screen are
        // still counted.
        for (int i = 0; i < rows(list); i++) {
            out.add(((Shop) list.getItemAtPosition(i)).getName());
        }
        return out;
    }

    private static SearchResultsActivity typeQuery(SearchActivity search, String query) {
        EditText field = search.findViewById(R.id.edt_search);
        field.setText(query);
        // The query goes in through the keyboard's search action, as pressing Search would send
        // it, not through a button.
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        return start(SearchResultsActivity.class, next(search));
    }

    @Test
    public void searchByTextListsShopsAndBecomesTheRecentTile() {
        MainActivity main = openMain();
        SearchResultsActivity results = typeQuery(openSearch(main), "CAFE");
        ListView list = results.findViewById(R.id.listView);
        // Results arrive asynchronously, so the test waits; three rows is the whole answer for
        // CAFE.
        assertTrue(waitFor(() -> rows(list) == 3));
        assertEquals(List.of("Teak House Cafe", "Colonial Bakery Cafe", "Shwe Sky Rooftop"), names(list));
        // The first row's texts come in order: name, category line, address; the category line
        // keeps its bullets and trailing space exactly as shown.
        assertEquals(List.of("Teak House Cafe", "• Café • High-Tea ", "45 Pansodan St, Kyauktada, Yangon"), texts(list).subList(0, 3));

        SearchActivity again = openSearch(main);
        GridView tiles = again.findViewById(R.id.grid);
        // Five tiles: the Recent tile this search added, plus four categories; the no-result test
        // below sees only 4.
        assertEquals(5, tiles.getAdapter().getCount());
        assertEquals("Recent", texts(tiles.getChildAt(0)).get(0));
        // The Recent tile at position 0 opens results again with the stored query text as its
        // extra.
        assertEquals("CAFE", tap(again, 0).getStringExtra(SearchResultsActivity.EXTRA_SEARCH_QUERY));
    }

    @Test
    public void searchWithoutResultsSaysNothingFoundAndIsNotRecent() {
        MainActivity main = openMain();
        SearchResultsActivity results = typeQuery(openSearch(main), "pizza");
        TextView notFound = results.findViewById(R.id.not_found);
        assertTrue(waitFor(() -> notFound.getVisibility() == View.VISIBLE));
        assertEquals("Nothing found", notFound.getText().toString());
        assertEquals(0, rows(results.findViewById(R.id.listView)));
        // Still four tiles, so a query that found nothing is not kept as Recent.
        assertEquals(4, ((GridView) openSearch(main).findViewById(R.id.grid)).getAdapter().getCount());
    }

    @Test
    public void categoryWithoutShopsSaysNothingFound() {
        // Opens results straight from a category id extra and skips the search screen; category
        // "5" has no shops.
        SearchResultsActivity results = start(SearchResultsActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                SearchResultsActivity.class).putExtra(SearchResultsActivity.EXTRA_SEARCH_CATEGORY, "5"));
        // The progress panel going away marks the load as done, so the not-found check below does
        // not race the request.
        assertTrue(waitFor(() -> results.findViewById(R.id.rl_progress).getVisibility() == View.GONE));
        assertEquals(View.VISIBLE, results.findViewById(R.id.not_found).getVisibility());
    }

    @Test
    public void failedResultPagesSaySoAndAreAskedForAgain() {
        MainActivity main = openMain();
        // With requests failing, the first query must show the connection notice and also take
        // down its progress panel.
        failRequests();
        SearchResultsActivity failed = typeQuery(openSearch(main), "yangon");
        awaitDialog("Could not connect. Please try again.");
        assertEquals(View.GONE, failed.findViewById(R.id.rl_progress).getVisibility());
        // Pointing back at the server lets a fresh query load its first page of ten.
        AppConfig.apiBaseUrl = server.baseUrl() + "/api";
        ListView list = typeQuery(openSearch(main), "yangon").findViewById(R.id.listView);
        assertTrue(waitFor(() -> rows(list) == 10));
        // Failing again before scrolling makes page 2 the request that fails; scrollToEnd
        // returning 1 means one page load began.
        failRequests();
        assertEquals(1, scrollToEnd(list));
        // On failure the loading footer goes away and no rows are added.
        assertTrue(waitFor(() -> list.getFooterViewsCount() == 0));
        AppConfig.apiBaseUrl = server.baseUrl() + "/api";
        assertEquals(1, scrollToEnd(list)); // page 2 again
        // Twelve rows: the ten from page 1 plus two from page 2, with no page added twice.
        assertTrue(waitFor(() -> rows(list) == 12));
    }

    @Test
    @Config(qualifiers = "land")
    public void categoryTilesScrolledIntoViewShowTheirOwnTile() {
        MainActivity main = openMain();
        typeQuery(openSearch(main), "CAFE");
        GridView tiles = openSearch(main).findViewById(R.id.grid); // Recent and four categories
        // Selecting position 4 scrolls the last category tile into view; settle lets layout run
        // before the last visible child is read.
        tiles.setSelection(4);
        settle(300);
        assertEquals("Cafés", texts(tiles.getChildAt(tiles.getChildCount() - 1)).get(0));
    }

    @Test
    public void searchByCategoryTileListsThatCategoryUnderItsName() {
        SearchActivity search = openSearch(openMain());
        // Position 1 is Asian, the second tile, since no search has run here to put a Recent tile
        // first.
        assertEquals("Asian", texts(((GridView) search.findViewById(R.id.grid)).getChildAt(1)).get(0));
        Intent open = tap(search, 1);
        // The tile passes its category id as a string, here "3" for Asian.
        assertEquals("3", open.getStringExtra(SearchResultsActivity.EXTRA_SEARCH_CATEGORY));
        SearchResultsActivity results = start(SearchResultsActivity.class, open);
        // The results header shows the category's name, not its id.
        assertEquals("Asian", ((TextView) results.findViewById(R.id.textView)).getText().toString());
        ListView list = results.findViewById(R.id.listView);
        assertTrue(waitFor(() -> rows(list) == 3));
        assertEquals(List.of("Mohinga Corner", "Shan Noodle House", "Bamboo Dim Sum"), names(list));
    }

    @Test
    public void resultPagesStopAtPageCount() {
        MainActivity main = openMain();
        ListView shops = main.findViewById(R.id.listView);
        SearchResultsActivity results = typeQuery(openSearch(main), "yangon");
        ListView found = results.findViewById(R.id.listView);
        // The same paging check runs on Main's shop list and on the search results, each holding
        // 12 shops over two pages.
        for (ListView list : new ListView[] {shops, found}) {
            assertTrue(waitFor(() -> rows(list) == 10));
            assertEquals(1, scrollToEnd(list)); // page 2 of 2 loading
            assertTrue(waitFor(() -> rows(list) == 12 && list.getFooterViewsCount() == 0));
            // Once page 2 has come back, scrollToEnd returns 0 because no page 3 is requested.
            assertEquals(0, scrollToEnd(list)); // no page 3
            // The count is checked again after a pause, so a late extra load would show up as more
            // rows.
            settle(500);
            assertEquals(12, rows(list));
        }
    }

    @Test
    public void tappingTheLoadingFooterOpensNothing() throws Exception {
        MainActivity main = openMain();
        ListView shops = main.findViewById(R.id.listView);
        SearchResultsActivity results = typeQuery(openSearch(main), "yangon");
        ListView found = results.findViewById(R.id.listView);
        // A listening socket that never answers keeps page 2 pending, so the loading footer stays
        // in the list to be tapped; try-with-resources closes the socket after both lists.
        try (ServerSocket silent = new ServerSocket(0)) {
            for (ListView list : new ListView[] {shops, found}) {
                assertTrue(waitFor(() -> rows(list) == 10));
                AppConfig.apiBaseUrl = "http://localhost:" + silent.getLocalPort() + "/api"; // no answer: page 2 keeps loading
                assertEquals(1, scrollToEnd(list));
                // Scrolling to the last position brings the footer into view as the last child.
                list.setSelection(list.getCount() - 1);
                settle(300);
                View footer = list.getChildAt(list.getChildCount() - 1);
                float x = footer.getLeft() + footer.getWidth() / 2f, y = footer.getTop() + footer.getHeight() / 2f;
                // A real down and up touch at the footer's centre goes through the list's own
                // click handling, which performItemClick would bypass.
                list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
                list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
                settle(300);
                // The tap must start nothing; list.getContext() is Main for the first list and the
                // results screen for the second.
                assertNull(next((Activity) list.getContext()));
                // Points back at the server before the next list is paged.
                AppConfig.apiBaseUrl = server.baseUrl() + "/api";
            }
        }
    }
}
