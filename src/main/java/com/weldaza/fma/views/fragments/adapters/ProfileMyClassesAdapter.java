/*
 * Shows a list of Visit items, one profile_myclasses_row per visit, with the class name rendered
 * from HTML, an optional staff name, the location, a confirmed or alert icon and the start date
 * and time. getView inflates a row only when no recycled view is given, and createHolder caches
 * the row's views in a holder kept as the view's tag. bindView reads that holder on every call and
 * sets each view, so a recycled row is overwritten for its new item. The showStaffName flag, fixed
 * at construction, decides whether the staff line appears at all.
 */
package com.weldaza.fma.views.fragments.adapters;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.weldaza.fma.R;
import com.weldaza.fma.model.Visit;

import java.text.DateFormat;
import java.util.Date;
import java.util.List;

public class ProfileMyClassesAdapter extends ArrayAdapter<Visit> {

    private final DateFormat timeFormatter;
    private final DateFormat dateFormatter;

    /**
     * Fixed for the adapter's life; when false the staff view is set to GONE and no staff text is
     * written.
     */
    private boolean showStaffName;

    public ProfileMyClassesAdapter(Context mContext, List<Visit> visits,
                                   boolean canShowStaffName) {
        // Resource id 0 is passed since getView inflates its own row layout.
        super(mContext, 0, visits);
        timeFormatter = DateFormat.getTimeInstance(DateFormat.SHORT);
        dateFormatter = DateFormat.getDateInstance(DateFormat.SHORT);
        showStaffName = canShowStaffName;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {

        Context mContext = getContext();

        // Inflate and build the holder only for a fresh row; recycled rows already carry one.
        if (convertView == null) {
            LayoutInflater mInflater = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = mInflater.inflate(
                    R.layout.profile_myclasses_row, null);
            createHolder(convertView);
        }

        bindView(position, convertView, parent);

        return convertView;
    }

    private void bindView(int position, View convertView, ViewGroup parent) {
        final Visit item = getItem(position);

        MyClassesHolder holder = (MyClassesHolder) convertView.getTag();

        // Set the background depending on the row
        if (position % 2 == 0) {
            // Position 0 gets profile_action_bg, position 1 profile_action_bg_even, alternating
            // from there.
            convertView.setBackgroundResource(R.drawable.profile_action_bg);
        } else {
            convertView.setBackgroundResource(R.drawable.profile_action_bg_even);
        }

        // Set the values from the item.
        holder.className.setText(Html.fromHtml(item.getName()));

        // Visibility is set in both branches on every bind because a recycled row may come from a
        // different state; with no staff object the empty_message string replaces the name.
        if (showStaffName) {
            holder.staffName.setVisibility(View.VISIBLE);
            if (item.getStaff() != null) {
                holder.staffName.setText(item.getStaff().getName());
            } else {
                holder.staffName.setText(R.string.empty_message);
            }
        } else {
            holder.staffName.setVisibility(View.GONE);
        }

        // A visit without a location shows empty_message rather than the previous row's location.
        if (item.getLocation() != null) {
            holder.location.setText(item.getLocation().getName());
        } else {
            holder.location.setText(R.string.empty_message);
        }

        holder.iconView.setVisibility(View.VISIBLE);
        holder.confirmed.setVisibility(View.VISIBLE);
        // Confirmed visits get the check drawable, others the alert drawable.
        holder.confirmed.setImageResource(item.isConfirmed() ? R.drawable.check : R.drawable.alert);

        // The inverse of the icon choice: hidden for confirmed visits, shown for unconfirmed ones.
        holder.waitlistUnconfirmed.setVisibility(item.isConfirmed() ? View.GONE : View.VISIBLE);

        Date startDate = item.getStartDateTime();
        // Joins the abbreviated weekday from the EEE pattern, the short date and the short time,
        // all in the default locale, giving text of the form weekday, date - time.
        String formattedDate = android.text.format.DateFormat.format("EEE", startDate) + ", "
                + dateFormatter.format(startDate) + " - "
                + timeFormatter.format(startDate);
        holder.classDate.setText(formattedDate);
    }

    /**
     * Called once per inflated row; the ids must exist in profile_myclasses_row and the tag set
     * here is what bindView casts back.
     */
    public void createHolder(View convertView) {
        // Save the holder contents for efficiency.
        MyClassesHolder holder = new MyClassesHolder();
        holder.staffName = (TextView) convertView.findViewById(R.id.class_staff);
        holder.className = (TextView) convertView.findViewById(R.id.class_name);
        holder.classDate = (TextView) convertView.findViewById(R.id.class_date);
        holder.location = (TextView) convertView.findViewById(R.id.class_location);
        holder.confirmed = (ImageView) convertView.findViewById(R.id.confirmed);
        holder.waitlistUnconfirmed = (TextView) convertView.findViewById(R.id.waitlist_unconfirmed);
        holder.iconView = convertView.findViewById(R.id.class_confirmed_icon);
        convertView.setTag(holder);
    }

    /**
     * Basic view holder object for easy retrieving of views
     */
    private class MyClassesHolder {
        TextView staffName;
        TextView className;
        TextView classDate;
        TextView location;
        /**
         * Kept as a plain View because only its visibility is changed.
         */
        View iconView;
        ImageView confirmed;
        TextView waitlistUnconfirmed;
    }

}
