/*
 * Supplies a ListView with one row per Venue, reusing row views through a holder kept in each
 * view's tag. getView fills in the name, text and rating, and shows a remove button only on the
 * session user's own comments. It turns the UTC creation time into a relative label through
 * Utils.timeAgo and draws a letter avatar. setComments swaps the whole list and redraws. A remove
 * click passes the user id, shop id and row position to CommentsActivity.confirmRemoveComment.
 */
package co.tortevo.gooutz.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import co.tortevo.gooutz.CommentsActivity;
import co.tortevo.gooutz.R;
import co.tortevo.gooutz.model.Profile;
import co.tortevo.gooutz.model.Venue;
import co.tortevo.gooutz.util.Utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * Binds Venue objects as comment rows; the commenter's name, text, rating and timestamp are read
 * from the userName, comment, rating and created fields.
 */
public class CommentsAdapter extends BaseAdapter{

	/**
	 * Used both to get the layout inflater and as the context passed to the remove confirmation.
	 */
	private Activity activity;
	private List<Venue> comments;
	/**
	 * May be null, and then getView hides every remove button.
	 */
	private Profile session;
	
	public CommentsAdapter(Activity activity, List<Venue> comments, Profile session) {
		this.activity = activity;
		this.comments = comments;
		LayoutInflater inflater = (LayoutInflater) this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.session = session; 
	}
	
	/**
	 * Keeps the given list itself rather than a copy, then asks the list view to redraw.
	 */
	public void setComments(List<Venue> comments){
		this.comments = comments;
		notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
		return comments.size();
	}

	@Override
	public Object getItem(int position) {
		return comments.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position serves as the id, so a row's id changes when entries shift or setComments
		// swaps the list.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		CommentViewHolder commentViewHolder = null;
		
		// A row is inflated only when the list has no recycled view to offer; otherwise the cached
		// holder spares repeated findViewById lookups.
		if(convertView == null){
			LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Inflated with no parent, so layout_ attributes on the root of list_item_comments are
			// not applied.
			convertView = inflater.inflate(R.layout.list_item_comments, null);

			commentViewHolder = new CommentViewHolder();
			
			commentViewHolder.userName = (TextView) convertView.findViewById(R.id.user_name);
			commentViewHolder.commentText = (TextView) convertView.findViewById(R.id.comment_text);
			commentViewHolder.dateText = (TextView) convertView.findViewById(R.id.info_datetime);
			commentViewHolder.userImage = (ImageView) convertView.findViewById(R.id.usr_img);
			commentViewHolder.closeButton = (ImageView) convertView.findViewById(R.id.close);
			commentViewHolder.commentLayout = (RelativeLayout) convertView.findViewById(R.id.rl_comment);
			commentViewHolder.ratingBar = (RatingBar) convertView.findViewById(R.id.ratingBar);
			
			convertView.setTag(commentViewHolder);
		}
		else{
			commentViewHolder = (CommentViewHolder) convertView.getTag();
		}
		
		
		// For a null entry the row is returned unfilled, so a recycled view keeps whatever it
		// showed before.
		final Venue venue = (Venue) getItem(position);
		

		if(venue != null){

			// Made visible on every bind because visibility set on a recycled row carries over.
			commentViewHolder.commentLayout.setVisibility(View.VISIBLE);
			
			commentViewHolder.userName.setText(venue.getUserName());
			commentViewHolder.commentText.setText(venue.getComment());
			commentViewHolder.ratingBar.setRating(venue.getRating());
			
			// Only the owner of a comment sees the remove button, matched case-insensitively
			// against the session's user id; with no stored profile no comment is the user's.
			if(session != null && venue.getUserId().equalsIgnoreCase(session.getUserId())){
				commentViewHolder.closeButton.setVisibility(View.VISIBLE);
				// A new listener is set on each bind so the captured venue and position match the
				// row's current entry; a hidden button keeps its old listener, but INVISIBLE views
				// receive no clicks.
				commentViewHolder.closeButton.setOnClickListener(new View.OnClickListener() {
						
					@Override
					public void onClick(View v) {
						CommentsActivity.confirmRemoveComment(activity, venue.getUserId(), venue.getShopId(), position);
					}
				});
			}
			else{
				// INVISIBLE rather than GONE keeps the button's space, so rows line up the same
				// for owners and others.
				commentViewHolder.closeButton.setVisibility(View.INVISIBLE);
			}
			


			// Timestamps are read as UTC, with the server's 24-hour clock.
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			format.setTimeZone(TimeZone.getTimeZone("UTC"));
			// Stays null if parsing fails, and the label is then left empty.
			Date date = null;
			try {
			    date = format.parse(venue.getCreated());
			    String dateFormatted = format.format(date);
			    System.out.println(dateFormatted);
			} catch (ParseException e) {
			    e.printStackTrace();
			}

			// Empty is what is shown when the timestamp could not be parsed.
			String ago = "";
			if(date != null){
				ago = Utils.timeAgo(date.getTime());
				// A null from Utils.timeAgo is shown as "now".
				if(ago == null) ago = "now";
			}

			commentViewHolder.dateText.setText(ago);
			
			// Round avatar with the first letter of the commenter's name on a colour derived from it
			int color = c.a.a.b.a_2.b.a(venue.getUserName().substring(0,1));
			
			c.a.a.a_2.d_2 builder = c.a.a.a_2.a().b();
			builder.b(Color.WHITE);
			builder.a(Typeface.DEFAULT);
			builder.a(35);
			builder.d();
			builder.a();
				
			// Uses the same first character, upper-cased, with the colour picked above; the user
			// name must have at least one character or substring(0,1) throws.
			c.a.a.a_2 drawable = builder.c().a(venue.getUserName().substring(0,1).toUpperCase(), color);
			commentViewHolder.userImage.setImageDrawable(drawable);
		}

		
		return convertView;
	}
	
	/**
	 * One instance per inflated row, holding its child views so binding needs no lookups.
	 */
	private static class CommentViewHolder{
		private TextView userName;
		private TextView commentText;
		private TextView dateText;
		private ImageView userImage;
		private ImageView closeButton;
		private RelativeLayout commentLayout;
		private RatingBar ratingBar;
		
	}
}
