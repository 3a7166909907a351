/*
 * Lists Shop entries in a ListView with an image, name, address, opening text, price, stock count
 * and category names. Rows are reused through a holder kept in the view tag. When a row is reused,
 * its earlier image request is cancelled before it is bound again. A shop with no price hides the
 * price and stock boxes, and the stock box background follows the stock count. Category names come
 * from comma-separated ids looked up in PrefsHelper. setShops swaps the list and redraws.
 */
package co.tortevo.gooutz.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import co.tortevo.gooutz.R;
import co.tortevo.gooutz.api.VolleyManager;
import co.tortevo.gooutz.model.Shop;
import co.tortevo.gooutz.util.PrefsHelper;
import co.tortevo.gooutz.util.Utils;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;

import java.util.ArrayList;
import java.util.List;

public class ShopsAdapter extends BaseAdapter{
	
	/**
	 * Starts empty so getCount returns 0 before setShops is called.
	 */
	private List<Shop> shops = new ArrayList<Shop>();
	private final Context context;
	
	// Get Image Loader
	private ImageLoader imageLoader;
	
	public ShopsAdapter(Context context) {
		this.context = context;
	}
	
	public void setShops(List<Shop> shops) {
		this.shops = shops;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return shops.size();
	}

	@Override
	public Shop getItem(int position) {
		return shops.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		ShopViewHolder shopViewHolder = null;
		
		// Read before the view is prepared; a null entry skips filling, so a recycled row keeps
		// its old content.
		final Shop shop = shops.get(position);

		if(convertView == null){
			LayoutInflater inflater = LayoutInflater.from(context);
			// Inflated with no parent, so the root's layout_ attributes are not applied.
			convertView = inflater.inflate(R.layout.shops_listitem, null);

			shopViewHolder = new ShopViewHolder();
			shopViewHolder.nameText = (TextView) convertView.findViewById(R.id.tv_name);
			shopViewHolder.addressText = (TextView) convertView.findViewById(R.id.tv_address);
			shopViewHolder.priceText = (TextView) convertView.findViewById(R.id.tv_price);
			shopViewHolder.itemLayout = (RelativeLayout) convertView.findViewById(R.id.rl_item);
			shopViewHolder.stockText = (TextView) convertView.findViewById(R.id.tv_item);
			shopViewHolder.image = (NetworkImageView) convertView.findViewById(R.id.img_shop);
			shopViewHolder.openingText = (TextView) convertView.findViewById(R.id.tv_opening);
			shopViewHolder.categoryText = (TextView) convertView.findViewById(R.id.tv_category);
			shopViewHolder.priceLayout = (RelativeLayout) convertView.findViewById(R.id.rl_price);
			convertView.setTag(shopViewHolder);
		}else{
			shopViewHolder = (ShopViewHolder) convertView.getTag();
			// A null URL makes NetworkImageView cancel the recycled row's pending request and
			// reset the image.
			shopViewHolder.image.setImageUrl(null, imageLoader);
		}

		if(shop != null){

			// getPhotoUrl must be non-null. The loader is fetched only when the first shop with a
			// photo is bound.
			if(shop.getPhotoUrl().length() > 0){
				// Volley's imageloader
				if(imageLoader == null){
					imageLoader = VolleyManager.getInstance(context).getImageLoader();
				}
				// Clears the old bitmap at once so the previous shop's picture does not show while
				// the new one loads.
				shopViewHolder.image.setImageBitmap(null);
				shopViewHolder.image.setImageUrl(shop.getPhotoUrl(), imageLoader);
				shopViewHolder.image.invalidate();
			}
			else{
				// With no URL the placeholder is applied as the view's background rather than
				// through Volley.
				shopViewHolder.image.setBackgroundResource(R.drawable.default_load);
			}

			if(shop.getPhotoUrl().length() > 0){
				shopViewHolder.image.setDefaultImageResId(R.drawable.default_load);
				shopViewHolder.image.setErrorImageResId(R.drawable.default_load);
			}

			shopViewHolder.addressText.setText(shop.getAddress());
			shopViewHolder.nameText.setText(shop.getName());
			// Without a price the text is left as it was; the price and stock boxes are hidden
			// further down.
			if(shop.getPrice() != null)
				shopViewHolder.priceText.setText(Utils.formatCount(shop.getPrice()) + context.getString(R.string.price_currency));
			// For example, stock 5 shows "5 " followed by the string resource left.
			shopViewHolder.stockText.setText(shop.getStock() + " " + context.getString(R.string.left));
		
			// Stock 3 or more uses the blue background, 2 uses warn, 1 uses danger, and 0 or a
			// negative count uses empty.
			if(shop.getStock() < 3){
				if(shop.getStock() == 2){
					shopViewHolder.itemLayout.setBackgroundResource(R.drawable.ret_bg_warn);
				}
				else{
					if(shop.getStock() == 1)
						shopViewHolder.itemLayout.setBackgroundResource(R.drawable.ret_bg_danger);
					else
						shopViewHolder.itemLayout.setBackgroundResource(R.drawable.ret_bg_empty);
				}
			}
			else{
				shopViewHolder.itemLayout.setBackgroundResource(R.drawable.ret_bg_blue);
			}

			// Both branches set visibility so a recycled row never keeps the previous shop's
			// state.
			if(shop.getPrice() == null){
				shopViewHolder.itemLayout.setVisibility(View.GONE);
				shopViewHolder.priceLayout.setVisibility(View.GONE);
			}
			else{
				shopViewHolder.itemLayout.setVisibility(View.VISIBLE);
				shopViewHolder.priceLayout.setVisibility(View.VISIBLE);
			}
			
			shopViewHolder.openingText.setText(shop.getOpen());
			
			String categoryString = shop.getCategoryId();
			if(categoryString != null){
					if(categoryString.contains(",")){
					// Trailing empty strings are dropped by split, and ids are not trimmed; for
					// ids a and b the text is "• A  • B  " using the stored names.
					String[] categories = categoryString.split(",");
					String catString = "";
					for(int i=0; i<categories.length; i++){
						catString += "• " + PrefsHelper.getString(context, categories[i], "") + "  ";
					}
					shopViewHolder.categoryText.setText(catString);
				}
				else{
					// A single id gets one trailing space instead of two; a missing preference
					// gives just the bullet.
					shopViewHolder.categoryText.setText("• " + PrefsHelper.getString(context, categoryString, "") + " ");
				}
			}
			else{
				// Cleared explicitly so a recycled row does not show the previous shop's
				// categories.
				shopViewHolder.categoryText.setText("");
			}
		}
	
		return convertView;
	}
	
	
	/**
	 * Child views of one row, stored in its tag so binding skips findViewById.
	 */
	static class ShopViewHolder{
		TextView nameText;
		TextView addressText;
		TextView priceText;
		TextView stockText;
		RelativeLayout itemLayout;
		NetworkImageView image;
		TextView openingText;
		TextView categoryText;
		RelativeLayout priceLayout;
	}
	
}
