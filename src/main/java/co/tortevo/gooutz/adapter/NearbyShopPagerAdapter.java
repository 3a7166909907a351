/*
 * Feeds a ViewPager with one page per Shop, showing its name, distance and a cover image loaded
 * through Volley's shared image loader. instantiateItem adds each page to the container and
 * returns the page view as its own key, and destroyItem removes it. Tapping the image opens
 * ShopsDetailActivity with the shop and the adapter's current coordinates. setShops swaps the list
 * and makes the pager rebuild its pages; setLocation changes only the stored coordinates.
 */
package co.tortevo.gooutz.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import co.tortevo.gooutz.R;
import co.tortevo.gooutz.ShopsDetailActivity;
import co.tortevo.gooutz.api.VolleyManager;
import co.tortevo.gooutz.model.Shop;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;

import java.io.Serializable;
import java.util.List;

public class NearbyShopPagerAdapter extends PagerAdapter{
	
	private Context context;
	private List<Shop> shops;
	/**
	 * Start at 0.0 until given. The click listener reads them when tapped, not when the page is
	 * built, so setLocation also affects pages already on screen.
	 */
	private double latitude = 0.0;
	private double longitude = 0.0;
	/**
	 * Fetched the first time a page is built and reused for later pages.
	 */
	private ImageLoader imageLoader;

	public NearbyShopPagerAdapter(Context context, List<Shop> shops, double lat, double lng){
		this.context = context;
		this.shops = shops;
		this.latitude = lat;
		this.longitude = lng;
	}

	@Override
	public int getCount() {
		return shops.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object obj) {
		// Matches because instantiateItem returns the page view itself as the key.
		return view == obj;
	}
	
	// Forces the pager to recreate every page when the data changes
	@Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }
	
	@Override
	public Object instantiateItem(ViewGroup container, final int position) {
		final ViewGroup root;
		LayoutInflater inflater = LayoutInflater.from(context);
		
		// Not attached here (attachToRoot false); it is added to the container below, once filled.
		root = (ViewGroup)inflater.inflate(R.layout.recycle_items, container, false);
		TextView titleText = (TextView) root.findViewById(R.id.titleTextView);
		TextView distanceText = (TextView) root.findViewById(R.id.distance);
		titleText.setText(shops.get(position).getName());
		
		NetworkImageView imageView = (NetworkImageView) root.findViewById(R.id.coverImageView);
		
		// Volley's imageloader
		if(imageLoader == null){
			imageLoader = VolleyManager.getInstance(context).getImageLoader();
		}
		// The photo URL must be non-null for the length check; with an empty URL no placeholder or
		// error image is set.
		imageView.setImageUrl(shops.get(position).getPhotoUrl(), imageLoader);
		if(shops.get(position).getPhotoUrl().length() > 0){
			imageView.setDefaultImageResId(R.drawable.default_load);
			imageView.setErrorImageResId(R.drawable.default_load);
		}

		distanceText.setText(shops.get(position).getDistance());
		imageView.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				Intent i = new Intent(context, ShopsDetailActivity.class);
				// Starting an activity from a context that is not an Activity requires NEW_TASK,
				// and the context here may be either.
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				// The shop is read at click time from the current list, and it must implement
				// Serializable or the cast fails on the click.
				i.putExtra(ShopsDetailActivity.shopExtraKey, (Serializable) shops.get(position));
				i.putExtra(ShopsDetailActivity.latExtraKey, latitude);
				i.putExtra(ShopsDetailActivity.lngExtraKey, longitude);
				context.startActivity(i);
			}
		});
		
        container.addView(root);
        
        return root;
	}

	/**
	 * Only the coordinates sent on later clicks change, and pages show no location, so no redraw
	 * is requested.
	 */
	public void setLocation(double lat, double lng){
		this.latitude = lat;
		this.longitude = lng;
	}
	
	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}
	
	public void setShops(final List<Shop> shops){
		this.shops = shops;
		notifyDataSetChanged();
	}
}
