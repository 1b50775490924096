/*
 * Shows a list of WaitlistEntry items using the same profile_myclasses_row layout as the classes
 * list, placing the waitlist position where the location normally appears and hiding the
 * confirmation icon. getView inflates a row only when no recycled view is given, createHolder
 * caches the views it needs in the view's tag, and bindView fills them on every call. Its holder
 * leaves out the layout's confirmed image and unconfirmed label, so this adapter never touches
 * those views.
 */
package com.weldaza.fma.views.fragments.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.weldaza.fma.R;
import com.weldaza.fma.model.WaitlistEntry;

import java.text.DateFormat;
import java.util.Date;
import java.util.List;

public class ProfileMyWaitlistAdapter extends ArrayAdapter<WaitlistEntry> {

    private final DateFormat timeFormatter;
    private final DateFormat dateFormatter;

    /**
     * Fixed for the adapter's life; decides whether the trainer name is shown.
     */
    private boolean showStaffName;

    public ProfileMyWaitlistAdapter(Context mContext, List<WaitlistEntry> waitlist,
                                   boolean canShowStaffName) {
        super(mContext, 0, waitlist);
        timeFormatter = DateFormat.getTimeInstance(DateFormat.SHORT);
        dateFormatter = DateFormat.getDateInstance(DateFormat.SHORT);
        showStaffName = canShowStaffName;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {

        Context mContext = getContext();

        if (convertView == null) {
            LayoutInflater mInflater = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Shares the classes row layout; only the views looked up in createHolder are changed.
            convertView = mInflater.inflate(
                    R.layout.profile_myclasses_row, null);
            createHolder(convertView);
        }

        bindView(position, convertView, parent);

        return convertView;
    }

    private void bindView(int position, View convertView, ViewGroup parent) {
        final WaitlistEntry item = getItem(position);

        MyClassesHolder holder = (MyClassesHolder) convertView.getTag();

        // Set the background depending on the row
        if (position % 2 == 0) {
            convertView.setBackgroundResource(R.drawable.profile_action_bg);
        } else {
            // Position 0 gets profile_action_bg, position 1 profile_action_bg_even, alternating
            // from there.
            convertView.setBackgroundResource(R.drawable.profile_action_bg_even);
        }

        // Set the values from the item.
        holder.className.setText(item.getClassName());

        if (showStaffName) {
            holder.staffName.setVisibility(View.VISIBLE);
            // First and last name are joined with one space; a null part is rendered as the text
            // null by string concatenation.
            holder.staffName.setText(item.getTrFirstName() + " " + item.getTrLastName());
        }

        // The location slot holds the waitlist position, passed as the argument of the
        // profile_myclasses_waitlist_position format string.
        holder.location.setText(getContext().getString(R.string.profile_myclasses_waitlist_position, item.getPosition()));

        // Hidden on every bind, so the confirmation icon area never appears on waitlist rows.
        holder.iconView.setVisibility(View.GONE);

        Date startDate = item.getStartDateTime();
        // Same form as the classes list: abbreviated weekday, short date, then short time, in the
        // default locale.
        String formattedDate = android.text.format.DateFormat.format("EEE", startDate) + ", "
                + dateFormatter.format(startDate) + " - "
                + timeFormatter.format(startDate);
        holder.classDate.setText(formattedDate);

    }

    /**
     * Called once per inflated row; the tag set here is what bindView casts back.
     */
    public void createHolder(View convertView) {
        // Save the holder contents for efficiency.
        MyClassesHolder holder = new MyClassesHolder();
        holder.staffName = (TextView) convertView.findViewById(R.id.class_staff);
        holder.className = (TextView) convertView.findViewById(R.id.class_name);
        holder.classDate = (TextView) convertView.findViewById(R.id.class_date);
        holder.location = (TextView) convertView.findViewById(R.id.class_location);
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
        View iconView;
    }

}
