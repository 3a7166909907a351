/*
 * Base class for full-screen map activities. onCreate inflates the layout from getLayoutResId
 * (R.layout.map unless a subclass overrides it). It then finds the map fragment, asks for the map
 * asynchronously and makes the back row call finish. onMapReady stores the map and calls the
 * subclass hook onMapSetup. From then on getMap returns the map; before that it returns null.
 */
package co.tortevo.gooutz.mapActivity;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.LinearLayout;

import co.tortevo.gooutz.R;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;

public abstract class BaseMapActivity extends FragmentActivity
        implements OnMapReadyCallback {

    private GoogleMap map;

    private LinearLayout backButtonLayout;

    protected abstract void onMapSetup();

    protected GoogleMap getMap() {
        return map;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutResId());
        setupViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs the same setup again on every resume, so getMapAsync is requested again each time.
        // The guard in onMapReady keeps a repeat delivery from calling onMapSetup again.
        setupViews();
    }

    private void setupViews() {
        final SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);
        backButtonLayout = (LinearLayout) findViewById(R.id.ll_back);
        backButtonLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    @Override
    public void onMapReady(GoogleMap map) {
        // Only the first map delivered is set up
        if (this.map != null) {
            return;
        }
        this.map = map;
        onMapSetup();
    }

    protected int getLayoutResId() {
        return R.layout.map;
    }
}
