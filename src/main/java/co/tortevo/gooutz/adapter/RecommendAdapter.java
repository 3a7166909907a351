/*
 * Backs a RecyclerView of images, loading each Details entry's image URL through Volley's shared
 * loader, which is fetched once in the constructor. Tapping an image starts FullImageActivity with
 * that entry's URL and name. setPhotos swaps the list and has every item bound again.
 */
package co.tortevo.gooutz.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import co.tortevo.gooutz.FullImageActivity;
import co.tortevo.gooutz.R;
import co.tortevo.gooutz.api.VolleyManager;
import co.tortevo.gooutz.model.Details;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;

import java.util.List;

/**
 * Horizontal image list of Details items, each shown from its image URL; the name is the caption
 * passed to the full-image screen.
 */
public class RecommendAdapter extends RecyclerView.Adapter<RecommendAdapter.RecommendViewHolder>{
	
	private List<Details> photos;
	private Context context;
	private ImageLoader imageLoader;
	
	public RecommendAdapter(Context context, List<Details> photos){
		this.photos = photos;
		this.context = context;
		// Fetched once here, so onBindViewHolder never finds it null.
		imageLoader = VolleyManager.getInstance(context).getImageLoader();
	}

	@Override
	public int getItemCount() {
		return photos.size();
	}

	@Override
	public void onBindViewHolder(RecommendViewHolder holder, final int position) {
		holder.image.setImageUrl(photos.get(position).getImageUrl(), imageLoader);
		// The image URL must be non-null; when it is empty no placeholder or error image is set.
		if(photos.get(position).getImageUrl().length() > 0){
			holder.image.setDefaultImageResId(R.drawable.default_load);
			holder.image.setErrorImageResId(R.drawable.default_load);
		}

		holder.image.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				Intent i = new Intent(context, FullImageActivity.class);
				// Required because the stored context may not be an Activity.
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				// The URL and caption are looked up on click by the bound position, so after
				// setPhotos a stale binding reads the new list.
				String url = photos.get(position).getImageUrl();
				String description = photos.get(position).getName();
				i.putExtra(FullImageActivity.URL_EXTRA, url);
				i.putExtra(FullImageActivity.NAME_EXTRA, description);
				context.startActivity(i);
			}
		});
	}

	@Override
	public RecommendViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
	    // Inflated against the parent for its layout params but not attached, since RecyclerView
	    // attaches the view itself.
	    View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.recommend_recycle_items, parent, false);
	    RecommendViewHolder vh = new RecommendViewHolder(v);
	    return vh;
	}
	
	/**
	 * Holds the item's single image view, looked up once when the holder is created.
	 */
	public class RecommendViewHolder extends RecyclerView.ViewHolder{
		public NetworkImageView image;

		public RecommendViewHolder(View v){
			super(v);
			this.image = (NetworkImageView) v.findViewById(R.id.coverImageView);
		}
	}
	
	/**
	 * Keeps the given list rather than a copy and has all items bound again.
	 */
	public void setPhotos(final List<Details> photos){
		this.photos = photos;
		notifyDataSetChanged();
	}
}
