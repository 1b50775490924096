/*
 * Shows ReservationCellInfo items as reservation_row rows, each with a title, a text line and a
 * right arrow that appears only when the item asks for it. getView inflates a row only when no
 * recycled view is given, and createHolder stores its views in the view's tag. bindView, public
 * here, reads that tag back, so it must only be given a view prepared by createHolder.
 */
package com.weldaza.fma.views.fragments.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.weldaza.fma.R;
import com.weldaza.fma.model.views.ReservationCellInfo;

import java.util.List;

public class ReservationArrayAdapter extends ArrayAdapter<ReservationCellInfo> {

    public ReservationArrayAdapter(Context context, List<ReservationCellInfo> objects) {
        // Resource id 0 is passed since getView inflates its own row layout.
        super(context, 0, objects);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        Context mContext = getContext();

        if (convertView == null) {
            LayoutInflater mInflater = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = mInflater.inflate(
                    R.layout.reservation_row, null);
            createHolder(convertView);
        }

        bindView(position, convertView, parent);

        return convertView;
    }

    public void createHolder(View convertView) {
        // Save the holder contents for efficiency.
        ReservationHolder holder = new ReservationHolder();
        holder.text = (TextView) convertView.findViewById(R.id.reservation_text);
        holder.title = (TextView) convertView.findViewById(R.id.reservation_title);
        holder.arrow = (ImageView) convertView.findViewById(R.id.arrow_right);
        convertView.setTag(holder);
    }

    public void bindView(int position, View convertView, ViewGroup parent) {

        ReservationCellInfo item = getItem(position);

        ReservationHolder holder = (ReservationHolder) convertView.getTag();

        // Set the values from the item.
        holder.text.setText(item.getText());
        holder.title.setText(item.getTitle());
        // GONE rather than INVISIBLE, so rows without an arrow give its space to the other views;
        // set on every bind because rows are recycled.
        holder.arrow.setVisibility(item.isShowArrow() ? View.VISIBLE : View.GONE);
    }

    /**
     * Basic view holder object for easy retrieving of views
     */
    private class ReservationHolder {
        TextView title;
        TextView text;
        ImageView arrow;
    }

}
