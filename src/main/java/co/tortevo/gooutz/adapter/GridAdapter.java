/*
 * Feeds a list of GridItem tiles to an Android grid view: getCount reports the list size, and
 * getView inflates the grid_item layout when there is no recycled cell, then fills its background,
 * text and image from the item at that position.
 */
package co.tortevo.gooutz.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import co.tortevo.gooutz.R;
import co.tortevo.gooutz.model.GridItem;

import java.util.List;

public class GridAdapter extends BaseAdapter {

    private Context context;
    /**
     * Kept by reference, not copied, so edits to the caller's list show once the view refreshes,
     * such as after notifyDataSetChanged.
     */
    private final List<GridItem> items;

    public GridAdapter(Context context, List<GridItem> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    /**
     * Items are not looked up through these two methods: getItem gives null and getItemId gives 0
     * for every position.
     */
    @Override
    public Object getItem(int ignored) {
        return null;
    }

    @Override
    public long getItemId(int ignored) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup ignored) {

        LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if (convertView==null) {

            convertView = new View(context);

            convertView = mInflater.inflate(R.layout.grid_item, null);
        }

        // A recycled cell is bound again too, so it shows this item and not the one before.
        LinearLayout gridLayout = (LinearLayout) convertView.findViewById(
                R.id.ll_colorgrid);

        // position must lie in 0 to getCount() - 1, or items.get throws IndexOutOfBoundsException.
        gridLayout.setBackgroundResource(items.get(position).getBackgroundRes());

        TextView textView = (TextView) convertView.findViewById(
                R.id.grid_text);

        ImageView imageView = (ImageView) convertView.findViewById(
                R.id.grid_image);

        textView.setText(items.get(position).getText());
        imageView.setImageResource(items.get(position).getImageRes());

        return convertView;
    }
}
