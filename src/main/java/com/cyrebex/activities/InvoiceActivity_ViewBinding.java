/*
 * Looks up the invoice screen's views under a root view and stores them in the activity's fields,
 * then clears those fields on unbind. Binding happens inside the constructor, so the fields are
 * filled as soon as this object exists. Unbind can succeed only once, because it drops the stored
 * target and throws if called again.
 */
package com.cyrebex.activities;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.cyrebex.R;

public class InvoiceActivity_ViewBinding implements Unbinder {
  private InvoiceActivity target;

  /**
   * Uses the window's decor view as the root, so each lookup searches the whole activity layout.
   */
  public InvoiceActivity_ViewBinding(InvoiceActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public InvoiceActivity_ViewBinding(InvoiceActivity target, View source) {
    this.target = target;

    // Each lookup is required: Butterknife's Utils throws if the id is absent or the view is not
    // of the given class, naming the field in the message.
    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    target.totalBalance = Utils.findRequiredViewAsType(source, R.id.totalBalance, "field 'totalBalance'", TextView.class);
    target.invoiceLines = Utils.findRequiredViewAsType(source, R.id.invoiceLines, "field 'invoiceLines'", LinearLayout.class);
    target.addLine = Utils.findRequiredViewAsType(source, R.id.addLine, "field 'addLine'", FloatingActionButton.class);
    target.sendInvoice = Utils.findRequiredViewAsType(source, R.id.sendInvoice, "field 'sendInvoice'", Button.class);
    target.registerTransaction = Utils.findRequiredViewAsType(source, R.id.registerTransaction, "field 'registerTransaction'", Button.class);
    target.invoicePayed = Utils.findRequiredViewAsType(source, R.id.invoicePayed, "field 'invoicePayed'", Button.class);
  }

  @Override
  public void unbind() {
    InvoiceActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Clearing the target before the fields means a second unbind hits the check above instead of
    // nulling the fields again.
    this.target = null;

    target.toolbar = null;
    target.totalBalance = null;
    target.invoiceLines = null;
    target.addLine = null;
    target.sendInvoice = null;
    target.registerTransaction = null;
    target.invoicePayed = null;
  }
}
