/*
 * Shows Order purchases in a ListView with a title, the created text, a coloured status label and
 * a price. Rows are reused through a holder kept in the view tag. setPurchases swaps the whole
 * list and redraws.
 */
package co.tortevo.gooutz.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import co.tortevo.gooutz.R;
import co.tortevo.gooutz.model.Order;
import co.tortevo.gooutz.util.Utils;

import java.util.ArrayList;
import java.util.List;

public class PurchasedAdapter extends BaseAdapter{
	
	/**
	 * Starts empty so getCount returns 0 before setPurchases is called.
	 */
	private List<Order> purchases = new ArrayList<Order>();
	private final Context context;
	
	public PurchasedAdapter(Context context) {
		this.context = context;
	}
	
	public void setPurchases(List<Order> purchases) {
		this.purchases = purchases;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return purchases.size();
	}

	@Override
	public Order getItem(int position) {
		return purchases.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		PurchasedViewHolder purchasedViewHolder = null;

		final Order purchased = purchases.get(position);

		if(convertView == null){
			LayoutInflater inflater = LayoutInflater.from(context);
			// Inflated with no parent, so the root's layout_ attributes are not applied.
			convertView = inflater.inflate(R.layout.purchased_list_listitem, null);

			purchasedViewHolder = new PurchasedViewHolder();
			purchasedViewHolder.titleText = (TextView) convertView.findViewById(R.id.tv_title);
			purchasedViewHolder.dateText = (TextView) convertView.findViewById(R.id.tv_date);
			purchasedViewHolder.priceText = (TextView) convertView.findViewById(R.id.tv_price);
			purchasedViewHolder.statusText = (TextView) convertView.findViewById(R.id.tv_status);
			convertView.setTag(purchasedViewHolder);
		}else{
			purchasedViewHolder = (PurchasedViewHolder) convertView.getTag();
		}

		// A null entry skips filling, so a recycled row keeps the previous order's text.
		if(purchased != null){
			// Shown as the raw string from the Order, with no date parsing.
			purchasedViewHolder.dateText.setText(purchased.getCreated());
			purchasedViewHolder.titleText.setText(purchased.getName());
			
			// Matched ignoring case, so "delivered" also reads COLLECTED in green and "success"
			// reads PURCHASED in blue; getStatus must not be null.
			if(purchased.getStatus().equalsIgnoreCase("DELIVERED")){
				purchasedViewHolder.statusText.setTextColor(Color.parseColor("#70AD47"));
				purchasedViewHolder.statusText.setText("COLLECTED");
			}
			else if(purchased.getStatus().equalsIgnoreCase("SUCCESS")){
				purchasedViewHolder.statusText.setTextColor(Color.parseColor("#3a7bd5"));
				purchasedViewHolder.statusText.setText("PURCHASED");
			}
			else{
				purchasedViewHolder.statusText.setTextColor(Color.parseColor("#aaaaaa"));
				// Any other status is shown as given, in grey.
				purchasedViewHolder.statusText.setText(purchased.getStatus());
			}
			
			// Built as a dollar sign, the total formatted by Utils.formatCount, then " Ks".
			purchasedViewHolder.priceText.setText("$" + Utils.formatCount(purchased.getTotal()) + " Ks");
		}
		
		return convertView;
	}
		

	/**
	 * Child views of one row, stored in its tag.
	 */
	static class PurchasedViewHolder{
		TextView titleText;
		TextView dateText;
		TextView priceText;
		TextView statusText;
	}
}
