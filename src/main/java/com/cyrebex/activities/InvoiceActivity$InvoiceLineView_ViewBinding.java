/*
 * Generated ButterKnife binder that finds the four row views of InvoiceActivity.InvoiceLineView in
 * a source view, stores them in the row's fields, and sets them back to null on unbind.
 */
package com.cyrebex.activities;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.cyrebex.R;

public class InvoiceActivity$InvoiceLineView_ViewBinding implements Unbinder
{
    private InvoiceActivity.InvoiceLineView target;

    public InvoiceActivity$InvoiceLineView_ViewBinding(InvoiceActivity.InvoiceLineView target)
    {
        // The target is itself a View, so it also serves as the view searched for the ids.
        this(target, target);
    }

    public InvoiceActivity$InvoiceLineView_ViewBinding(InvoiceActivity.InvoiceLineView target, View source)
    {
        this.target = target;

        // Each lookup throws if the id is missing or the view has another type, and the quoted
        // field name goes into that error message.
        target.itemType = Utils.findRequiredViewAsType(source, R.id.itemType, "field 'itemType'", ImageView.class);
        target.itemDescription = Utils.findRequiredViewAsType(source, R.id.itemDescription, "field 'itemDescription'", TextView.class);
        target.itemPrice = Utils.findRequiredViewAsType(source, R.id.itemPrice, "field 'itemPrice'", TextView.class);
        target.itemDiscount = Utils.findRequiredViewAsType(source, R.id.itemDiscount, "field 'itemDiscount'", TextView.class);
    }

    @Override
    public void unbind()
    {
        InvoiceActivity.InvoiceLineView target = this.target;
        // Clearing this.target first means a second unbind throws rather than passing silently.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.itemType = null;
        target.itemDescription = null;
        target.itemPrice = null;
        target.itemDiscount = null;
    }
}
