/*
 * Shows a list of SaleItem purchases, one profile_mypurchases_row per item, with the description,
 * total paid, unit price, tax, quantity and sale date. Money values go through a currency
 * formatter chosen once from the locale code of the CredentialsManager given to the constructor,
 * and dates through the default locale's short date style. getView inflates a row only when no
 * recycled view is given, createHolder caches its text views in the view's tag, and bindView reads
 * them back and overwrites every field on each call.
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
import com.weldaza.fma.accounts.CredentialsManager;
import com.weldaza.fma.model.SaleItem;
import com.weldaza.fma.util.CurrencyHelper;

import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.Date;
import java.util.List;

public class ProfileMyPurchasesAdapter extends ArrayAdapter<SaleItem> {

    private final DateFormat dateFormatter;
    /**
     * The locale code is read only here, so a later change to it does not reach an existing
     * adapter.
     */
    private final NumberFormat numberFormatter;

    public ProfileMyPurchasesAdapter(Context mContext, CredentialsManager mCredentialsManager, List<SaleItem> items) {
        // Resource id 0 is passed since getView inflates its own row layout.
        super(mContext, 0, items);
        dateFormatter = DateFormat.getDateInstance(DateFormat.SHORT);
        numberFormatter = CurrencyHelper.getFormatter(mCredentialsManager.getLocaleCode());
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {

        Context mContext = getContext();

        // Inflate and build the holder only for a fresh row; recycled rows already carry one.
        if (convertView == null) {
            LayoutInflater mInflater = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = mInflater.inflate(
                    R.layout.profile_mypurchases_row, null);
            createHolder(convertView);
        }

        bindView(position, convertView, parent);

        return convertView;
    }

    private void bindView(int position, View convertView, ViewGroup parent) {
        final SaleItem item = getItem(position);

        SaleItemHolder holder = (SaleItemHolder) convertView.getTag();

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
        holder.itemName.setText(item.getDescription());
        // The total is the recorded amount paid, not recomputed from the price, tax and quantity
        // shown below it.
        holder.priceTotal.setText(numberFormatter.format(item.getAmountPaid()));
        holder.price.setText(res.getString(R.string.profile_mypurchases_item_price, numberFormatter.format(item.getPrice())));
        holder.taxes.setText(res.getString(R.string.profile_mypurchases_item_tax, numberFormatter.format(item.getTax())));
        // intValue truncates before formatting, so a fractional quantity such as 1.5 shows as 1.
        holder.quantity.setText(res.getString(R.string.profile_mypurchases_item_qty, item.getQuantity().intValue()));

        // The date comes from the parent sale, so each item must have a sale attached to be bound.
        Date saleDate = item.getSale().getSaleDateTime();
        holder.itemDate.setText(dateFormatter.format(saleDate));
    }

    /**
     * Called once per inflated row; the ids must exist in profile_mypurchases_row and the tag set
     * here is what bindView casts back.
     */
    public void createHolder(View convertView) {
        // Save the holder contents for efficiency.
        SaleItemHolder holder = new SaleItemHolder();
        holder.priceTotal = (TextView) convertView.findViewById(R.id.item_price_total);
        holder.itemName = (TextView) convertView.findViewById(R.id.item_name);
        holder.itemDate = (TextView) convertView.findViewById(R.id.item_date);
        holder.taxes = (TextView) convertView.findViewById(R.id.item_tax);
        holder.price = (TextView) convertView.findViewById(R.id.item_price);
        holder.quantity = (TextView) convertView.findViewById(R.id.item_qty);
        convertView.setTag(holder);
    }

    /**
     * Basic view holder object for easy retrieving of views
     */
    private class SaleItemHolder {
        TextView priceTotal;
        TextView itemName;
        TextView itemDate;
        TextView taxes;
        TextView price;
        TextView quantity;
    }

}
