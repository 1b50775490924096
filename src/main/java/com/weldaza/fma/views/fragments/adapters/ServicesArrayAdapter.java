/*
 * Lists Service items for purchase in services_row rows with an HTML-rendered name, the online
 * price, and a tax amount when the service has a non-zero tax rate, all printed by a currency
 * formatter built from the credentials' locale code. Selection is kept per list position in a
 * SparseBooleanArray. toggleItemAtPosition flips a position and invalidates the data set, after
 * which bindView disables the row container of every selected position. clearSelections empties
 * that state and invalidates, while resetSelectedItems only empties it. isEnabled turns every row
 * off when the checkout-disable customization constant is set.
 */
package com.weldaza.fma.views.fragments.adapters;

import android.content.Context;
import android.text.Html;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.weldaza.fma.R;
import com.weldaza.fma.accounts.CredentialsManager;
import com.weldaza.fma.constants.ApplicationConstants;
import com.weldaza.fma.model.Service;
import com.weldaza.fma.util.CurrencyHelper;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.List;

public class ServicesArrayAdapter extends ArrayAdapter<Service> {

    private final NumberFormat formatter;
    /**
     * Keyed by adapter position, not by item; positions never toggled read as not selected.
     */
    private final SparseBooleanArray selectedItems;

    public ServicesArrayAdapter(Context context, CredentialsManager credentialManager, List<Service> objects) {
        super(context, 0, objects);
        this.selectedItems = new SparseBooleanArray();
        formatter = CurrencyHelper.getFormatter(credentialManager.getLocaleCode());
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        Context mContext = getContext();
        if (convertView == null) {
            LayoutInflater mInflater = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = mInflater.inflate(
                    R.layout.services_row, null);
            createHolder(convertView);
        }

        bindView(position, convertView, parent);

        return convertView;
    }

    public void createHolder(View convertView) {
        // Save the holder contents for efficiency.
        ServiceHolder holder = new ServiceHolder();
        holder.row = (ViewGroup) convertView.findViewById(R.id.row_bg);
        holder.name = (TextView) convertView.findViewById(R.id.name);
        holder.price = (TextView) convertView.findViewById(R.id.price);
        holder.taxes = (TextView) convertView.findViewById(R.id.taxes);
        convertView.setTag(holder);
    }

    public void bindView(int position, View convertView, ViewGroup parent) {

        Service item = getItem(position);

        ServiceHolder holder = (ServiceHolder) convertView.getTag();

        // Even positions get the _even drawables on both the row and its name cell, so the two
        // backgrounds always alternate together.
        setBackgroundEven(position % 2 == 0, holder);

        holder.name.setText(Html.fromHtml(item.getName()));

        double onlinePrice = item.getOnlinePrice();
        holder.price.setText(formatter.format(onlinePrice));

        // A missing rate is treated as zero, which hides the tax line. The rate is a fraction
        // multiplied directly into the price, so 0.08 means eight percent.
        double taxRate = item.getTaxRate() != null ? item.getTaxRate() : 0.0;
        if (taxRate == 0.0) {
            holder.taxes.setVisibility(View.GONE);
        } else {
            holder.taxes.setVisibility(View.VISIBLE);
            // Tax is truncated, not rounded, to two places: 19.99 at 0.05 gives 0.9995, shown as
            // 0.99. The double's shortest decimal text is cut, so 15.00 at 0.08 shows 1.20.
            double number = onlinePrice * taxRate;
            BigDecimal bd = BigDecimal.valueOf(number);
            bd = bd.setScale(2, BigDecimal.ROUND_DOWN);
            // Converted back to double so the same currency formatter as the price prints it.
            number = bd.doubleValue();
            holder.taxes.setText(formatter.format(number));
        }

        // Selected positions have their row disabled; others are re-enabled here, which clears the
        // state left by a recycled row.
        boolean selected = selectedItems.get(position, false);
        holder.row.setEnabled(!selected);

    }

    /**
     * Clears every selection and invalidates, so the list rebinds rows with all of them enabled
     * again.
     */
    public void clearSelections() {
        selectedItems.clear();
        notifyDataSetInvalidated();
    }

    private void setBackgroundEven(boolean even, ServiceHolder holder) {
        if (even) {
            holder.row.setBackgroundResource(R.drawable.buy_services_row_even);
            holder.name.setBackgroundResource(R.drawable.buy_services_row_left_even);
        } else {
            holder.row.setBackgroundResource(R.drawable.buy_services_row);
            holder.name.setBackgroundResource(R.drawable.buy_services_row_left);
        }
    }

    @Override
    public boolean isEnabled(int position) {
        // With checkout disabled by the build constant, no row is enabled regardless of selection;
        // otherwise the base class decides.
        if (ApplicationConstants.CUSTOMIZATIONS_DISABLE_CHECKOUT) {
            return false;
        }
        return super.isEnabled(position);
    }

    /**
     * Unlike clearSelections this does not notify the list, so visible rows keep their disabled
     * state until they are next bound.
     */
    public void resetSelectedItems() {
        selectedItems.clear();
    }

    /**
     * Flips the stored flag for this position; toggling twice leaves an explicit false entry,
     * which reads the same as no entry.
     */
    public void toggleItemAtPosition(int position) {
        boolean selected = selectedItems.get(position, false);
        selectedItems.put(position, !selected);
        notifyDataSetInvalidated();
    }

    /**
     * Basic view holder object for easy retrieving of views
     */
    private class ServiceHolder {
        /**
         * The row container whose background carries the stripe and whose enabled state marks
         * selection.
         */
        ViewGroup row;
        TextView name;
        TextView price;
        TextView taxes;
    }


}
