/*
 * Shows the invoice held in the static invoice field: its outstanding total, a title chosen by
 * type, its lines, and the action buttons that fit its state. From this screen the user can add
 * lines, send the invoice or record a payment. onResume calls setInvoiceDetails, which rebuilds
 * the whole screen from that field and re-attaches every listener. Payments go either through a
 * manual form that posts an AddInvoiceTransaction or through the SumUpAPI checkout, whose results
 * return to onActivityResult under request codes 9991 and 9992. A first-run TapTargetView tour
 * overlays the screen, swaps button visibility while it runs and rebuilds the screen when it
 * finishes.
 */
package com.cyrebex.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.franmontiel.localechanger.LocaleChanger;
import com.getkeepsafe.taptargetview.TapTarget;
import com.getkeepsafe.taptargetview.TapTargetSequence;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.orhanobut.dialogplus.DialogPlus;
import com.orhanobut.dialogplus.GridHolder;
import com.orhanobut.dialogplus.OnItemClickListener;
import com.orhanobut.dialogplus.ViewHolder;
import com.fenvevo.merchant.reader.api.SumUpAPI;
import com.fenvevo.merchant.reader.api.SumUpLogin;
import com.fenvevo.merchant.reader.api.SumUpPayment;
import com.fenvevo.merchant.reader.models.TransactionInfo;
import com.cyrebex.R;
import com.cyrebex.adapters.TransactionTypesAdapter;
import com.cyrebex.asynctasks.AddInvoiceLine;
import com.cyrebex.asynctasks.AddInvoiceTransaction;
import com.cyrebex.asynctasks.SendInvoice;
import com.cyrebex.custom.ToastHelper;
import com.cyrebex.data.Helper;
import com.cyrebex.objects.Invoice;
import com.cyrebex.objects.InvoiceLine;
import com.cyrebex.objects.TransactionType;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

public class InvoiceActivity extends AppCompatActivity
{
    /**
     * Bound by ButterKnife in onCreate; setInvoiceDetails and startTraining read these views, so
     * neither may run before binding.
     */
    @BindView(R.id.toolbar) Toolbar toolbar;
    @BindView(R.id.totalBalance) TextView totalBalance;
    @BindView(R.id.invoicePayed) Button invoicePayed;
    @BindView(R.id.invoiceLines) LinearLayout invoiceLines;
    @BindView(R.id.addLine) FloatingActionButton addLine;
    @BindView(R.id.sendInvoice) Button sendInvoice;
    @BindView(R.id.registerTransaction) Button registerTransaction;

