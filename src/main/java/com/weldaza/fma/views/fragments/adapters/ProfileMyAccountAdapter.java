/*
 * Shows a list of ClientService items, one profile_myaccount_row per item. getView inflates a row
 * only when the list offers no recycled view, and createHolder then caches the row's text views in
 * a holder kept as the view's tag. bindView reads that tag back on every call, so any view passed
 * to it must have gone through createHolder first. Each row shows the name, the paid and expiry
 * dates in the default locale's short date style, the purchase count, and either the remaining
 * count or a not-available message once the expiry instant has passed.
 */
package com.weldaza.fma.views.fragments.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.weldaza.fma.R;
import com.weldaza.fma.model.ClientService;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class ProfileMyAccountAdapter extends ArrayAdapter<ClientService> {

    /**
     * Built once in the constructor and reused for every row instead of per bind.
     */
    private final DateFormat dateFormatter;

    public ProfileMyAccountAdapter(Context mContext, List<ClientService> items) {
        // Resource id 0 is passed because getView inflates its own row layout and never uses the
        // base class's default view creation.
        super(mContext, 0, items);
        dateFormatter = DateFormat.getDateInstance(DateFormat.SHORT);
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {

        Context mContext = getContext();

        // A null convertView means there is no recycled row, so a new one is inflated and given
        // its holder; a recycled row already carries the holder from its first pass.
        if (convertView == null) {
            LayoutInflater mInflater = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = mInflater.inflate(
                    R.layout.profile_myaccount_row, null);
            createHolder(convertView);
        }

        // Binding runs for new and recycled rows alike, so each view set in bindView must be set
        // on every path, or a recycled row would keep the previous item's values.
        bindView(position, convertView, parent);

        return convertView;
    }

    private void bindView(int position, View convertView, ViewGroup parent) {
        final ClientService item = getItem(position);

        ClientServiceHolder holder = (ClientServiceHolder) convertView.getTag();

        Resources res = getContext().getResources();

        // Set the background depending on the row
        if (position % 2 == 0) {
            // Position 0 gets profile_action_bg, position 1 profile_action_bg_even, alternating
            // from there.
            convertView.setBackgroundResource(R.drawable.profile_action_bg);
        } else {
            convertView.setBackgroundResource(R.drawable.profile_action_bg_even);
        }

        // Set the values from the item.
        holder.itemName.setText(item.getName());

        Date paidDate = item.getPaymentDate();
        // The short date is passed as the argument of the profile_myaccount_item_paid format
        // string; a null date is not handled here.
        holder.paidDate.setText(res.getString(R.string.profile_myaccount_item_paid, dateFormatter.format(paidDate)));

        Date expDate = item.getExpirationDate();
        holder.expirationDate.setText(res.getString(R.string.profile_myaccount_item_expires, dateFormatter.format(expDate)));
        holder.purchased.setText(res.getString(R.string.profile_myaccount_item_purchased, item.getCount()));

        // Expiry is compared to the millisecond against the current time, so an expiration at
        // midnight today counts as expired at 10:00 and the remaining count is replaced by the
        // not-available text.
        boolean isExpired = expDate.before(Calendar.getInstance().getTime());
        if (isExpired) {
            holder.remaining.setText(R.string.profile_myaccount_item_not_available);
        } else {
            holder.remaining.setText(res.getString(R.string.profile_myaccount_item_remaining, item.getRemaining()));
        }

        // The colour follows getCurrent, not the expiry check above, so both are decided
        // independently. The current branch uses a colour state list, the other a single colour.
        if (item.getCurrent()) {
            holder.remaining.setTextColor(res.getColorStateList(R.color.profile_myclasses_details));
        } else {
            holder.remaining.setTextColor(res.getColor(R.color.profile_myaccount_expired));
        }
    }

    /**
     * Called once per inflated row; the ids must exist in profile_myaccount_row, and the tag set
     * here is what bindView casts back.
     */
    public void createHolder(View convertView) {
        // Save the holder contents for efficiency.
        ClientServiceHolder holder = new ClientServiceHolder();
        holder.itemName = (TextView) convertView.findViewById(R.id.item_name);
        holder.paidDate = (TextView) convertView.findViewById(R.id.item_paid);
        holder.purchased = (TextView) convertView.findViewById(R.id.item_purchased);
        holder.remaining = (TextView) convertView.findViewById(R.id.item_remaining);
        holder.expirationDate = (TextView) convertView.findViewById(R.id.item_expires);
        convertView.setTag(holder);
    }

    /**
     * Basic view holder object for easy retrieving of views
     */
    private class ClientServiceHolder {
        TextView itemName;
        TextView paidDate;
        /**
         * The only view whose colour changes per item, so its colour is set on every bind rather
         * than left from a recycled row.
         */
        TextView remaining;
        TextView purchased;
        TextView expirationDate;
    }

}
