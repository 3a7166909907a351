/*
 * Builds ViewPager pages for Shop entries, each with a cover image, name, price with currency,
 * stock count and category names. instantiateItem inflates a page, fills it, adds it to the
 * container and returns it as its own key, and destroyItem removes it. Tapping the page body opens
 * ShopsDetailActivity with that shop. Category ids from a comma-separated string are turned into
 * names through PrefsHelper lookups. Stock below three changes the stock box background.
 */
package co.tortevo.gooutz.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import co.tortevo.gooutz.R;
import co.tortevo.gooutz.ShopsDetailActivity;
import co.tortevo.gooutz.api.VolleyManager;
import co.tortevo.gooutz.model.Shop;
import co.tortevo.gooutz.util.PrefsHelper;
import co.tortevo.gooutz.util.Utils;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;

import java.io.Serializable;
import java.util.List;

public class ShopPagerAdapter extends PagerAdapter{
	
	/**
	 * Used for inflating, string resources, preference lookups and starting the detail screen.
	 */
	private Context context;
	private List<Shop> shops;

	// Get Image Loader
	private ImageLoader imageLoader;

	public ShopPagerAdapter(Context context, List<Shop> shops){
		this.context = context;
		this.shops = shops;
	}

	@Override
	public int getCount() {
		return shops.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object obj) {
		return view == obj;
	}

	@Override
	public Object instantiateItem(ViewGroup container, final int position) {
		LayoutInflater inflater = LayoutInflater.from(context);
		final ViewGroup root = (ViewGroup)inflater.inflate(R.layout.shops_listitem_pager, container, false);
		
		LinearLayout mainLayout = (LinearLayout) root.findViewById(R.id.ll_main);
		mainLayout.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				Intent i = new Intent(context, ShopsDetailActivity.class);
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				// Read from the current list at click time, and the shop must implement
				// Serializable for the cast.
				i.putExtra(ShopsDetailActivity.shopExtraKey, (Serializable) shops.get(position));
				context.startActivity(i);
			}
		});

		// Volley's imageloader
		if(imageLoader == null){
			// Fetched when the first page is built and then reused.
			imageLoader = VolleyManager.getInstance(context).getImageLoader();
		}
		
		NetworkImageView image = (NetworkImageView) root.findViewById(R.id.img_shop);
		// The photo URL must be non-null; when it is empty no placeholder or error image is set.
		image.setImageUrl(shops.get(position).getPhotoUrl(), imageLoader);

		if(shops.get(position).getPhotoUrl().length() > 0){
			image.setDefaultImageResId(R.drawable.default_load);
			image.setErrorImageResId(R.drawable.default_load);
		}
		
		TextView name = (TextView) root.findViewById(R.id.tv_name);
		
		RelativeLayout itemLayout = (RelativeLayout) root.findViewById(R.id.rl_item);
		RelativeLayout priceLayout = (RelativeLayout) root.findViewById(R.id.rl_price);
		
		name.setText(shops.get(position).getName());
		
		TextView price = (TextView) root.findViewById(R.id.tv_price);
		// Set only for a real price other than the literal string "null"; otherwise the text keeps
		// its layout default.
		if(shops.get(position).getPrice() != null && !shops.get(position).getPrice().equalsIgnoreCase("null")){
			price.setText(Utils.formatCount(shops.get(position).getPrice()) + context.getString(R.string.price_currency));
		}

		// Only a real null hides the boxes. A price of "null" keeps them visible with the price
		// text unset.
		if(shops.get(position).getPrice() == null){
			itemLayout.setVisibility(View.GONE);
			priceLayout.setVisibility(View.GONE);
		}
		else{
			itemLayout.setVisibility(View.VISIBLE);
			priceLayout.setVisibility(View.VISIBLE);
		}
		
		TextView stock = (TextView) root.findViewById(R.id.tv_item);
		// For example, stock 5 shows "5 " followed by the string resource left.
		stock.setText(shops.get(position).getStock() + " " + context.getString(R.string.left));
	
		// Stock 3 or more uses the blue background, 2 uses warn, 1 uses danger, and 0 or a
		// negative count uses empty.
		if(shops.get(position).getStock() < 3){
			if(shops.get(position).getStock() == 2){
				itemLayout.setBackgroundResource(R.drawable.ret_bg_warn);
			}
			else{
				if(shops.get(position).getStock() == 1)
					itemLayout.setBackgroundResource(R.drawable.ret_bg_danger);
				else
					itemLayout.setBackgroundResource(R.drawable.ret_bg_empty);
			}
		}
		else{
			itemLayout.setBackgroundResource(R.drawable.ret_bg_blue);
		}
		
		TextView categoryText = (TextView) root.findViewById(R.id.tv_category);
		// A comma-separated list of ids, each looked up as a PrefsHelper key with an empty
		// default; with null the text stays at its layout default.
		String categoryString = shops.get(position).getCategoryId();
		if(categoryString != null){
			if(categoryString.contains(",")){
				// String.split drops trailing empty strings, so "4," gives only the single id 4;
				// spaces around ids are not trimmed and become part of the key.
				String[] categories = categoryString.split(",");
				String catString = "";
				for(int j=0; j<categories.length; j++){
					// For ids a and b the text is "• A  • B  ", where A and B are the stored
					// names, with two spaces after each.
					catString += "• " + PrefsHelper.getString(context, categories[j], "") + "  ";
				}
				categoryText.setText(catString);
			}
			else{
				// A single id gets one trailing space instead of two.
				categoryText.setText("• " + PrefsHelper.getString(context, categoryString, "") + " ");
			}
		}
        container.addView(root);

        return root;
	}

	// Pages already made are made again after setShops, so they show the shops their clicks open.
	@Override
	public int getItemPosition(Object object) {
		return POSITION_NONE;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}
	
	/**
	 * Keeps the given list, and through getItemPosition every page is rebuilt.
	 */
	public void setShops(final List<Shop> shops){
		this.shops = shops;
		notifyDataSetChanged();
	}
}