    /**
     * Set from outside before launch; onCreate finishes at once when it is null, and the other
     * methods read it without checks, relying on that.
     */
    public static Invoice invoice;
    /**
     * Two fixed decimals with Dutch symbols whatever the device locale, so 100.5 formats as
     * "100,50"; used for the balance, the line prices and the discounts.
     */
    DecimalFormat decimal = new DecimalFormat("#0.00", new DecimalFormatSymbols(new Locale("NL"))  );

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invoice);

        // The show_invoice event is logged before the null check, so it is recorded even when the
        // screen closes at once.
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "checkoutInvoiceScreen");
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Show invoice screen");

        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        mFirebaseAnalytics.logEvent("show_invoice", bundle);

        //null check
        if(invoice == null)
        {
            // A finish() called from onCreate skips onStart and onResume, so setInvoiceDetails
            // never runs with unbound views on this path.
            finish();
            return;
        }

        // Must follow setContentView, because ButterKnife looks the ids up in that layout, and
        // must come before onResume reaches setInvoiceDetails.
        ButterKnife.bind(this);

        //bootstrap toolbar
        setSupportActionBar(toolbar);
        // The toolbar's navigation icon closes the screen.
        toolbar.setNavigationOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                InvoiceActivity.this.finish();
            }
        });

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // check which request we're responding to: 9991 = SumUp login, 9992 = SumUp payment
        if(requestCode == 9991)
        {
            // make sure the request was successful
            if (data != null && data.getExtras() != null && data.getExtras().getInt("smp-result-code") == 1)
            {
                // After a login result of 1, checkout starts again for the outstanding amount,
                // e.g. an amount of 120.50 less a balance of 20.00 gives 100.50.
                launchPayment(invoice.getInvAmount()-invoice.getInvBalance(), invoice.getInvCurrencyCode());
            }
        }
        else if(requestCode == 9992)
        {
            // A payment result that has no extras is ignored.
            if(data != null && data.getExtras() != null)
            {
                // Only codes 1, 2, 3, 6 and 8 are handled; any other code does nothing.
                switch (data.getExtras().getInt("smp-result-code"))
                {
                    case 1:
                        // On code 1 the message is shown and the payment is recorded for this
                        // invoice, passing the tx code as the external id, the invoice reference
                        // as the description, the amount in its string form, "SumUp" as the type
                        // and the payment type from the transaction info.
                        Bundle extras = data.getExtras();
                        String data_message = data.getExtras().getString("smp-message"); // message
                        ToastHelper.makeText(this, data_message);

                        String data_tx_code = extras.getString("smp-tx-code"); // tx_code
                        TransactionInfo data_tx_info = extras.getParcelable("smp-tx-info"); // tx_info

                        new AddInvoiceTransaction(this, invoice.getInvId(), data_tx_code, invoice.getInvReference(), data_tx_info.getAmount()+"", "SumUp", data_tx_info.getPaymentType()).execute();

                        break;
                    // Codes 2, 3 and 6 only show the returned message and record nothing.
                    case 2:
                        ToastHelper.makeText(this, data.getExtras().getString("smp-message")); // message
                        break;
                    case 3:
                        ToastHelper.makeText(this, data.getExtras().getString("smp-message")); // message
                        break;
                    case 6:
                        ToastHelper.makeText(this, data.getExtras().getString("smp-message")); // message
                        break;
                    case 8:
                        // not logged in: open the SumUp login first
                        SumUpLogin sumupLogin = SumUpLogin.builder("YOUR_SUMUP_AFFILIATE_KEY").build();
                        // The login result returns under 9991, where a result code of 1 restarts
                        // the payment.
                        SumUpAPI.openLoginActivity(this, sumupLogin, 9991);
                        break;
                }
            }
        }
    }

    /**
     * Converts the invoice's currency code to the SumUp enum, builds the payment and opens the
     * checkout; the outcome comes back to onActivityResult as request code 9992.
     */
    private void launchPayment(double total, String currencyCode)
    {
        SumUpPayment.Currency currency;
        switch (currencyCode)
        {
            case "DKK": currency = SumUpPayment.Currency.DKK; break;
            case "BGN": currency = SumUpPayment.Currency.BGN; break;
            case "BRL": currency = SumUpPayment.Currency.BRL; break;
            case "CHF": currency = SumUpPayment.Currency.CHF; break;
            case "CZK": currency = SumUpPayment.Currency.CZK; break;
            case "CLP": currency = SumUpPayment.Currency.CLP; break;
            case "GBP": currency = SumUpPayment.Currency.GBP; break;
            case "EUR": currency = SumUpPayment.Currency.EUR; break;
            case "HUF": currency = SumUpPayment.Currency.HUF; break;
            case "NOK": currency = SumUpPayment.Currency.NOK; break;
            case "PLN": currency = SumUpPayment.Currency.PLN; break;
            case "RON": currency = SumUpPayment.Currency.RON; break;
            case "SEK": currency = SumUpPayment.Currency.SEK; break;
            case "USD": currency = SumUpPayment.Currency.USD; break;
            // Any code not listed, such as "JPY" or a lowercase "eur", falls back to EUR; a null
            // code throws a NullPointerException, because a String switch calls hashCode.
            default: currency = SumUpPayment.Currency.EUR; break;
        }

        // Called before every checkout request.
        SumUpAPI.prepareForCheckout();
        // The total is rounded half up to two places from the double's decimal form, e.g. 100.005
        // becomes 100.01 and 100.004 becomes 100.00. Each call makes a fresh random UUID as the
        // foreign id, so the retry after login gets a new one.
        SumUpPayment payment =
                SumUpPayment.builder()
                        .total(BigDecimal.valueOf(total).setScale(2, RoundingMode.HALF_UP))
                        .currency(currency)
                        .title(invoice.getInvReference())
                        .receiptEmail(invoice.getInvInvoiceDebtorEmail())
                        .foreignTransactionId(UUID.randomUUID().toString())
                        .build();


        // Logs a sumupApi analytics event on each checkout call.
        Bundle bundle2 = new Bundle();
        bundle2.putString(FirebaseAnalytics.Param.ITEM_ID, "checkoutInvoiceScreen");
        bundle2.putString(FirebaseAnalytics.Param.ITEM_NAME, "Call SumUpApi");

        FirebaseAnalytics mFirebaseAnalytics2 = FirebaseAnalytics.getInstance(this);
        mFirebaseAnalytics2.logEvent("sumupApi", bundle2);

        // Request code 9992 sends the outcome to the payment branch of onActivityResult.
        SumUpAPI.checkout(InvoiceActivity.this, payment,  9992);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // The screen is rebuilt on every resume, so changes made to invoice while the user was
        // away show on return; each resume also checks again whether the tour should start.
        setInvoiceDetails();
    }

    private void registerSumup()
    {
    }

    @Override
    protected void attachBaseContext(Context newBase)
    {
        // Wraps the base context with the locale chosen through LocaleChanger, so the getString
        // calls here use that locale.
        super.attachBaseContext(LocaleChanger.configureBaseContext(newBase));
    }

    /**
     * Can run any number of times: setOnClickListener replaces earlier listeners and
     * generateInvoiceLines clears the old rows. Button visibility is worked out in layers, and
     * later checks override earlier ones.
     */
    public void setInvoiceDetails()
    {
        //show/hide the invoice training
        if(!Helper.isInvoiceTutorialFinished(this))
        {
            //delay the tutorial briefly
            new Handler().postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    // Posted on the main looper, so this runs 250 ms later, after this method has
                    // set the button visibilities the tour starts from; a resume before the tour
                    // finishes posts it again.
                    startTraining();
                }
            }, 250);
        }

        //set overall data first
        totalBalance.setText(invoice.getInvCurrencySymbol() + " " + decimal.format(invoice.getInvAmount()-invoice.getInvBalance()));
        // The balance above is amount minus balance, e.g. 120.50 − 20.00 shows as the currency
        // symbol followed by "100,50". Only these four exact type strings set a title; any other
        // type leaves the toolbar title as it was.
        if(invoice.getInvType().equals("CONCEPT_DEBIT")) toolbar.setTitle(getString(R.string.invoice_title_debit_concept)+invoice.getInvNumberFormatted());
        else if(invoice.getInvType().equals("CONCEPT_CREDIT")) toolbar.setTitle(getString(R.string.invoice_title_credit_concept)+invoice.getInvNumberFormatted());
        else if(invoice.getInvType().equals("DEBIT")) toolbar.setTitle(getString(R.string.invoice_title_debit)+invoice.getInvNumberFormatted());
        else if(invoice.getInvType().equals("CREDIT")) toolbar.setTitle(getString(R.string.invoice_title_credit)+invoice.getInvNumberFormatted());

        //show/hide concept options
        if(invoice.getInvType().contains("CONCEPT"))
        {
            //Show invoice lines
            addLine.setVisibility(View.VISIBLE);
            // contains("CONCEPT") matches both concept types; every tap builds a new dialog with
            // empty fields.
            addLine.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    //inflate the dialog
                    final DialogPlus dialog = DialogPlus.newDialog(InvoiceActivity.this)
                            .setContentHolder(new ViewHolder(R.layout.fragment_add_line))
                            .setHeader(R.layout.invoice_line_header)
                            .setFooter(R.layout.invoice_line_footer)
                            .setCancelable(true)
                            .create();

                    //setup buttons
                    dialog.getFooterView().findViewById(R.id.footer_close_button).setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View view)
                        {
                            dialog.dismiss();
                        }
                    });
                    // Checks run in order and stop at the first failure with a toast, leaving the
                    // dialog open. The amount must be non-empty and must not parse to 0 (so "0"
                    // and "00" are both refused), and the VAT and the description must be filled;
                    // the price and the discount are passed as typed.
                    dialog.getFooterView().findViewById(R.id.footer_confirm_button).setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View view)
                        {
                            EditText amount = dialog.getHolderView().findViewById(R.id.iln_amount);
                            EditText discount = dialog.getHolderView().findViewById(R.id.iln_discount);
                            EditText priceExVat = dialog.getHolderView().findViewById(R.id.iln_price);
                            EditText vat = dialog.getHolderView().findViewById(R.id.iln_vatpercentage);
                            EditText description = dialog.getHolderView().findViewById(R.id.iln_description);

                            //check the values
                            if(amount.getText().toString().length() == 0) ToastHelper.makeText(InvoiceActivity.this, getString(R.string.invoice_error_line_fill_fields));
                            else if(Integer.parseInt(amount.getText().toString()) == 0) ToastHelper.makeText(InvoiceActivity.this, getString(R.string.invoice_error_line_amount_zero));
                            else if(vat.getText().toString().length() == 0) ToastHelper.makeText(InvoiceActivity.this, getString(R.string.invoice_error_line_fill_fields));
                            else if(description.getText().toString().length() == 0) ToastHelper.makeText(InvoiceActivity.this, getString(R.string.invoice_error_line_fill_fields));
                            else if(description.getText().toString().length() == 0) ToastHelper.makeText(InvoiceActivity.this, getString(R.string.invoice_error_line_fill_fields));
                            else
                            {
                                // The dialog closes before the post, and every value goes to
                                // AddInvoiceLine as raw text.
                                dialog.dismiss();
                                new AddInvoiceLine(InvoiceActivity.this, invoice.getInvId(), description.getText().toString(), amount.getText().toString(), priceExVat.getText().toString(), vat.getText().toString(), discount.getText().toString()).execute();
                            }
                        }
                    });


                    //show the dialog
                    dialog.show();
                }
            });
        }
        //Hide invoice lines
        else
        {
            // Non-concept invoices never offer adding lines, whatever the later branches decide.
            addLine.setVisibility(View.GONE);
        }

        //show invoice lines
        generateInvoiceLines();

        //Show/hide the right buttons
        if(invoice.getInvTimestampSend() == null || invoice.getInvTimestampSend().isEmpty())
        {
            // Not yet sent (send timestamp null or empty): sending is offered and registering a
            // payment is not.
            addLine.setVisibility(invoice.getInvType().contains("CONCEPT") ? View.VISIBLE : View.GONE);
            sendInvoice.setVisibility(View.VISIBLE);
            registerTransaction.setVisibility(View.GONE);
        }
        else
        {
            // Once sent, lines are locked and only registering a payment is offered.
            addLine.setVisibility(View.GONE);
            sendInvoice.setVisibility(View.GONE);
            registerTransaction.setVisibility(View.VISIBLE);
        }

        //show/hide invoice buttons and info: is payed
        if(invoice.getInvStatus().equals("PAYED"))
        {
            // A status of "PAYED" overrides both branches above, hides all three actions and shows
            // the paid date instead.
            addLine.setVisibility(View.GONE);
            sendInvoice.setVisibility(View.GONE);
            registerTransaction.setVisibility(View.GONE);

            invoicePayed.setVisibility(View.VISIBLE);
            // The stored timestamp is read as yyyy-MM-dd HH:mm:ss and shown as dd-MM-yyyy HH:mm,
            // after the invoice_payed_at text.
            SimpleDateFormat dt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            Date payedDate = null;
            try{ payedDate = dt.parse(invoice.getInvTimestampPayed()); } catch(ParseException ignored){}
            SimpleDateFormat displayFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm", Locale.US);
            invoicePayed.setText(getString(R.string.invoice_payed_at) + displayFormat.format(payedDate));
        }

        // the add button's word shows and hides with it
        findViewById(R.id.addLineLabel).setVisibility(addLine.getVisibility());

        //setup buttons listeners
        sendInvoice.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Sending passes only the invoice id to SendInvoice.
                new SendInvoice(InvoiceActivity.this, invoice.getInvId()).execute();
            }
        });
        registerTransaction.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                //show the transaction dialog
                final List<TransactionType> transactions = Helper.getTransactionTypes(InvoiceActivity.this);
                // Sets provider icons by each type's data value; any other type keeps the icon it
                // already has.
                for(TransactionType type:transactions)
                {
                    switch (type.getData())
                    {
                        case "SumUp": type.setIcon(R.drawable.transaction_provider_sumup); break;
                        case "Square": type.setIcon(R.drawable.transaction_provider_square); break;
                        case "iZettle": type.setIcon(R.drawable.transaction_provider_izettle); break;
                    }
                }


                // The number of grid columns comes from the num_cols_transactions integer
                // resource.
                final DialogPlus dialogtt = DialogPlus.newDialog(InvoiceActivity.this)
                        .setContentHolder(new GridHolder((int) getResources().getInteger(R.integer.num_cols_transactions)))
                        .setContentBackgroundResource(R.color.content_bg)
                        .setHeader(R.layout.transactiontype_header_layout)
                        .setAdapter(new TransactionTypesAdapter(InvoiceActivity.this, transactions))
                        .setCancelable(true)
                        .setOnItemClickListener(new OnItemClickListener()
                        {
                            @Override
                            public void onItemClick(final DialogPlus dialog, final Object o, View view, int i)
                            {
                                // The picker closes first and the choice is handled 600 ms later
                                // on the main looper.
                                dialog.dismiss();

                                //wait for the dialog to close before handling the chosen method
                                new Handler().postDelayed(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        // SumUp opens the checkout for the outstanding amount, and
                                        // Square and iZettle only show an unsupported toast. Any
                                        // other type opens the manual form, with its data value as
                                        // the transaction type.
                                        TransactionType type = (TransactionType) o;
                                        switch (type.getData())
                                        {
                                            case "SumUp":
                                                launchPayment(invoice.getInvAmount()-invoice.getInvBalance(), invoice.getInvCurrencyCode());
                                                break;
                                            case "Square":
                                                ToastHelper.makeText(InvoiceActivity.this, getString(R.string.invoice_error_method_unsupported));
                                                break;
                                            case "iZettle":
                                                ToastHelper.makeText(InvoiceActivity.this, getString(R.string.invoice_error_method_unsupported));
                                                break;
                                            default:
                                                registerTransaction(((TransactionType) o).getData());
                                                break;
                                        }
                                    }
                                }, 600);

                            }
                        })
                        .create();
                dialogtt.show();
            }
        });
    }

    /**
     * Manual payment form; int_type is the chosen type's data value and is passed on unchanged as
     * the transaction type.
     */
    private void registerTransaction(final String int_type)
    {
        final DialogPlus dialog = DialogPlus.newDialog(this)
                .setContentHolder(new ViewHolder(R.layout.invoice_transaction))
                .setHeader(R.layout.invoice_transaction_header)
                .setFooter(R.layout.invoice_transaction_footer)
                .setCancelable(true)
                .create();

        //setup buttons
        dialog.getFooterView().findViewById(R.id.footer_close_button).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                dialog.dismiss();
            }
        });
        dialog.getFooterView().findViewById(R.id.footer_confirm_button).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                String description = ((EditText) dialog.getHolderView().findViewById(R.id.int_description)).getText().toString();
                String external_transaction_id = ((EditText) dialog.getHolderView().findViewById(R.id.int_external_transaction_id)).getText().toString();
                String amount = ((EditText) dialog.getHolderView().findViewById(R.id.int_amount)).getText().toString();

                // The amount must be present, must pass isNumber and must not equal zero, so "0"
                // and "0.00" both get the zero message; the description is required and the
                // external id may stay empty.
                if(amount.length() == 0) ToastHelper.makeText(InvoiceActivity.this, getString(R.string.invoice_error_amount));
                else if(!isNumber(amount)) ToastHelper.makeText(InvoiceActivity.this, getString(R.string.invoice_error_amount));
                else if(Double.parseDouble(amount) == 0) ToastHelper.makeText(InvoiceActivity.this, getString(R.string.invoice_error_amount_zero));
                else if(description.length() == 0) ToastHelper.makeText(InvoiceActivity.this, getString(R.string.invoice_error_description));
                else
                {
                    dialog.dismiss();
                    // Posts the raw amount text, not the parsed double, with the same argument
                    // order as the SumUp path and an empty string in place of the payment type.
                    new AddInvoiceTransaction(InvoiceActivity.this, invoice.getInvId(), external_transaction_id, description, amount, int_type, "").execute();
                }
            }
        });

        //show the dialog
        dialog.show();
    }

    /**
     * True when Double.parseDouble accepts the text, so "12.50" and "1e3" pass while "12,50" with
     * a comma fails.
     */
    private boolean isNumber(String value)
    {
        try { Double.parseDouble(value); return true; }
        catch(NumberFormatException e) { return false; }
    }

    /**
     * Clears the container, then adds one InvoiceLineView per invoice line in list order, so
     * repeated calls never leave duplicate rows.
     */
    private void generateInvoiceLines()
    {
        InvoiceLineView invoiceLineView;

        //clear the previous lines
        invoiceLines.removeAllViews();

        //loop and add all the new ones
        for(InvoiceLine il:invoice.getInvoiceLines())
        {
            //instantiate the view
            invoiceLineView = new InvoiceLineView(this);

            //set description and material vs hours icon
            invoiceLineView.itemDescription.setText(il.getIlnDescription());
            // A non-empty material code picks the material icon; a null or empty one picks the
            // hours icon.
            if(il.getIlnMaterialCode() != null && !il.getIlnMaterialCode().isEmpty())
                invoiceLineView.itemType.setImageResource(R.drawable.ic_btn_material);
            else invoiceLineView.itemType.setImageResource(R.drawable.ic_btn_hours);

            //set the price & percentage
            invoiceLineView.itemPrice.setText(il.getIlnAmount() + " x " + invoice.getInvCurrencySymbol() + " " + decimal.format(il.getIlnPrice()) + " (" + il.getIlnVatPercentage() + "% " + getString(R.string.add_line_vat) + ")");

            // The price row reads like "2 x € 12,50 (21% " followed by the add_line_vat text and
            // ")". The discount row is shown only for a positive discount and displays the line's
            // total discount; otherwise it is GONE and takes no space.
            if(il.getIlnDiscount() > 0)
            {
                invoiceLineView.itemDiscount.setVisibility(View.VISIBLE);
                invoiceLineView.itemDiscount.setText(invoice.getInvCurrencySymbol() + " " + decimal.format(il.getIlnTotalDiscount()) + " " + getString(R.string.invoice_discount));
            }
            else invoiceLineView.itemDiscount.setVisibility(View.GONE);




            //add the view
            invoiceLines.addView(invoiceLineView);
        }
    }

    /**
     * A seven-step tour over the toolbar child at index 1, the balance, the add button, the line
     * list, the send and register buttons, and the line list again. Every target is
     * non-cancelable; ids 0 to 5 are set on the first six targets, and onSequenceStep tests them.
     */
    public void startTraining()
    {
        TapTargetSequence sequence = new TapTargetSequence(this)
                .targets(
                        TapTarget.forView(toolbar.getChildAt(1), getString(R.string.invoice_tutorial_title_1), getString(R.string.invoice_tutorial_description_1)).targetRadius(120).cancelable(false).id(0),
                        TapTarget.forView(totalBalance, getString(R.string.invoice_tutorial_title_2), getString(R.string.invoice_tutorial_description_2)).targetRadius(120).cancelable(false).id(1),
                        TapTarget.forView(addLine, getString(R.string.invoice_tutorial_title_3), getString(R.string.invoice_tutorial_description_3)).cancelable(false).transparentTarget(true).id(2),
                        TapTarget.forView(invoiceLines, getString(R.string.invoice_tutorial_title_4), getString(R.string.invoice_tutorial_description_4)).cancelable(false).targetRadius(120).transparentTarget(true).id(3),
                        TapTarget.forView(sendInvoice, getString(R.string.invoice_tutorial_title_5), getString(R.string.invoice_tutorial_description_5)).cancelable(false).transparentTarget(true).id(4),
                        TapTarget.forView(registerTransaction, getString(R.string.invoice_tutorial_title_6), getString(R.string.invoice_tutorial_description_6)).cancelable(false).transparentTarget(true).id(5),
                        TapTarget.forView(invoiceLines, getString(R.string.invoice_tutorial_title_7), getString(R.string.invoice_tutorial_description_7)).icon(getResources().getDrawable(R.drawable.ic_action_icon_approved)).tintTarget(false).targetCircleColor(R.color.apptheme_color_dark).targetRadius(120).cancelable(false).transparentTarget(false)
                ).listener(new TapTargetSequence.Listener()
                {
                    @Override
                    public void onSequenceFinish()
                    {
                        // Storing completion stops later setInvoiceDetails calls from scheduling
                        // the tour; the rebuild then undoes the visibility swaps made during the
                        // tour.
                        Helper.setInvoiceTutorialFinished(InvoiceActivity.this);
                        setInvoiceDetails();
                    }

                    @Override
                    public void onSequenceStep(TapTarget tapTarget, boolean b)
                    {
                        // Step id 4 shows the register-payment button in place of the send button
                        // so it can be pointed out. Every other step shows send again; the buttons
                        // are set back to the invoice state once the tour ends.
                        if(tapTarget.id() == 4)
                        {
                            InvoiceActivity.this.sendInvoice.setVisibility(View.GONE);
                            InvoiceActivity.this.registerTransaction.setVisibility(View.VISIBLE);
                        }
                        else
                        {
                            InvoiceActivity.this.sendInvoice.setVisibility(View.VISIBLE);
                            InvoiceActivity.this.registerTransaction.setVisibility(View.GONE);
                        }

                    }

                    @Override
                    public void onSequenceCanceled(TapTarget tapTarget)
                    {
                    }
                });
        sequence.start();
    }

    //--- Inner Class --------------------------------------------------------------
    public class InvoiceLineView extends LinearLayout
    {
        /**
         * ButterKnife fills these from the inflated invoice_line layout during construction, so
         * generateInvoiceLines can set them as soon as the row is created.
         */
        @BindView(R.id.itemType) ImageView itemType;
        @BindView(R.id.itemDescription) TextView itemDescription;
        @BindView(R.id.itemPrice) TextView itemPrice;
        @BindView(R.id.itemDiscount) TextView itemDiscount;

        /**
         * All three constructors call initView, so the fields are bound however the row is
         * created.
         */
        public InvoiceLineView(Context context, AttributeSet attrs, int defStyle)
        {
            super(context, attrs, defStyle);
            initView();
        }

        public InvoiceLineView(Context context, AttributeSet attrs)
        {
            super(context, attrs);
            initView();
        }

        public InvoiceLineView(Context context)
        {
            super(context);
            initView();
        }

        private void initView()
        {
            // Inflated with no root, so the XML root gets no layout params; the params set below
            // give it full width and content height.
            View view = inflate(getContext(), R.layout.invoice_line, null);
            // Binds this row's fields against the inflated child; the binder throws if any of the
            // four ids is missing from invoice_line.
            ButterKnife.bind(this, view);

            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            view.setLayoutParams(layoutParams);

            // The inflated layout becomes this row's only child, and generateInvoiceLines adds the
            // row to the list.
            this.addView(view);
        }
    }
}
