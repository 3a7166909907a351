/*
 * Lists Offer notifications in a ListView, each row with a title, a description, an external URL
 * for URL-type offers and an optional image loaded through Volley. Rows are reused through a
 * holder kept in the view tag. Before a recycled row is filled, its image URL is cleared, which
 * cancels any pending request so an older load cannot land in the new row. setNotifications swaps
 * the whole list and redraws.
 */
package co.tortevo.gooutz.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import co.tortevo.gooutz.R;
import co.tortevo.gooutz.api.VolleyManager;
import co.tortevo.gooutz.model.Offer;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;

import java.util.ArrayList;
import java.util.List;

public class NotificationsAdapter extends BaseAdapter{

	/**
	 * Starts empty so getCount returns 0 before setNotifications is called.
	 */
	private List<Offer> notifications = new ArrayList<Offer>();
	private final Context context;

	// Get Image Loader
	private ImageLoader imageLoader;
	
	public NotificationsAdapter(Context context) {
		this.context = context;
	}
	
	public void setNotifications(List<Offer> notis) {
		this.notifications = notis;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return notifications.size();
	}

	@Override
	public Offer getItem(int position) {
		return notifications.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		NotificationViewHolder notificationViewHolder = null;

		// Read before the view is prepared; a null entry skips filling, so a recycled row keeps
		// its old content.
		final Offer noti = notifications.get(position);

		if(convertView == null){
			LayoutInflater inflater = LayoutInflater.from(context);
			convertView = inflater.inflate(R.layout.noti_listitem, null);

			notificationViewHolder = new NotificationViewHolder();
			notificationViewHolder.titleText = (TextView) convertView.findViewById(R.id.tv_title);
			notificationViewHolder.urlText = (TextView) convertView.findViewById(R.id.tv_url);
			notificationViewHolder.descriptionText = (TextView) convertView.findViewById(R.id.tv_desc);
			notificationViewHolder.image = (NetworkImageView) convertView.findViewById(R.id.img_shop);
			convertView.setTag(notificationViewHolder);
		}else{
			notificationViewHolder = (NotificationViewHolder) convertView.getTag();
			// A null URL makes NetworkImageView cancel its current request and reset the image
			// before the row is bound again.
			notificationViewHolder.image.setImageUrl(null, imageLoader);
		}

		if(noti != null){

			notificationViewHolder.descriptionText.setText(noti.getDescription());
			notificationViewHolder.titleText.setText(noti.getTitle());
			
			// getType must be non-null. For a type other than IMG or URL the URL line keeps
			// whatever visibility the recycled row had.
			if(noti.getType().equalsIgnoreCase("IMG")){
				notificationViewHolder.urlText.setVisibility(View.GONE);
				
			}
			else if(noti.getType().equalsIgnoreCase("URL")){
				notificationViewHolder.urlText.setVisibility(View.VISIBLE);
				notificationViewHolder.urlText.setText(noti.getExternalUrl());
			}
			
			// getImageUrl must be non-null; an empty URL hides the image.
			if(noti.getImageUrl().length() > 0){
				notificationViewHolder.image.setVisibility(View.VISIBLE);
				
				// Volley's imageloader
				if(imageLoader == null){
					// Fetched only when the first row with an image is bound.
					imageLoader = VolleyManager.getInstance(context).getImageLoader();
				}
				// Clears the recycled bitmap at once so the previous offer's picture is not shown
				// while the new one loads.
				notificationViewHolder.image.setImageBitmap(null);
				notificationViewHolder.image.setImageUrl(noti.getImageUrl(), imageLoader);
				notificationViewHolder.image.invalidate();
			}
			else{
				notificationViewHolder.image.setVisibility(View.GONE);
				notificationViewHolder.image.setBackgroundResource(R.drawable.default_load);
			}

			// Loading and error placeholders are set only for rows that have an image URL.
			if(noti.getImageUrl().length() > 0){
				notificationViewHolder.image.setVisibility(View.VISIBLE);
				notificationViewHolder.image.setDefaultImageResId(R.drawable.default_load);
				notificationViewHolder.image.setErrorImageResId(R.drawable.default_load);
			}
		}
		
		return convertView;
	}


	/**
	 * Child views of one row, stored in its tag so binding skips findViewById.
	 */
	static class NotificationViewHolder{
		TextView titleText;
		TextView descriptionText;
		TextView urlText;
		NetworkImageView image;
	}

}
