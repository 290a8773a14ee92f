/*
 * Supplies grid cells for a list of TransactionType entries, each cell showing the type's value as
 * text and its icon. Cells are inflated from transactiontype_grid_item only when no recycled view
 * is passed in.
 */
package com.cyrebex.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.cyrebex.R;
import com.cyrebex.objects.TransactionType;

import java.util.List;

public class TransactionTypesAdapter extends BaseAdapter {
    private final FragmentActivity activity;
    private final List<TransactionType> data;
    /**
     * Set by this instance's constructor.
     */
    private LayoutInflater inflater = null;

    public TransactionTypesAdapter (FragmentActivity activity, List<TransactionType> data) {
        this.activity = activity;
        this.data = data;
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int i) {
        return data.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        View vi = view;
        // A recycled cell is reused as is; both the text and the image are set again below on
        // every call, so no stale value remains.
        if (view == null) {
            vi = inflater.inflate(R.layout.transactiontype_grid_item, null);
        }

        TextView textView = vi.findViewById(R.id.text_view);
        ImageView imageView = vi.findViewById(R.id.image_view);

        TransactionType trx = (TransactionType) getItem(i);

        textView.setText(trx.getValue());
        // An icon of -1 marks a type without its own drawable; such types get the generic
        // transaction_provider_other image. Any other value is passed straight to setImageResource
        // as a drawable resource id.
        if(trx.getIcon() == -1) {
            imageView.setImageResource(R.drawable.transaction_provider_other);
        }
        else {
            imageView.setImageResource(trx.getIcon());
        }

        return vi;
    }
}
