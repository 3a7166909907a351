/*
 * Tests the location picker that Main's current-location row opens and the map of nearby shops
 * that the header's map link opens. Both reuse MainJobsTest's Geo shadow and openMain. map() waits
 * for a SupportMapFragment's GoogleMap so the tests can read its camera, markers and circles. The
 * first test follows one location change end to end: Main's launch intent, a search that moves the
 * camera, the confirmed result, and Main reloading nearby shops from it.
 */
package co.tortevo.gooutz;

import static co.tortevo.gooutz.MainJobsTest.SULE;
import static co.tortevo.gooutz.MainJobsTest.nearby;
import static co.tortevo.gooutz.MainJobsTest.openMain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

import co.tortevo.gooutz.mapActivity.CustomMarkerClusteringMapActivity;
import co.tortevo.gooutz.mapActivity.MapAddressSelectActivity;
import co.tortevo.gooutz.model.Shop;
import co.tortevo.gooutz.util.AppConfig;

/** Picking another location on the map, and the map of nearby shops. */
@Config(shadows = MainJobsTest.Geo.class)
public class MapJobsTest extends AppTest {

    /**
     * Asks the fragment with this id for its map and waits for the callback. The one-element array
     * lets the lambda hand the map out.
     */
    private static GoogleMap map(FragmentActivity screen, int id) {
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) screen.getSupportFragmentManager().findFragmentById(id)).getMapAsync(m -> map[0] = m);
        assertTrue(waitFor(() -> map[0] != null));
        return map[0];
    }

    @Test
    public void changeLocationSearchesMovesMapAndMainReloadsNearby() {
        MainJobsTest.Geo.answer("Sule Pagoda Rd");
        MainActivity main = openMain(SULE);
        TextView where = main.findViewById(R.id.current_location);
        assertTrue(waitFor(() -> nearby(main).getAdapter().getCount() == 8));
        main.findViewById(R.id.ll_current_location).performClick();
        Intent pick = next(main);
        // Main passes the picker its current address and latitude.
        assertEquals("Sule Pagoda Rd Myanmar", pick.getStringExtra(MapAddressSelectActivity.EXTRA_ADDRESS));
        assertEquals(SULE[0], pick.getDoubleExtra(MapAddressSelectActivity.EXTRA_LAT, 0), 0);

        MapAddressSelectActivity picker = start(MapAddressSelectActivity.class, pick);
        GoogleMap map = map(picker, R.id.map_address);
        // The camera starts on the point Main passed.
        assertTrue(waitFor(() -> map.getCameraPosition().target.latitude == SULE[0]));
        EditText search = picker.findViewById(R.id.address_search);
        search.setText("inya lake");
        // The search runs on the keyboard's search action.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // The search moves the camera to 16.84, 96.15 and replaces the typed text with the full
        // address found.
        assertTrue(waitFor(() -> map.getCameraPosition().target.latitude == 16.84));
        assertEquals(96.15, map.getCameraPosition().target.longitude, 0);
        assertEquals("Inya Lake, Kamayut, Yangon", search.getText().toString());

        // Geo answers the reverse lookup made at confirm time, so this line is what the result
        // carries.
        MainJobsTest.Geo.answer("Inya Lake Rd");
        picker.findViewById(R.id.address_confirm).performClick();
        assertTrue(waitFor(picker::isFinishing));
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        Intent chosen = shadowOf(picker).getResultIntent();
        // The location extra holds LatLng's toString form.
        assertEquals("lat/lng: (16.84,96.15)", chosen.getStringExtra("location"));
        assertEquals("Inya Lake Rd Myanmar", chosen.getStringExtra("address"));

        // Handing the picker's result back to Main must reload nearby shops for the chosen point.
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, chosen);
        assertTrue(waitFor(() -> texts(nearby(main)).contains("Yankin Steak House")));
        assertEquals(2, nearby(main).getAdapter().getCount());
        assertEquals("Inya Lake Rd Myanmar", where.getText().toString());
    }

    /** Waits until the loading dialog that shows now has closed; then the latest toast (null: none). */
    private static void closesAndSays(String notice) {
        loaded();
        assertEquals(notice, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void changeLocationSaysWhenNothingIsFound() {
        // No address for any point.
        MainJobsTest.Geo.found = new ArrayList<>();
        MapAddressSelectActivity picker = start(MapAddressSelectActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MapAddressSelectActivity.class));
        EditText search = picker.findViewById(R.id.address_search);
        search.setText("atlantis");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        closesAndSays("Nothing found");
        // The point on the map has no address, e.g. over the sea: the screen stays open.
        ShadowToast.reset();
        // ShadowToast.reset just before, so only a toast from this confirm can match.
        picker.findViewById(R.id.address_confirm).performClick();
        closesAndSays("Nothing found");
        // The picker must stay open when the point has no address.
        assertTrue(!picker.isFinishing());
        // The search cannot reach the server.
        AppConfig.GEOCODE_URL = server.baseUrl() + "/down?address=[ADDRESS]";
        ShadowToast.reset();
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        closesAndSays(null);
    }

    @Test
    public void mapOfNearbyShopsClustersCircleAndInfoWindowOpensDetails() {
        MainActivity main = openMain(SULE);
        assertTrue(waitFor(() -> nearby(main).getAdapter().getCount() == 8));
        MainJobsTest.header(main).findViewById(R.id.ll_map_location).performClick();
        Intent open = next(main);
        // The map link passes the current radius as the string "3", and the circle below is 3000
        // m.
        assertEquals("3", open.getStringExtra(CustomMarkerClusteringMapActivity.CURRENT_RADIUS_EXTRA));

        CustomMarkerClusteringMapActivity screen = start(CustomMarkerClusteringMapActivity.class, open);
        GoogleMap map = map(screen, R.id.map);
        // Eight shops become three markers; only the lone shop's marker has a title.
        assertTrue(waitFor(() -> map.getMarkers().size() == 3));
        Circle circle = map.getCircles().get(0);
        assertEquals(3000, circle.getRadius(), 0);
        assertEquals(SULE[0], circle.getCenter().latitude, 0);
        assertEquals(SULE[1], circle.getCenter().longitude, 0);
        Marker single = null;
        int titled = 0;
        for (Marker m : map.getMarkers()) {
            if (m.getTitle() != null) {
                single = m;
                titled++;
            }
        }
        assertEquals(1, titled); // two clusters of 4 and 3 shops, one lone shop
        assertEquals("Riverside Grill", single.getTitle());
        // Tapping the lone shop's info window must open its details.
        map.clickInfoWindow(single);
        Intent detail = next(screen);
        assertEquals(ShopsDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("Riverside Grill", ((Shop) detail.getSerializableExtra(ShopsDetailActivity.shopExtraKey)).getName());
    }
}
