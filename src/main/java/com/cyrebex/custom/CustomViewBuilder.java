/*
 * Turns a form described as JSON into Android views and keeps that JSON in step with what the user
 * enters. The constructor parses input_data.data with Gson into the Fields, Field, Options and
 * Option model. It then builds a row layout for each field of a handled type through the
 * instantiate methods chosen by getTypeForData, collects the rows in created_views and nests each
 * non-header row under the most recent header. Listeners hold the same Field and Option objects,
 * write user input into them and mostly re-serialize the whole model into input_data.data through
 * saveInstance. Pictures go through the static pictureCid: a picture row sets it, pickPhoto starts
 * a camera, gallery, documents or sketch flow, and onPhotoReturned or the sketch dialog uses it to
 * find the target field and view. Date, time and datetime pickers share one calendar and report
 * into whichever row was clicked last.
 */
package com.cyrebex.custom;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.widget.CompoundButtonCompat;
import androidx.fragment.app.Fragment;

import com.github.gcacace.signaturepad.views.SignaturePad;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.google.gson.annotations.Since;
import com.google.gson.reflect.TypeToken;
import com.squareup.picasso.Picasso;
import com.fenvevo.merchant.reader.util.Utils;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;
import com.cyrebex.R;
import com.cyrebex.activities.MainActivity;
import com.cyrebex.activities.MultiPaneActivity;
import com.cyrebex.activities.ShowFormActivity;
import com.cyrebex.custom.permission.Nammu;
import com.cyrebex.custom.permission.PermissionCallback;
import com.cyrebex.data.Helper;
import com.cyrebex.extensions.SaveExternalStorage;
import com.cyrebex.extensions.StorageUtilKt;
import com.cyrebex.fragments.flowsteps.FormStepFragment;
import com.cyrebex.objects.UploadedImage;
import com.cyrebex.objects.WorksheetImage;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.cachapa.expandablelayout.ExpandableLayout;

import pl.aprilapps.easyphotopicker.EasyImage;

public class CustomViewBuilder {

    // Field types
    public static final int CHECKBOX = 1;
    public static final int RADIOGROUP = 2;
    public static final int DROPDOWN = 3;
    public static final int TEXT = 4;
    public static final int SIGNATURE = 5;
    public static final int PICTURE = 6;
    public static final int HEADER = 7;
    public static final int TEXTDISPLAY = 8;
    public static final int NUMBER = 9;
    public static final int DATE = 10;
    public static final int DATETIME = 11;
    public static final int TIME = 12;
    public static final int TABLE = 13;
    /**
     * getTypeForData maps page_break to this value, but the constructor's switch has no case for
     * it, so such fields get no view and remain only in the parsed model.
     */
    public static final int PAGEBREAK = 14;
    private static final String TAG_DATE_PICKER = "datepicker";
    private static final String TAG_TIME_PICKER = "timepicker";
    private static final int REQUEST_WRITE_PERMISSION = 1001;
    /**
     * Static, so it is shared by every builder. When it is set and not destroyed, it is preferred
     * over context for marking the form changed and for showing picker dialogs; otherwise the code
     * falls back to context.
     */
    public static ShowFormActivity activity;
    /**
     * Static and shared across all builder instances. CustomViewPictureClickListener sets it from
     * the clicked button's tag, and onPhotoReturned and the sketch dialog read it to find both the
     * Field and the view tagged with the same cid.
     */
    public static String pictureCid = null;                // Cid of the picture component waiting for a photo
    /**
     * Single calendar behind every date, time and datetime row. Date pickers open at its current
     * day, and all four set-listeners write the picked parts into it before formatting it into
     * chosenDateField, so a new date picker starts from the last value chosen in any row.
     */
    private final Calendar vanafcal = Calendar.getInstance();
    EditText lastFocus;
    Gson gson = new Gson();
    /**
     * Its data string holds the form JSON. The constructor reads it once, and listeners overwrite
     * it with saveInstance() after edits, so it reflects the current state of the model.
     */
    CustomForm input_data;                            // Global data list
    LayoutInflater inflater;
    Activity context;
    Fragment parent;
    /**
     * Root of the parsed model. Every Field and Option that the listeners mutate belongs to this
     * tree, and saveInstance serializes it as a whole.
     */
    Fields fields;                                    // Container class for all fields
    /**
     * onPhotoReturned and the sketch dialog look up picture views in it with
     * findViewWithTag(pictureCid), so the picture rows must lie inside this view tree for a
     * returned image to be shown.
     */
    ViewGroup target;                                // This variable is used to changed the images
    /**
     * Every row built by the instantiate methods, in field order, including rows that were also
     * added inside a header's content. getInstantiatedLayout hands out this list and
     * isLayoutInstantiated tests it for emptiness.
     */
    List<LinearLayout> created_views = new ArrayList<>();
    /**
     * Content container of the latest header row. Each row created after a header is added into
     * it, while rows created before the first header are kept only in created_views.
     */
    LinearLayout currentHeader = null;
    /**
     * Overwritten by each instantiateTables call from that table's value, so after construction it
     * reflects only the last table built.
     */
    Boolean isHorizontal = false;
    String formCode = "";
    /**
     * Fixed at construction; the datetime flow opens its time picker at this hour and minute.
     */
    private final Calendar starttijd = Calendar.getInstance();
    /**
     * Also fixed at construction and not updated anywhere in this class, so time rows open their
     * picker at the builder's creation time.
     */
    private final Calendar tijd = Calendar.getInstance();
    private List<Field> auxListFields = new ArrayList<>(); // Auxiliar copy of element to deep copy;
    // Used in MyOnCopyBtnListener
    private List<Field> auxFinalList = new ArrayList<>();  // Auxiliar array containing the deep copied components
    /**
     * Shared picker for camera, gallery and document requests, configured to copy images to the
     * public gallery folder setting from StorageUtilKt and to allow multiple selection.
     */
    private EasyImage easyImage;

    /**
     * Builds an EasyImage with the default storage settings and delegates to the full constructor.
     */
    public CustomViewBuilder(Activity context, LayoutInflater inflater, CustomForm input_data, Fragment parent, ViewGroup target) {
        this(context, inflater, input_data, parent, target,
                new EasyImage.Builder(context)
                        .setCopyImagesToPublicGalleryFolder(StorageUtilKt.getImageCopyToExternalStorage())
                        .setFolderName(StorageUtilKt.getImageStorageDir())
                        .allowMultiple(true)
                        .build());
    }

    /**
     * Parses the form and builds all rows right away, so layout inflation happens inside the
     * constructor. A null easyImage falls back to the same configuration the short constructor
     * uses. With a null input_data nothing is parsed, fields stays null, and only the date and
     * time listeners are set up.
     */
    public CustomViewBuilder(Activity context, LayoutInflater inflater, CustomForm input_data, Fragment parent, ViewGroup target, EasyImage easyImage) {
        this.context = context;
        this.parent = parent;
        this.input_data = input_data;
        this.inflater = inflater;
        this.target = target;

        // Photo Picker
        if (easyImage != null) this.easyImage = easyImage;
        else
            this.easyImage = new EasyImage.Builder(context)
                    .setCopyImagesToPublicGalleryFolder(StorageUtilKt.getImageCopyToExternalStorage())
                    .setFolderName(StorageUtilKt.getImageStorageDir())
                    .allowMultiple(true)
                    .build();

        // Gson needs the target type at runtime; here it is simply Fields, wrapped in a TypeToken.
        Type listType = new TypeToken<Fields>() {
        }.getType();

        if (input_data != null) {
            formCode = input_data.code;


            // Options is an object type, and Gson fails when it meets a JSON array where an object
            // is expected. An empty field_options array is therefore rewritten to an empty object
            // before parsing. Only the exact text with no spaces around the colon matches.
            input_data.data = input_data.data.replace("\"field_options\":[]", "\"field_options\":{}");
            // Gson returns null for empty JSON input; the null checks below then skip building any
            // rows.
            fields = gson.fromJson(input_data.data, listType);
            if (fields != null && fields.fields != null) {
                Field f;

                //loop through all fields
                for (Field field : fields.fields) {
                    f = field;
                    // Null entries in the fields array are skipped, as is everything when inflater
                    // is null, since every instantiate method inflates a layout.
                    if (inflater != null && f != null) {
                        // Rows are built in array order. The order matters because each header
                        // replaces currentHeader for the rows that follow it.
                        switch (getTypeForData(f.field_type)) {
                            case CHECKBOX:
                                instantiateCheckBox(f);
                                break;
                            case RADIOGROUP:
                                instantiateRadioGroup(f);
                                break;
                            case DROPDOWN:
                                instantiateDropdown(f);
                                break;
                            case TEXT:
                                instantiateTextField(f);
                                break;
                            case SIGNATURE:
                                instantiateSignature(f);
                                break;
                            case PICTURE:
                                instantiatePicture(f);
                                break;
                            case HEADER:
                                instantiateHeader(f);
                                break;
                            case TEXTDISPLAY:
                                instantiateTextDisplay(f);
                                break;
                            case DATE:
                                instantiateDate(f);
                                break;
                            case DATETIME:
                                instantiateDateTime(f);
                                break;
                            case TIME:
                                instantiateTime(f);
                                break;
                            case TABLE:
                                instantiateTables(f);
                                break;
                            case NUMBER:
                                instantiateNumberField(f);
                                break;
                        }
                    }
                }
            }
        }
        // Creates the picker callbacks that the date and time rows read at click time. Clicks can
        // only happen after construction, so setting them up last still works.
        setDateAndTimeSetListeners();
    }

    /**
     * Tints the radio button when one is given, otherwise the checkbox, in both cases with
     * R.color.outsmart_secondary resolved from that button's own context. Passing null for both
     * throws a NullPointerException on check.getContext().
     */
    public static void setCheckBoxColor(AppCompatRadioButton radio, AppCompatCheckBox check, int checkedColorResId, int uncheckedColorResId) {

        if (radio != null) {
            CompoundButtonCompat.setButtonTintList(radio, ColorStateList.valueOf(ContextCompat.getColor(radio.getContext(), R.color.outsmart_secondary)));
        } else {
            CompoundButtonCompat.setButtonTintList(check, ColorStateList.valueOf(ContextCompat.getColor(check.getContext(), R.color.outsmart_secondary)));
        }
    }

    /**
     * Maps the JSON field_type string to one of the int constants. Switching on a String calls
     * hashCode, so a null type throws NullPointerException.
     */
    public static int getTypeForData(String f) {
        switch (f) {

            case "checkboxes":
                return CHECKBOX;
            case "radio":
                return RADIOGROUP;
            case "text":
                return TEXT;
            case "signature":
                return SIGNATURE;
            case "picture":
                return PICTURE;
            case "header":
                return HEADER;
            case "text_display":
                return TEXTDISPLAY;
            case "date":
                return DATE;
            case "datetime":
                return DATETIME;
            case "time":
                return TIME;
            case "table":
                return TABLE;
            case "page_break":
                return PAGEBREAK;
            case "number":
                return NUMBER;
        }

        // Any string not listed above becomes DROPDOWN, so an unknown type is rendered as a
        // dropdown over its options.
        return DROPDOWN;
    }

    /**
     * Builds a header row whose content container becomes currentHeader, so later rows nest inside
     * it until the next header. Copy and fold buttons are wired from the copyable and foldable
     * flags. The saved open or closed state is read through Helper when MainActivity.edit is set.
     */
    public void instantiateHeader(final Field field) {
        LinearLayout linearLayout = (LinearLayout) inflater.inflate(R.layout.extra_element_header, null);
        //set Title
        EditText title = linearLayout.findViewById(R.id.expand_button);
        title.setText(field.label);

        final ExpandableLayout expandableLayout = linearLayout.findViewById(R.id.expandable_layout);
        LinearLayout expandableLayoutContent = linearLayout.findViewById(R.id.expandable_layout_content);
        ImageButton copyHeaderBtn = linearLayout.findViewById(R.id.copyHeaderBtn);
        final ImageButton foldableBtn = linearLayout.findViewById(R.id.foldableBtn);

        // Only copyable == true shows a working copy button; null and false both hide it and clear
        // its listener.
        if (field.copyable != null) {
            if (field.copyable) {
                copyHeaderBtn.setOnClickListener(new MyOnCopyBtnListener(copyHeaderBtn, MainActivity.edit != null ? MainActivity.edit.getWorksheet_id() : null, formCode, field.cid, field));
            } else {
                copyHeaderBtn.setVisibility(View.GONE);
                copyHeaderBtn.setOnClickListener(null);
            }
        } else {
            copyHeaderBtn.setVisibility(View.GONE);
            copyHeaderBtn.setOnClickListener(null);
        }

        // Three cases apply. True applies the saved open or closed status, and false always
        // expands and ignores any saved status. Null takes the else branch, which also applies the
        // saved status but installs neither the arrow-updating listener nor the fold button click
        // handler, since both need a non-null foldable.
        if (field.foldable != null) {

            if (field.foldable) {
                title.setEnabled(true);
                // The placeholder matches neither open nor closed, so without MainActivity.edit
                // the section starts expanded.
                String collapseStatus = "error";
                if (MainActivity.edit != null)
                    collapseStatus = Helper.getHeaderCollapseStatus(context, MainActivity.edit.getWorksheet_id(), formCode, field.cid);
                if (collapseStatus.equals("open"))
                    expandableLayout.expand();
                else if (collapseStatus.equals("closed"))
                    expandableLayout.collapse();
                else
                    expandableLayout.expand();
            } else {
                expandableLayout.expand();
                title.setEnabled(true);
            }

            // Keeps the fold arrow in step with the layout: up while fully expanded, down for
            // every other state.
            expandableLayout.setOnExpansionUpdateListener(new ExpandableLayout.OnExpansionUpdateListener() {
                @Override
                public void onExpansionUpdate(float expansionFraction, int state) {
                    if (state == ExpandableLayout.State.EXPANDED)
                        foldableBtn.setImageResource(R.drawable.ic_arrow_up_black);
                    else
                        foldableBtn.setImageResource(R.drawable.ic_arrow_down_black);

                }
            });

        } else {
            expandableLayout.expand();
            title.setEnabled(true);

            String collapseStatus = "error";
            if (MainActivity.edit != null)
                collapseStatus = Helper.getHeaderCollapseStatus(context, MainActivity.edit.getWorksheet_id(), formCode, field.cid);
            if (collapseStatus.equals("open"))
                expandableLayout.expand();
            else if (collapseStatus.equals("closed"))
                expandableLayout.collapse();
            else
                expandableLayout.expand();
        }


        currentHeader = expandableLayoutContent;                // Indicates that all the next components should go under this

        // Header label editing and folding are wired only when MainActivity.edit is set, because
        // its worksheet id is part of the key for the persisted collapse status.
        if (MainActivity.edit != null) {

            title.addTextChangedListener(new TextChangedListener(field));                    // Update label when users types on Header
            if (field.foldable != null) {
                foldableBtn.setOnClickListener(new MyOnExpansionListener(expandableLayout, MainActivity.edit.getWorksheet_id(), formCode, field.cid));          // Shows the layout and saves the expand status
            }
        }
        // The header row goes only into created_views, never into a previous header's content, so
        // headers are siblings at the top level.
        created_views.add(linearLayout);
    }

    /**
     * Builds a checkbox row with one AppCompatCheckBox per option. Each box is bound to its own
     * Option object, so ticking it updates that option's checked flag.
     */
    public void instantiateCheckBox(Field field) {
        LinearLayout rijLayout = (LinearLayout) inflater.inflate(R.layout.extra_element_selectbox, null);
        LinearLayout optionContainer = rijLayout.findViewById(R.id.extraElementSubElementContainerSelect);
        TextView titel = rijLayout.findViewById(R.id.extraElementTitel);
        TextView omschrijving = rijLayout.findViewById(R.id.extraElementOmschrijving);
        // A trailing asterisk marks required fields; unlike the text-like rows, this title has no
        // colon.
        titel.setText(field.label + (field.required ? "*" : ""));
        omschrijving.setVisibility(View.GONE);

        // field_options.options must be non-null here; an empty list yields a titled row with no
        // boxes.
        for (final Option po : field.field_options.options) {
            AppCompatCheckBox cb = new AppCompatCheckBox(inflater.getContext());
            cb.setText(po.label);
            cb.setTextColor(ResourcesCompat.getColor(inflater.getContext().getResources(), R.color.apptheme_color_text_dark, null));
            // The listener is attached only after setChecked, so restoring the saved state does
            // not run it and does not mark the form changed.
            cb.setChecked(po.checked);
            // Every box in the row gets the same id; the row itself is identified by the cid tag
            // set just below.
            cb.setId(R.id.extra_element_checkbox);
            if (field.cid != null) {
                optionContainer.setTag(field.cid);
                rijLayout.setTag(field.cid);
            }
            setCheckBoxColor(null, cb, R.color.outsmart_secondary, R.color.outsmart_secondary);
            optionContainer.addView(cb);
            cb.setOnCheckedChangeListener(new MyOnCheckedChangeListener(po));
        }
        if (currentHeader != null) currentHeader.addView(rijLayout);
        created_views.add(rijLayout);
    }

    /**
     * Builds a single-choice row. Options become AppCompatRadioButtons in one RadioGroup, and each
     * is bound to its Option.
     */
    public void instantiateRadioGroup(Field field) {
        LinearLayout rijLayout = (LinearLayout) inflater.inflate(R.layout.extra_element_radiogroup, null);
        RadioGroup group = rijLayout.findViewById(R.id.extraElementSubElementContainerRadio);
        TextView titel = rijLayout.findViewById(R.id.extraElementTitel);
        if (field.cid != null) {
            group.setTag(field.cid);
            rijLayout.setTag(field.cid);
        }
        TextView omschrijving = rijLayout.findViewById(R.id.extraElementOmschrijving);
        titel.setText(field.label + (field.required ? "*" : ""));
        omschrijving.setVisibility(View.GONE);
        for (final Option po : field.field_options.options) {
            AppCompatRadioButton rb = new AppCompatRadioButton(inflater.getContext());
            rb.setText(po.label);
            rb.setTextColor(ResourcesCompat.getColor(inflater.getContext().getResources(), R.color.black, null));
            // The button joins the group before setChecked, so the group enforces a single choice.
            // If the data marks several options checked, checking a later one unchecks the earlier
            // button. That earlier button's listener, already attached, then stores false in its
            // Option and marks the form changed.
            group.addView(rb);
            rb.setChecked(po.checked);
            setCheckBoxColor(rb, null, R.color.outsmart_secondary, R.color.outsmart_secondary);
            rb.setOnCheckedChangeListener(new MyOnCheckedChangeListener(po));
        }
        if (currentHeader != null) currentHeader.addView(rijLayout);
        created_views.add(rijLayout);
    }

    /**
     * Signature pad with a clear button and a button to draw in a full screen dialog.
     */
    public void instantiateSignature(Field f) {
        LinearLayout rijLayout = (LinearLayout) inflater.inflate(R.layout.extra_element_signature, null);
        final SignaturePad mSignaturePad = rijLayout.findViewById(R.id.signature_pad);
        ImageButton clearButton = rijLayout.findViewById(R.id.clear_button);
        ImageButton expandButton = rijLayout.findViewById(R.id.expandButton);
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mSignaturePad.clear();
            }
        });
        expandButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                expandSignature(mSignaturePad);
            }
        });


        TextView title = rijLayout.findViewById(R.id.extraElementTitel);
        TextView description = rijLayout.findViewById(R.id.extraElementOmschrijving);
        title.setText(f.label + ": " + (f.required ? "*" : ""));
        description.setVisibility(View.GONE);

        if (f.cid != null) {
            mSignaturePad.setTag(f.cid);
            rijLayout.setTag(f.cid);
        }

        if (f.required) {
            description.setVisibility(View.GONE);
        }

        // The listener writes each finished stroke back into field_options.value as a Base64 PNG,
        // and clearing the pad empties the value.
        mSignaturePad.setOnSignedListener(new MySignaturePadOnSignedListener(mSignaturePad, f));

        // Load signature if it has been saved or is present
        if (f.field_options.value != null && !f.field_options.value.equals("")) {
            // Values may be stored with or without a PNG data-URL prefix. The prefix is stripped
            // so only the Base64 payload is decoded; onSigned itself stores the bare payload.
            String outputString = f.field_options.value.startsWith("data:image/png;base64,") ? f.field_options.value.replaceFirst("data:image/png;base64,", "") : f.field_options.value;
            // Flag 0 is Base64.DEFAULT, the same flag onSigned encodes with. Malformed input makes
            // decode throw IllegalArgumentException.
            byte[] decodedByte = Base64.decode(outputString, 0);
            Bitmap bmp = BitmapFactory.decodeByteArray(decodedByte, 0, decodedByte.length);
            // decodeByteArray returns null for bytes that are not an image, and in that case the
            // pad stays empty.
            if (bmp != null) mSignaturePad.setSignatureBitmap(bmp);
        }

        if (currentHeader != null) currentHeader.addView(rijLayout);

        created_views.add(rijLayout);
    }

    /**
     * Shows a full-screen dialog with a second SignaturePad seeded from the inline pad, and copies
     * the drawing back into the inline pad on dismiss. The screen orientation is locked to the
     * current one while the dialog is open and released to FULL_USER on dismiss.
     */
    private void expandSignature(SignaturePad mSignature) {
        final Dialog dialog = new Dialog(inflater.getContext(), android.R.style.Theme_DeviceDefault_Light_Dialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        final RelativeLayout layout = new RelativeLayout(inflater.getContext());
        layout.setBackgroundResource(R.color.apptheme_color_text_light);

        SignaturePad signature = new SignaturePad(inflater.getContext(), null);
        layout.addView(signature);

        layout.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Holding the orientation fixed while the dialog is open keeps the portrait check used for
        // the rotation below valid until dismiss.
        if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
            context.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        else context.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        // Any failure while copying the inline drawing in, such as a null bitmap reaching
        // createBitmap, is ignored, and the dialog opens with an empty pad.
        try {
            Bitmap dialogBitmap = mSignature.getSignatureBitmap();
            Display display = ((WindowManager) inflater.getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

            // In portrait, the inline drawing is turned 90 degrees for the dialog and turned back
            // by -90 on dismiss, so a round trip returns the strokes to their original
            // orientation.
            if (inflater.getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                Matrix matrix = new Matrix();

                matrix.postRotate(90);

                dialogBitmap = Bitmap.createBitmap(dialogBitmap, 0, 0, dialogBitmap.getWidth(), dialogBitmap.getHeight(), matrix, true);

            }
            if (dialogBitmap != null) {
                signature.setSignatureBitmap(dialogBitmap);
            }
        } catch (Exception e) {
        }

        dialog.setCancelable(true);
        dialog.setContentView(layout);
        dialog.setTitle(null);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface arg0) {

                // The dialog pad's drawing replaces the inline pad's content, after undoing the
                // portrait turn.
                Bitmap mbitmap = signature.getSignatureBitmap();

                if (inflater.getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                    Matrix matrix = new Matrix();
                    matrix.postRotate((float) -90);
                    mbitmap = Bitmap.createBitmap(mbitmap, 0, 0, mbitmap.getWidth(), mbitmap.getHeight(), matrix, false);
                }
                if (mbitmap != null) {
                    mSignature.setSignatureBitmap(mbitmap);
                }
                // Releases the orientation lock set when the dialog opened, so the user's rotation
                // setting applies again.
                context.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_USER);
            }
        });
        dialog.show();
    }

    /**
     * Offers four sources, and the array order must match the switch indices below: camera 0,
     * gallery 1, documents 2, sketch 3. pictureCid must already be set by the clicked picture row,
     * because every result is matched to a field through it.
     */
    public void pickPhoto() {
        CharSequence[] options = new CharSequence[]{
                context.getString(R.string.picture_camera),
                context.getString(R.string.picture_gallery),
                context.getString(R.string.picture_documents),
                context.getString(R.string.picture_sketch)
        };

        AlertDialog alertDialog = new AlertDialog.Builder(context)
                .setTitle(context.getString(R.string.picture_how_to_select))
                .setItems(options, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0:
                                onTakePhotoClicked();
                                break;
                            case 1:
                                onPickFromGaleryClicked();
                                break;
                            case 2:
                                onPickFromDocumentsClicked();
                                break;
                            case 3:
                                onCreateSketchClicked();
                        }
                    }
                }).create();
        alertDialog.setCancelable(true);
        alertDialog.show();
    }

    /**
     * Opens a blank full-screen SignaturePad as a sketch canvas. On dismiss, the drawing is saved
     * as a file and attached to the picture field named by pictureCid.
     */
    private void onCreateSketchClicked() {
        final Dialog dialog = new Dialog(context, android.R.style.Theme_DeviceDefault_Light_Dialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        final RelativeLayout layout = new RelativeLayout(context);
        layout.setBackgroundResource(R.color.apptheme_color_text_light);

        SignaturePad signature = new SignaturePad(context, null);
        layout.addView(signature);
        layout.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        dialog.setCancelable(true);
        dialog.setContentView(layout);
        dialog.setTitle(null);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface arg0) {
                // Retrieve signature bitmap
                Bitmap mbitmap = signature.getSignatureBitmap();

                // Portrait sketches are turned -90 degrees before saving, the same turn
                // expandSignature applies when leaving its dialog.
                if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                    Matrix matrix = new Matrix();
                    matrix.postRotate((float) -90);
                    mbitmap = Bitmap.createBitmap(mbitmap, 0, 0, mbitmap.getWidth(), mbitmap.getHeight(), matrix, true);
                }

                try {
                    // Create a new image file
                    File pictureRoot = new File(
                            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                            StorageUtilKt.getImageStorageDir()
                    );
                    // Files go under the public Pictures directory, in the sub-folder from
                    // StorageUtilKt.getImageStorageDir; mkdirs creates any missing parents.
                    if (!pictureRoot.exists()) pictureRoot.mkdirs();
                    // Timestamp to ensure unique filenames
                    String timestamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
                    // The timestamp has one-second precision and follows the IMG_ prefix, so names
                    // sort by creation time.
                    File photo = new File(pictureRoot + File.separator + "IMG_" + timestamp + ".jpg");
                    photo.createNewFile();

                    // Encode the sketch as PNG
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    // The bytes are PNG even though the name ends in .jpg. PNG is lossless, so the
                    // quality argument 0 has no effect.
                    mbitmap.compress(Bitmap.CompressFormat.PNG, 0, baos);
                    byte[] imageBytes = baos.toByteArray();

                    // Write the image bytes to the file
                    FileOutputStream out = new FileOutputStream(photo);
                    out.write(imageBytes);
                    out.flush();
                    out.close();
                    // Store the newly saved path to field_options.value
                    CustomViewBuilder.Field updateField = fields.findFieldWithCid(CustomViewBuilder.pictureCid);
                    // toURI().getPath() yields an absolute path. instantiatePicture later loads it
                    // as a local File, since the field has no url and the value contains no http.
                    updateField.field_options.value = photo.toURI().getPath();

                    // Show the sketch and reset static var
                    Picasso.get().load(new File(updateField.field_options.value)).into((ImageView) target.findViewWithTag(CustomViewBuilder.pictureCid));
                    // Cleared only after a successful save, so after a failure the cid stays set.
                    CustomViewBuilder.pictureCid = null;
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(context, "Failed to save sketch", Toast.LENGTH_SHORT).show();
                }
            }
        });
        dialog.show();
    }

    /**
     * Handles an image file picked or captured for the field named by pictureCid. It stores the
     * local path, shows the image, saves copies to device storage and, when online, uploads a
     * Base64 JPEG. Nothing happens when pictureCid is null or empty, so a result with no
     * requesting row is ignored.
     */
    public void onPhotoReturned(File photo) {
        if (pictureCid != null && !pictureCid.equals("")) {

            // The local path is stored first, so the field keeps the photo even when the upload
            // below is skipped or returns nothing.
            Field updateField = fields.findFieldWithCid(CustomViewBuilder.pictureCid);
            updateField.field_options.value = photo.toURI().getPath();

            // display the photo through Picasso
            Picasso.get()
                    .load(photo)
                    .resize(400, 400)
                    .centerInside()
                    .noFade()
                    .into((ImageView) target.findViewWithTag(CustomViewBuilder.pictureCid));

            // show the trash button now that a photo is present
            View markedForChangingView = target.findViewWithTag(CustomViewBuilder.pictureCid);
            // The trash button is found through the tagged view's parent, so it must be a sibling
            // of that view in the picture row layout.
            ViewGroup parentView = (ViewGroup) markedForChangingView.getParent();
            ImageButton hideImage = parentView.findViewById(R.id.thrashImage);
            hideImage.setVisibility(View.VISIBLE);

            // Two JPEG encodings are prepared: a large one used for upload and storage, and a
            // small thumbnail kept in WorksheetImage.
            ByteArrayOutputStream baostumb = new ByteArrayOutputStream();
            ByteArrayOutputStream baosimg = new ByteArrayOutputStream();


            // 1440 and 125 are target widths for decodeSampledBitmapFromResource; height follows
            // in proportion, capped at 2000 pixels.
            Bitmap bit = decodeSampledBitmapFromResource(photo.getAbsolutePath(), 1440);
            Bitmap bitthumb = decodeSampledBitmapFromResource(photo.getAbsolutePath(), 125);
            bit.compress(Bitmap.CompressFormat.JPEG, 90, baosimg);
            bitthumb.compress(Bitmap.CompressFormat.JPEG, 80, baostumb);


            // The extra copy through SaveExternalStorage is attempted only with the stored write
            // permission and on API 32 (S_V2) or lower. A failure only shows a toast.
            if (MainActivity.writePermissionGranted && Build.VERSION.SDK_INT <= Build.VERSION_CODES.S_V2) {
                SaveExternalStorage srvStorage = new SaveExternalStorage();
                boolean saveImageResult = srvStorage.savePhotoToExternalStorage(context, UUID.randomUUID().toString(), bit);

                if (!saveImageResult) {
                    Toast.makeText(context, "Failed to save photo", Toast.LENGTH_SHORT).show();
                }
            }

            // Runs for every photo regardless of the check above and writes a separate JPEG
            // through MediaStore.
            saveImageToSpecificFolder(bit, context);


            // The image starts as Base64 data. After an upload that returns a url, image holds the
            // server filename and thumb is dropped.
            WorksheetImage image = new WorksheetImage();
            image.setThumb(Base64.encodeToString(baostumb.toByteArray(), Base64.DEFAULT));
            image.setImage(Base64.encodeToString(baosimg.toByteArray(), Base64.DEFAULT));
            // Offline, the upload is skipped and the field keeps only the local path set above.
            // checkInternet(false) shows no dialog.
            if (checkInternet(false)) {
                UploadedImage uploadedImage = new UploadedImage(image.getTitle(), image.getImage());
                // The callback uses the cid captured at upload start, so a picture chosen
                // meanwhile for another field does not receive this result.
                final String uploadCid = CustomViewBuilder.pictureCid;
                new UploadImageManager().uploadImageToBackoffice(uploadedImage, result -> {
                    Field uploadField = fields.findFieldWithCid(uploadCid);
                    if (result != null) {
                        String imgurlAsync = result.getUrl();
                        if (imgurlAsync != null && !imgurlAsync.isEmpty()) {
                            image.setImage(result.getFilename()); //is now filename
                            image.setThumb(null);
                            image.setUrl(result.getUrl());
                            image.setTitle(result.getFilename());
                        }

                        Log.d("ImageUploadResult", "Filename: " + image.getTitle() + " ImageUrl: " + image.getUrl());
                        UploadedImage uploadResult = new UploadedImage(image.getTitle(), image.getUrl());
                        // When the result has a url, value becomes the server filename and url the
                        // server address. instantiatePicture prefers url over value on the next
                        // build.
                        if (uploadField != null && uploadField.field_options != null && uploadResult.getUrl() != null) {
                            uploadField.field_options.value = uploadResult.getFilename();
                            uploadField.field_options.url = uploadResult.getUrl();
                            Picasso.get()
                                    .load(uploadField.field_options.url)
                                    .resize(400, 400)
                                    .centerInside()
                                    .noFade()
                                    .into(((ImageView) target.findViewWithTag(uploadCid)));
                        } else {
                            Log.e("NullPointerException", "updateField or updateField.field_options is null");
                        }
                        // pictureCid is reset only when the upload returns a result and no other
                        // picture was requested meanwhile. When offline or when the result is
                        // null, it keeps the last cid.
                        if (uploadCid.equals(CustomViewBuilder.pictureCid)) CustomViewBuilder.pictureCid = null;
                    }
                    return null;
                });
            }
            // The form is flagged changed right away, without waiting for the upload. The static
            // activity is preferred, with a MultiPaneActivity context as fallback.
            if (activity != null && ((!activity.isDestroyed()))) {
                activity.setFormChanged(true);
            } else if (context != null && context instanceof MultiPaneActivity) {
                ((MultiPaneActivity) context).setFormChanged(true);
            }

        }
    }

    /**
     * Inserts a MediaStore image row under Pictures in the folder named by a string resource, then
     * writes the bitmap into it as JPEG at quality 90. Each call creates a new row named from the
     * current millisecond clock.
     */
    private void saveImageToSpecificFolder(Bitmap bitmap, Context context) {
        ContentValues contentValues = new ContentValues();
        contentValues.put(MediaStore.Images.Media.DISPLAY_NAME, "IMG_" + System.currentTimeMillis() + ".jpg");
        contentValues.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        contentValues.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/" + Utils.getString(R.string.fragment_cyrebexView_set_images_folder_name));


        // insert returns null when the row cannot be created, which leads to the last toast.
        Uri imageUri = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
        if (imageUri != null) {
            try (OutputStream fos = context.getContentResolver().openOutputStream(imageUri)) {
                if (fos != null) {
                    // A false return from compress is turned into an IOException, so it reaches
                    // the same cleanup as a write error.
                    if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos)) throw new IOException();
                    Toast.makeText(context, "Image saved", Toast.LENGTH_SHORT).show();
                }
            } catch (IOException e) {
                e.printStackTrace();
                // Deleting the row removes the half-written entry, so no empty image is left
                // behind.
                context.getContentResolver().delete(imageUri, null, null);
                Toast.makeText(context, "Failed to save image in folder", Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(context, "Failed to create new MediaStore record.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Returns true only when an active network exists and reports itself connected. With showAlert
     * it also shows a non-cancelable message whose only button closes it.
     */
    private boolean checkInternet(final boolean showAlert) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();

        if (activeNetwork == null || !activeNetwork.isConnected()) {
            if (showAlert) {
                new AlertDialog.Builder(context)
                        .setMessage(Utils.getString(R.string.no_internet_message))
                        .setCancelable(false)
                        .setPositiveButton(Utils.getString(R.string.main_close), (dialog, i) -> {
                            dialog.dismiss();
                        })
                        .create()
                        .show();
            }
            return false;
        }
        return true;
    }

    /**
     * Loads a file scaled to about size pixels wide, capped at 2000 pixels high, and rotated from
     * its EXIF tag. Example: a 4000x3000 photo with size 1440 stops sampling at inSampleSize 2,
     * giving 2000x1500. A scale of 0.72 then gives 1440x1080, which is under the cap.
     */
    private Bitmap decodeSampledBitmapFromResource(String pathName, int size) {

        // The file is first decoded at a power-of-two reduced size no narrower than size, so a
        // large photo does not need its full-size bitmap in memory.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(pathName, options);
        options.inSampleSize = 1;
        // The sample size doubles while the next halving would still be at least size wide. For
        // size 125 and width 4000, the widths 2000, 1000, 500, 250 and 125 all pass, so
        // inSampleSize ends at 32 and the decoded width is 125.
        while (options.outWidth / (options.inSampleSize * 2) >= size) {
            options.inSampleSize *= 2;
        }
        // The bounds-only pass decodes no pixels and only fills outWidth and outHeight for the
        // loop above. If the file cannot be decoded, the loop does not run and the decode below
        // returns null.
        options.inJustDecodeBounds = false;
        Bitmap bit = BitmapFactory.decodeFile(pathName, options);
        int width = bit.getWidth();
        int height = bit.getHeight();

        // calculate the scale
        float scaleWidth = ((float) size) / width;

        // to maintain proportionality
        float scaleHeight = scaleWidth;

        // Width decides the scale unless the scaled height would exceed 2000; then height decides.
        // Example: a 1000x8000 image needs no sampling. The width scale of 1.44 would give a
        // height of 11520, so both scales become 2000/8000 = 0.25 and the result is 250x2000.
        // Images narrower than size are enlarged.
        if (scaleHeight * height > 2000f) {
            scaleHeight = 2000f / height;
            scaleWidth = scaleHeight;
        }

        // createa matrix for the manipulation
        Matrix matrix = new Matrix();
        // resize the bit map
        matrix.postScale(scaleWidth, scaleHeight);

        // Rotation joins the scale in the same matrix. Only the normal, 90, 180 and 270 EXIF
        // values are handled. Other values, a missing tag or an EXIF read error leave the image
        // unrotated.
        int rotate = 0;
        try {
            ExifInterface exif = new ExifInterface(pathName);
            String orientString = exif.getAttribute(ExifInterface.TAG_ORIENTATION);

            if (orientString != null && orientString.equals(String.valueOf(ExifInterface.ORIENTATION_NORMAL)))
                matrix.postRotate(rotate);
            else if (orientString != null && orientString.equals(String.valueOf(ExifInterface.ORIENTATION_ROTATE_90)))
                matrix.postRotate(90f);
            else if (orientString != null && orientString.equals(String.valueOf(ExifInterface.ORIENTATION_ROTATE_180)))
                matrix.postRotate(180f);
            else if (orientString != null && orientString.equals(String.valueOf(ExifInterface.ORIENTATION_ROTATE_270)))
                matrix.postRotate(270f);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // recreate the new Bitmap
        return Bitmap.createBitmap(bit, 0, 0, width,
                height, matrix, false);
    }

    /**
     * Checks camera permission, plus write storage on API 28 and lower, before opening the camera.
     * When something is missing, it asks for the whole set through Nammu, opens the camera only
     * once granted, and shows a toast on refusal.
     */
    protected void onTakePhotoClicked() {
        boolean permissionGranted = false;

        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
            permissionGranted = ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        } else {
            permissionGranted = ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
        }

        if (permissionGranted) {
            openCamera();
        } else {
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) { //SDK 28
                Nammu.askForPermission(context, new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE}, new PermissionCallback() {
                    @Override
                    public void permissionGranted() {
                        openCamera();
                    }

                    @Override
                    public void permissionRefused() {
                        ToastHelper.makeText(context, context.getString(R.string.camera_permission_refused)).show();
                    }
                });
            } else {
                Nammu.askForPermission(context, new String[]{Manifest.permission.CAMERA}, new PermissionCallback() {
                    @Override
                    public void permissionGranted() {
                        openCamera();
                    }

                    @Override
                    public void permissionRefused() {
                        ToastHelper.makeText(context, context.getString(R.string.camera_permission_refused)).show();
                    }
                });

            }
        }
    }

    /**
     * Starting from the fragment when one is given lets the activity result go to that fragment
     * instead of the activity; the same choice is made for documents and gallery.
     */
    private void openCamera() {
        if (parent != null) {
            easyImage.openCameraForImage(parent);
        } else {
            easyImage.openCameraForImage(context);
        }

    }

    // Select a Photo from the Documents
    protected void onPickFromDocumentsClicked() {
        if (parent != null) {
            easyImage.openDocuments(parent);
        } else
            easyImage.openDocuments(context);
    }

    // Select a Photo from the Galery/Gallery
    protected void onPickFromGaleryClicked() {
        if (parent != null) {
            easyImage.openGallery(parent);
        } else
            easyImage.openGallery(context);
    }

    /**
     * Builds a picture row with a thumbnail that opens full screen, a button to get a picture, a
     * trash button and a description box. Both the thumbnail and the take button carry the field's
     * cid as tag.
     */
    public void instantiatePicture(Field f) {

        LinearLayout rijLayout = (LinearLayout) inflater.inflate(R.layout.extra_element_picture, null);
        ImageView container = rijLayout.findViewById(R.id.thumbnail);
        container.setOnClickListener(new FullScreenImage(inflater.getContext()));
        container.setTag(f.cid);
        TextView titel = rijLayout.findViewById(R.id.extraElementTitel);
        if (f.cid != null) container.setTag(f.cid);
        ImageButton takeImage = rijLayout.findViewById(R.id.takeImage);
        takeImage.setTag(f.cid);
        takeImage.setOnClickListener(new CustomViewPictureClickListener(f));
        ImageButton hideImage = rijLayout.findViewById(R.id.thrashImage);
        EditText imageDescription = rijLayout.findViewById(R.id.extraElementDescription);
        titel.setText(f.label + ": " + (f.required ? "*" : ""));

        // A missing field_options or description is ignored here; setText with null shows an empty
        // box.
        try {
            imageDescription.setText(f.field_options.description);
        } catch (Exception ex) {

        }

        imageDescription.addTextChangedListener(new CustomViewPictureTextWatcher(f));

        // Three sources are checked in order: a server url, a value containing http, and otherwise
        // a local file path. A field with both a url and a value shows the url.
        if (f.field_options.value != null && !f.field_options.value.equals("")) {
            if (f.field_options.url != null && !f.field_options.url.isEmpty()) {
                Picasso.get()
                        .load(f.field_options.url)
                        .resize(400, 400)
                        .centerInside()
                        .noFade()
                        .into(container);
            } else if (f.field_options.value.contains("http")) {
                Picasso.get()
                        .load(f.field_options.value)
                        .resize(400, 400)
                        .centerInside()
                        .noFade()
                        .into(container);
            } else {
                Picasso.get()
                        .load(new File(f.field_options.value))
                        .resize(400, 400)
                        .centerInside()
                        .noFade()
                        .into(container);
            }

            hideImage.setOnClickListener(new TrashClickListener(f, takeImage, container));

            // With a picture present the take button hides, while the trash button keeps the
            // visibility set in the layout.
            takeImage.setVisibility(View.GONE);
        } else {
            // The trash listener is wired even while the button is hidden, because onPhotoReturned
            // only makes the button visible and relies on this listener being present.
            hideImage.setVisibility(View.GONE);
            hideImage.setOnClickListener(new TrashClickListener(f, takeImage, container));
            takeImage.setVisibility(View.VISIBLE);
        }

        if (currentHeader != null) currentHeader.addView(rijLayout);

        created_views.add(rijLayout);
    }

    /**
     * Builds a free-text row whose EditText writes every change into field_options.value and
     * re-serializes the form.
     */
    public void instantiateTextField(Field field) {
        LinearLayout rijLayout = (LinearLayout) inflater.inflate(R.layout.extra_element_text, null);
        EditText edittext = rijLayout.findViewById(R.id.extraElementEditText);
        TextInputLayout editLabel = rijLayout.findViewById(R.id.extraElementEditLabel);
        if (field.cid != null) {
            edittext.setTag(field.cid);
            rijLayout.setTag(field.cid);
        }
        TextView titel = rijLayout.findViewById(R.id.extraElementTitel);
        TextView omschrijving = rijLayout.findViewById(R.id.extraElementOmschrijving);
        titel.setText(field.label + ": " + (field.required ? "*" : ""));
        omschrijving.setVisibility(View.GONE);

        // A null multiline counts as single line.
        if (field.field_options.multiline != null && field.field_options.multiline) edittext.setSingleLine(false);
        else {
            edittext.setSingleLine(true);
            edittext.setMaxLines(1);
        }
        edittext.setHint(context.getString(R.string.placeholder_fill_in_text));
        if (field.required) {
            omschrijving.setVisibility(View.GONE);
        }

        // The watcher is attached before the saved text is restored, so setText runs it. value is
        // rewritten with the same text and input_data.data is re-serialized during the build.
        edittext.addTextChangedListener(new CustomerTextWatcher(field));
        if (field.field_options.value != null && !field.field_options.value.equals("")) edittext.setText(field.field_options.value);

        if (currentHeader != null) currentHeader.addView(rijLayout);
        created_views.add(rijLayout);
    }

    /**
     * Builds a date row from the text layout. The EditText cannot take focus, so no keyboard
     * appears, and a click opens a date picker whose result goes through vanafdate to
     * updateDatumLabel.
     */
    public void instantiateDate(Field field) {

        // Inflate the layout
        LinearLayout rijLayout = (LinearLayout) inflater.inflate(R.layout.extra_element_text, null);
        // get the edittext and put setOnClickListener
        final EditText editText = rijLayout.findViewById(R.id.extraElementEditText);
        TextInputLayout editLabel = rijLayout.findViewById(R.id.extraElementEditLabel);
        if (field.cid != null) {
            editText.setTag(field.cid);
            rijLayout.setTag(field.cid);
        }
        TextView title = rijLayout.findViewById(R.id.extraElementTitel);
        TextView description = rijLayout.findViewById(R.id.extraElementOmschrijving);
        title.setText(field.label + ": " + (field.required ? "*" : ""));

        // Hide the description
        description.setVisibility(View.GONE);

        editText.setFocusable(false);
        editText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The shared callbacks write into whichever field was clicked last, so this must
                // be set before the picker opens.
                chosenDateField = editText;

                // Opens at the shared vanafcal, which holds the last date picked in any row, not
                // this row's saved value.
                Calendar curr = vanafcal;
                DatePickerDialog datePicker = DatePickerDialog.newInstance(vanafdate, curr.get(Calendar.YEAR), curr.get(Calendar.MONTH), curr.get(Calendar.DAY_OF_MONTH));
                datePicker.setAccentColor(ContextCompat.getColor(context, R.color.outsmart_secondary));

                // The picker is shown through the static activity's FragmentManager when
                // available, otherwise through the context's.
                if (activity != null && ((!activity.isDestroyed()))) {
                    datePicker.show(activity.getFragmentManager(), CustomViewBuilder.TAG_DATE_PICKER);
                } else if (context != null) {
                    datePicker.show(context.getFragmentManager(), CustomViewBuilder.TAG_DATE_PICKER);
                }
            }
        });

        // For date rows, multiline allows up to three lines.
        if (field.field_options.multiline != null && field.field_options.multiline) {
            editText.setSingleLine(false);
            editText.setMaxLines(3);
        } else {
            editText.setSingleLine(true);
            editText.setMaxLines(1);
        }
        editText.setHint(context.getString(R.string.placeholder_fill_in_date));

        if (field.required) {
            description.setVisibility(View.GONE);
        }

        // As in instantiateTextField, restoring the saved text below runs this watcher once during
        // the build.
        editText.addTextChangedListener(new CustomerTextWatcher(field));
        if (field.field_options.value != null && !field.field_options.value.equals("")) editText.setText(field.field_options.value);

        if (currentHeader != null) currentHeader.addView(rijLayout);
        created_views.add(rijLayout);

    }

    /**
     * Builds a time row. A click opens a 24-hour TimePickerDialog whose result goes through the
     * time listener to updateTijdLabel as HH:mm.
     */
    public void instantiateTime(Field field) {

        // Inflate the layout
        LinearLayout rijLayout = (LinearLayout) inflater.inflate(R.layout.extra_element_text, null);
        // get the edittext and put setOnClickListener
        final EditText editText = rijLayout.findViewById(R.id.extraElementEditText);
        TextInputLayout editLabel = rijLayout.findViewById(R.id.extraElementEditLabel);
        if (field.cid != null) {
            editText.setTag(field.cid);
            rijLayout.setTag(field.cid);
        }
        TextView title = rijLayout.findViewById(R.id.extraElementTitel);
        TextView description = rijLayout.findViewById(R.id.extraElementOmschrijving);
        title.setText(field.label + ": " + (field.required ? "*" : ""));

        // Hide the description
        description.setVisibility(View.GONE);

        editText.setFocusable(false);
        editText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chosenDateField = editText;

                Calendar curr = tijd;
                // The initial hour and minute come from tijd, which holds the builder's creation
                // time.
                TimePickerDialog timePickerDialog = TimePickerDialog.newInstance(time, curr.get(Calendar.HOUR_OF_DAY), curr.get(Calendar.MINUTE), true);

                timePickerDialog.vibrate(false);
                if (activity != null && ((!activity.isDestroyed()))) {
                    // setTimeInterval takes hour, minute and second steps: one hour, the minute
                    // step from Helper.timeInterval, and 60 seconds, which leaves 0 as the only
                    // second.
                    timePickerDialog.setTimeInterval(1, Helper.timeInterval(activity, -1), 60);
                } else if (context != null) {
                    timePickerDialog.setTimeInterval(1, Helper.timeInterval(context, -1), 60);
                }

                timePickerDialog.setAccentColor(ContextCompat.getColor(context, R.color.outsmart_secondary));
                if (activity != null && ((!activity.isDestroyed()))) {
                    timePickerDialog.show(activity.getFragmentManager(), TAG_TIME_PICKER);
                } else if (context != null) {
                    timePickerDialog.show(context.getFragmentManager(), TAG_TIME_PICKER);
                }
            }
        });

        if (field.field_options.multiline != null && field.field_options.multiline) {
            editText.setSingleLine(false);
            editText.setMaxLines(3);
        } else {
            editText.setSingleLine(true);
            editText.setMaxLines(1);
        }
        editText.setHint(context.getString(R.string.placeholder_fill_in_time));

        if (field.required) {
            description.setVisibility(View.GONE);
        }

        editText.addTextChangedListener(new CustomerTextWatcher(field));
        if (field.field_options.value != null && !field.field_options.value.equals("")) editText.setText(field.field_options.value);

        if (currentHeader != null) currentHeader.addView(rijLayout);
        created_views.add(rijLayout);

    }

    /**
     * Builds a date-and-time row. A click opens a date picker whose vanafdatetime listener then
     * opens a time picker, and the time listener writes both into the field as dd-MM-yyyy HH:mm.
     */
    public void instantiateDateTime(Field field) {

        // Inflate the layout
        LinearLayout rijLayout = (LinearLayout) inflater.inflate(R.layout.extra_element_text, null);
        // get the edittext and put setOnClickListener
        final EditText editText = rijLayout.findViewById(R.id.extraElementEditText);
        TextInputLayout editLabel = rijLayout.findViewById(R.id.extraElementEditLabel);
        if (field.cid != null) {
            editText.setTag(field.cid);
            rijLayout.setTag(field.cid);
        }
        TextView title = rijLayout.findViewById(R.id.extraElementTitel);
        TextView description = rijLayout.findViewById(R.id.extraElementOmschrijving);
        title.setText(field.label + ": " + (field.required ? "*" : ""));

        // Hide the description
        description.setVisibility(View.GONE);

        editText.setFocusable(false);
        editText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chosenDateField = editText;

                Calendar curr = vanafcal;
                DatePickerDialog datePicker = DatePickerDialog.newInstance(vanafdatetime, curr.get(Calendar.YEAR), curr.get(Calendar.MONTH), curr.get(Calendar.DAY_OF_MONTH));

                datePicker.setAccentColor(ContextCompat.getColor(context, R.color.outsmart_secondary));
                if (activity != null && ((!activity.isDestroyed()))) {
                    datePicker.show(activity.getFragmentManager(), TAG_DATE_PICKER);
                } else if (context != null) {
                    datePicker.show(context.getFragmentManager(), TAG_DATE_PICKER);
                }
            }
        });

        if (field.field_options.multiline != null && field.field_options.multiline) {
            editText.setSingleLine(false);
            editText.setMaxLines(3);
        } else {
            editText.setSingleLine(true);
            editText.setMaxLines(1);
        }
        editText.setHint(context.getString(R.string.placeholder_fill_in_date_and_time));

        if (field.required) {
            description.setVisibility(View.GONE);
        }

        editText.addTextChangedListener(new CustomerTextWatcher(field));
        if (field.field_options.value != null && !field.field_options.value.equals("")) editText.setText(field.field_options.value);

        if (currentHeader != null) currentHeader.addView(rijLayout);
        created_views.add(rijLayout);

    }

    /**
     * Builds a display-only text row. The watcher still copies any text set on it into
     * field_options.value, so restoring the saved value writes it back unchanged.
     */
    public void instantiateTextDisplay(Field field) {
        LinearLayout rijLayout = (LinearLayout) inflater.inflate(R.layout.extra_element_text_display, null);
        TextView edittext = rijLayout.findViewById(R.id.extraElementTextView);
        if (field.cid != null) {
            edittext.setTag(field.cid);
            rijLayout.setTag(field.cid);
        }
        TextView titel = rijLayout.findViewById(R.id.extraElementTitel);
        TextView omschrijving = rijLayout.findViewById(R.id.extraElementOmschrijving);
        titel.setText(field.label + ": " + (field.required ? "*" : ""));
        omschrijving.setVisibility(View.GONE);

        if (field.field_options.multiline != null && field.field_options.multiline) {
            edittext.setSingleLine(false);
            edittext.setMaxLines(3);
        } else {
            edittext.setSingleLine(true);
            edittext.setMaxLines(1);
        }
        edittext.addTextChangedListener(new CustomerTextWatcher(field));
        if (field.field_options.value != null && !field.field_options.value.equals("")) edittext.setText(field.field_options.value);

        if (currentHeader != null) currentHeader.addView(rijLayout);
        created_views.add(rijLayout);
    }

    /**
     * Builds a dropdown row. A --- placeholder option is put first when the options lack one, the
     * field's option list is rewritten in place, and the spinner shows the labels. Selecting an
     * entry marks only that Option checked.
     */
    public void instantiateDropdown(Field f) {

        LinearLayout rijLayout = (LinearLayout) inflater.inflate(R.layout.extra_element_spinner, null);
        Spinner spinner = rijLayout.findViewById(R.id.extraElementSubElementContainerDropdown);
        LinearLayout spinnerContainer = rijLayout.findViewById(R.id.extraElementSubElementDropdownContainer);
        TextView titel = rijLayout.findViewById(R.id.extraElementTitel);
        TextView omschrijving = rijLayout.findViewById(R.id.extraElementOmschrijving);
        titel.setText(f.label + (f.required ? "*" : ""));
        omschrijving.setVisibility(View.GONE);
        if (f.cid != null) {
            spinner.setTag(f.cid);
            rijLayout.setTag(f.cid);
        }

        List<Option> newOptions = new ArrayList<>();
        List<String> newSelectOptions = new ArrayList<>();
        // The placeholder starts checked, so a form with no checked option shows --- selected.
        Option nullOption = new Option();
        nullOption.label = "---";
        nullOption.checked = true;

        // This checks if the '---' has been set
        // If it is not the case, then it is added to the list of options.
        Boolean contains = false;
        // The placeholder stays in the model and is serialized with it, so later builds find it
        // here and do not add a second one.
        for (Option existing : f.field_options.options) {
            if (existing.label.equals(nullOption.label)) {
                contains = true;
            }
        }
        if (!contains) {
            newOptions.add(nullOption);
        }

        // Append all the other options to the nullOption
        for (Option o : f.field_options.options) {
            newOptions.add(o);
        }

        // The same list object is refilled rather than replaced, so every holder of
        // f.field_options.options sees the new order.
        f.field_options.options.clear();
        for (Option o : newOptions) {
            f.field_options.options.add(o);
        }

        for (Option o : f.field_options.options) {
            newSelectOptions.add(o.label);
        }

        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(inflater.getContext(), R.layout.my_form_spinner_text, newSelectOptions);
        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_list_item_1);
        spinner.setAdapter(spinnerArrayAdapter);

        // Clears the container's background on each selection and moves the checked mark to the
        // chosen position. Positions line up because the adapter labels were built from this same
        // list.
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                spinnerContainer.setBackgroundResource(0);
                spinnerContainer.setBackground(null);
                for (Option o : f.field_options.options) o.checked = false;
                f.field_options.options.get(position).checked = true;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });


        //Set activated spinnerOption from db
        for (Option o : f.field_options.options) {
            // Each checked option calls setSelection in turn, so the last checked one wins.
            // Example: [A, B checked] becomes [--- checked, A, B checked], positions 0 and then 2
            // are selected, and B shows. When the spinner reports that selection, only B stays
            // checked. getPosition returns the first matching label, so duplicate labels select
            // the first.
            if (o.checked) spinner.setSelection(spinnerArrayAdapter.getPosition(o.label));
        }


        if (currentHeader != null) currentHeader.addView(rijLayout);
        created_views.add(rijLayout);
    }

    /**
     * To get a simple boolean to check for existence of data
     */
    public boolean isLayoutInstantiated() {
        // True once at least one row was built; an empty or null form leaves it false.
        if (created_views.size() == 0) return false;
        return true;
    }

    /**
     * Builds a table row around a FormTableLayout and wires its add and delete buttons.
     * field_options.value chooses a horizontal table when it is exactly horizontal and a vertical
     * one for any other value.
     */
    public void instantiateTables(Field field) {
        isHorizontal = field.field_options.value.equals("horizontal");
        LinearLayout rijLayout = (LinearLayout) inflater.inflate(R.layout.extra_element_tables, null);
        LinearLayout tableContainer = rijLayout.findViewById(R.id.extraElementTableContainer);
        final Button extraElementAddRow = rijLayout.findViewById(R.id.extraElementAddRow);
        final Button deleteLastRowBtn = rijLayout.findViewById(R.id.deleteLastRowBtn);
        TextView titel = rijLayout.findViewById(R.id.extraElementTitel);

        titel.setText(field.label + ": " + (field.required ? "*" : ""));
        final FormTableLayout table = new FormTableLayout(context, field, this);
        tableContainer.addView(table);
        if (field.cid != null) {
            tableContainer.setTag(field.cid);
            rijLayout.setTag(field.cid);
        }

        if (currentHeader != null) currentHeader.addView(rijLayout);
        created_views.add(rijLayout);
        // The delete button is made visible only when the table reports something deletable. Its
        // text names a row for horizontal tables and a column for vertical ones.
        if (isHorizontal) {
            if (table.showDeleteBtn()) {
                deleteLastRowBtn.setText(context.getString(R.string.btn_delete_last_table_row));
                deleteLastRowBtn.setVisibility(View.VISIBLE);
            }
        } else {
            if (table.showDeleteVerticalBtn()) {
                deleteLastRowBtn.setText(context.getString(R.string.btn_delete_last_table_column));
                deleteLastRowBtn.setVisibility(View.VISIBLE);
            }
        }

        extraElementAddRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The orientation is read from the field on every click rather than from
                // isHorizontal, which a later table would have overwritten.
                if (field.field_options.value.equals("horizontal")) {      // The horizontal table is used
                    table.addNewRow();
                    if (table.showDeleteBtn()) {
                        deleteLastRowBtn.setText(context.getString(R.string.btn_delete_last_table_row));
                        deleteLastRowBtn.setVisibility(View.VISIBLE);
                    }
                } else {                                                     // vertical table is used:
                    table.addNewVerticalRow();
                    if (table.showDeleteVerticalBtn()) {
                        deleteLastRowBtn.setText(context.getString(R.string.btn_delete_last_table_column));
                        deleteLastRowBtn.setVisibility(View.VISIBLE);
                    }
                }
            }
        });

        // After each deletion, the button hides once the table reports nothing left to delete.
        deleteLastRowBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (field.field_options.value.equals("horizontal")) {
                    table.deleteLastRow();
                    if (!table.showDeleteBtn()) {
                        deleteLastRowBtn.setVisibility(View.GONE);
                    }
                } else {
                    table.deleteLastVerticalRow();
                    if (!table.showDeleteVerticalBtn()) {
                        deleteLastRowBtn.setVisibility(View.GONE);
                    }
                }
            }
        });
    }

    /**
     * Same flow as instantiateTextField, but with the number layout and hint. The value is stored
     * as the typed string and is not parsed.
     */
    public void instantiateNumberField(Field field) {
        LinearLayout rijLayout = (LinearLayout) inflater.inflate(R.layout.extra_element_number, null);
        EditText edittext = rijLayout.findViewById(R.id.extraElementEditText);
        TextInputLayout editLabel = rijLayout.findViewById(R.id.extraElementEditLabel);
        if (field.cid != null) {
            edittext.setTag(field.cid);
            rijLayout.setTag(field.cid);
        }
        TextView titel = rijLayout.findViewById(R.id.extraElementTitel);
        TextView omschrijving = rijLayout.findViewById(R.id.extraElementOmschrijving);
        titel.setText(field.label + ": " + (field.required ? "*" : ""));
        omschrijving.setVisibility(View.GONE);


        edittext.setHint(context.getString(R.string.placeholder_fill_in_number));
        if (field.required) {
            omschrijving.setVisibility(View.GONE);
        }

        // Watch text changes in real time
        edittext.addTextChangedListener(new CustomerTextWatcher(field));
        if (field.field_options.value != null && !field.field_options.value.equals("")) {
            edittext.setText(field.field_options.value);
        }
        if (currentHeader != null) currentHeader.addView(rijLayout);
        created_views.add(rijLayout);
    }

    /**
     * Returns the live list, not a copy, so changes made by the caller affect
     * isLayoutInstantiated.
     */
    public List<LinearLayout> getInstantiatedLayout() {
        return created_views;
    }

    /**
     * Serializes the current fields to JSON.
     */
    public String saveInstance() {

        // Serializes the whole fields tree, so every call is a full pass over the form. The JSON
        // has the shape the constructor parses, and null members are left out, which is Gson's
        // default.
        Log.d("Gesaved!", "Save uitgevoerd.");
        return gson.toJson(fields);
    }

    /**
     * Pushes the current model into input_data.data and flags the form changed. It saves the whole
     * form, not only tables.
     */
    public void saveTables() {
        input_data.data = saveInstance();
        if ((activity != null) && ((!activity.isDestroyed()))) {
            activity.setFormChanged(true);
        } else if (context != null && context instanceof MultiPaneActivity) {
            ((MultiPaneActivity) context).setFormChanged(true);
        }
    }

    /**
     * Builds the four picker callbacks. Date and datetime write year, month and day into vanafcal,
     * and datetime then opens a time picker. Both time callbacks write hour and minute into
     * vanafcal. Each ends in a label updater that formats vanafcal into chosenDateField.
     */
    public void setDateAndTimeSetListeners() {
        vanafdate = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {

                // monthOfYear is zero-based like Calendar.MONTH, so it is stored without
                // adjustment.
                vanafcal.set(Calendar.YEAR, year);
                vanafcal.set(Calendar.MONTH, monthOfYear);
                vanafcal.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                updateDatumLabel();

            }
        };

        vanafdatetime = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {

                vanafcal.set(Calendar.YEAR, year);
                vanafcal.set(Calendar.MONTH, monthOfYear);
                vanafcal.set(Calendar.DAY_OF_MONTH, dayOfMonth);

                // The time picker opens at starttijd, the builder's creation time, not at any time
                // picked before.
                TimePickerDialog timePickerDialog = TimePickerDialog.newInstance(starttime, starttijd.get(Calendar.HOUR_OF_DAY), starttijd.get(Calendar.MINUTE), true);
                timePickerDialog.vibrate(false);
                if (activity != null && ((!activity.isDestroyed()))) {
                    timePickerDialog.setTimeInterval(1, Helper.timeInterval(activity, -1), 60);
                } else if (context != null) {
                    timePickerDialog.setTimeInterval(1, Helper.timeInterval(context, -1), 60);
                }


                timePickerDialog.setAccentColor(ContextCompat.getColor(context, R.color.outsmart_secondary));
                if (activity != null && ((!activity.isDestroyed()))) {
                    timePickerDialog.show(activity.getFragmentManager(), TAG_TIME_PICKER);
                } else if (context != null) {
                    timePickerDialog.show(context.getFragmentManager(), TAG_TIME_PICKER);
                }

            }
        };

        starttime = new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePickerDialog view, int hour, int minute, int second) {
                // Seconds from the picker are ignored, and vanafcal keeps whatever seconds it had;
                // the HH:mm formats do not show them.
                vanafcal.set(Calendar.HOUR_OF_DAY, hour);
                vanafcal.set(Calendar.MINUTE, minute);
                updateDatumTijdLabel();
            }
        };

        time = new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePickerDialog view, int hour, int minute, int second) {
                vanafcal.set(Calendar.HOUR_OF_DAY, hour);
                vanafcal.set(Calendar.MINUTE, minute);
                updateTijdLabel();
            }
        };
    }

    /**
     * Set on each date, time or datetime click. It stays null until the first click, and while it
     * is null the label updaters do nothing.
     */
    private EditText chosenDateField;  // used to update the response of the dialog
    private DatePickerDialog.OnDateSetListener vanafdate;
    private DatePickerDialog.OnDateSetListener vanafdatetime;
    private TimePickerDialog.OnTimeSetListener starttime;
    private TimePickerDialog.OnTimeSetListener time;

    private void updateDatumLabel() {
        String myFormat = "dd-MM-yyyy";
        // Locale.ENGLISH keeps ASCII digits whatever the device locale is.
        SimpleDateFormat sdf = new SimpleDateFormat(myFormat, Locale.ENGLISH);
        if (chosenDateField != null) {
            chosenDateField.setText(sdf.format(vanafcal.getTime()));
            // Clears any validation error shown on the field, since it now has a value.
            chosenDateField.setError(null);
        }
    }

    private void updateDatumTijdLabel() {
        String myFormat = "dd-MM-yyyy HH:mm";
        SimpleDateFormat sdf = new SimpleDateFormat(myFormat, Locale.ENGLISH);
        if (chosenDateField != null) {
            chosenDateField.setText(sdf.format(vanafcal.getTime()));
            chosenDateField.setError(null);
        }
    }

    private void updateTijdLabel() {
        // HH is the 24-hour clock, so hour 9 and minute 5 give 09:05, and hour 21 and minute 30
        // give 21:30.
        String myFormat = "HH:mm";
        SimpleDateFormat sdf = new SimpleDateFormat(myFormat, Locale.ENGLISH);
        if (chosenDateField != null) {
            chosenDateField.setText(sdf.format(vanafcal.getTime()));
            chosenDateField.setError(null);
        }
    }

    /**
     * Gson model of a form: a container with a list of fields, each with its options.
     */
    public class Fields {

        /**
         * The JSON root object; only its fields array is mapped.
         */
        @SerializedName("fields")
        public List<Field> fields;


        public Fields() {
        }

        /**
         * Return the field in {fields} which has corresponding cid value with the {cid}
         */
        public Field findFieldWithCid(String cid) {
            // Linear search returning the first field whose cid equals the argument. Fields with a
            // null cid are skipped, and a null list, a null argument or no match gives null.
            if (fields != null) {
                for (Field f : fields) {
                    if (f.cid != null) {
                        if (f.cid.equals(cid)) {
                            return f;
                        }
                    }
                }
            }
            return null;
        }


    }

    /**
     * One form element; each member maps to the JSON key named in its annotation. required is a
     * primitive, so a missing key reads as false, while copyable, foldable and hide_on_form are
     * Boolean and stay null when absent.
     */
    public class Field {

        @SerializedName("label")

        public String label;
        @SerializedName("field_type")

        public String field_type;
        @SerializedName("field_options")

        public Options field_options;
        @SerializedName("copyable")

        public Boolean copyable;
        @SerializedName("required")

        public boolean required;
        @SerializedName("foldable")

        public Boolean foldable;
        @SerializedName("hide_on_form")

        public Boolean hide_on_form;
        @SerializedName("cid")

        public String cid;


        /**
         * Copy used by MyOnCopyBtnListener. Every member is taken from f except cid, which becomes
         * c_ plus the given index (a UUID string there), so each copy is addressed on its own.
         */
        public Field(Field f, String index) {
            this.label = f.label;
            this.field_type = f.field_type;
            // field_options is the same object as in f, not a newly built Options.
            this.field_options = f.field_options;
            this.copyable = f.copyable;
            this.required = f.required;
            this.foldable = f.foldable;
            this.hide_on_form = f.hide_on_form;
            this.cid = "c_" + index;
        }
    }

    /**
     * Per-field payload. value holds the entered data in a form that depends on the type: text, a
     * Base64 PNG for signatures, a path or server filename for pictures, or the layout word for
     * tables.
     */
    public class Options {

        @SerializedName("multiline")

        public Boolean multiline;
        @SerializedName("description")

        public String description;
        @SerializedName("value")

        public String value;  // data is saved here
        @SerializedName("url")

        public String url;
        @Since(1.0)

        public String data;
        @SerializedName("options")            // Options are checkboxes, radiobuttons or selectboxes (dropdown)

        public List<Option> options;

        public Options() {
        }
    }

    /**
     * One choice of a checkbox, radio or dropdown field; checked carries the selection and is
     * rewritten by their listeners.
     */
    public class Option {

        @SerializedName("label")

        public String label;
        @SerializedName("checked")

        public boolean checked;
        @SerializedName("values")

        public List<String> values = null;

        public Option() {
        }
    }

    /**
     * Plain holder for an upload result's filename and url, both set once in the constructor.
     */
    public class ResultImage {

        private String filename;
        private String url;

        public ResultImage(String filename, String url) {
            this.filename = filename;
            this.url = url;
        }

        public String getFilename() {
            return filename;
        }

        public String getUrl() {
            return url;
        }
    }

    public interface ImageUploadCallback {
        void onImageUploaded(ResultImage image);
    }

    // **************************************************** LISTENERS ************************************************************


    /**
     * Used by the EditText associated to the label of the header.
     */
    public class TextChangedListener implements TextWatcher {

        Field field;

        public TextChangedListener(Field f) {
            this.field = f;
        }

        public void beforeTextChanged(CharSequence s, int start,
                                      int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start,
                                  int before, int count) {
        }

        /**
         * Writes the edited header title into the Field's label on every change. input_data.data
         * is not re-serialized here, so the new label reaches it with the next saveInstance call
         * from another listener.
         */
        public void afterTextChanged(Editable cs) {

            this.field.label = cs.toString();
        }
    }

    /**
     * Custom clicklistener for Header.
     * When clicked:
     * - expands/collapses the view and
     * - saves the expand status
     */
    public class MyOnExpansionListener implements View.OnClickListener {
        ExpandableLayout expandableLayout;
        String worksheetId;
        String formCode;
        String cid;

        public MyOnExpansionListener(ExpandableLayout expandableLayout, String worksheetId, String formCode, String cid) {
            this.expandableLayout = expandableLayout;

            this.worksheetId = worksheetId;
            this.formCode = formCode;
            this.cid = cid;
        }

        @Override
        public void onClick(View v) {
            // Toggles the section and stores the new state through Helper under the worksheet,
            // form code and header cid, the same key instantiateHeader reads when rebuilding.
            if (expandableLayout.isExpanded()) {
                expandableLayout.collapse();
                Helper.setHeaderCollapseStatus(context, worksheetId, formCode, cid, "closed"); // Save locally
            } else {
                expandableLayout.expand();
                Helper.setHeaderCollapseStatus(context, worksheetId, formCode, cid, "open"); // Save locally
            }
        }
    }

    /**
     * Copies the header and the fields below it, up to the next header, and appends the copies to the form
     */
    public class MyOnCopyBtnListener implements View.OnClickListener {

        ImageButton copyBtn;
        String worksheetId, formCode, cid;
        Field currentField;

        public MyOnCopyBtnListener(ImageButton copyBtn, String worksheetId, String formCode, String cid, Field field) {
            this.copyBtn = copyBtn;
            this.worksheetId = worksheetId;
            this.formCode = formCode;
            this.cid = cid;
            this.currentField = field;
        }

        /**
         * Duplicates this header's section, appends it at the end of the form and rebuilds.
         * Example: [H1, a, b, H2, c] with H1 clicked gives [H1, a, b, H2, c, H1', a', b'], each
         * copy with a new c_ cid.
         */
        @Override
        public void onClick(View v) {
            auxListFields.clear();      // Empy the list
            auxFinalList.clear();

            // Get the index in the total array
            int index_of_cid = fields.fields.indexOf(currentField);

            // Get a {List<Field>} to travers
            auxListFields = new ArrayList<>(fields.fields.subList(index_of_cid, fields.fields.size()));

            // The walk starts at the clicked header, which is copied because its cid matches, and
            // stops at the first header with any other cid or at the end of the list. Copies carry
            // new cids, so copying the last section stops at the first appended copy of an earlier
            // section.
            for (Field f : auxListFields) {                    // Traverse until another header is reached
                if (!f.field_type.equals("header")) {
                    auxFinalList.add(new Field(f, UUID.randomUUID().toString()));

                } else {
                    if (f.cid.equals(this.cid)) { // The header being copied
                        auxFinalList.add(new Field(f, UUID.randomUUID().toString()));
                    } else {
                        break;
                    }// Its another header
                }
            }

            // Add the final list to the composition
            fields.fields.addAll(auxFinalList);         // First field is the header too!

            // The model is serialized before rebuilding, so the form rebuilt from input_data
            // contains the copies.
            input_data.data = saveInstance();

            if (MainActivity.edit != null)
                MainActivity.edit.setChanged(true, true, false, context);

            // To reset the whole layout
            if ((activity != null) && ((!activity.isDestroyed()))) {
                // The form is rebuilt from input_data through the static activity, or else through
                // a FormStepFragment parent. With neither, the copies exist only in the data until
                // the next build.
                activity.setFormChanged(true);
                activity.showForm(input_data);
            } else if (context != null) {
                if ((!context.isDestroyed())) {
                    if (parent != null && parent instanceof FormStepFragment) {
                        ((FormStepFragment) parent).buildForm(input_data);
                    }

                }

            }

        }
    }

    /**
     * Stores the checked state of a checkbox or radio button option.
     */
    private class MyOnCheckedChangeListener implements CompoundButton.OnCheckedChangeListener {
        Option option;

        public MyOnCheckedChangeListener(Option option) {
            this.option = option;
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Clears any validation error on the button as soon as its state changes.
            buttonView.setError(null);
            // The form is marked changed only when the state really flips, so the setChecked calls
            // during build do not flag it.
            if (option.checked != isChecked) {
                if ((activity != null) && ((!activity.isDestroyed()))) {
                    activity.setFormChanged(true);
                } else if (context != null && context instanceof MultiPaneActivity) {
                    ((MultiPaneActivity) context).setFormChanged(true);
                }
            }
            // Stored only after the comparison above, which needs the old value.
            option.checked = isChecked;

            // To refresh the object for storing the data
            input_data.data = saveInstance();
        }
    }

    /**
     * Used by the SignaturePad:
     * => onStartSigning()      -       Called when the user begins to sign
     * => onSigned()            -       Called when the user has finished signing and gone over the signpad
     * => onClear()             -       Called when the user has cleared the signpad
     */
    public class MySignaturePadOnSignedListener implements SignaturePad.OnSignedListener {

        Field field;
        SignaturePad pad;

        public MySignaturePadOnSignedListener(SignaturePad padsignaturePad, Field field) {
            this.field = field;
            this.pad = padsignaturePad;
        }

        @Override
        public void onStartSigning() {

            // Drops the pad's background as soon as signing starts, and marks both the edit and
            // the form changed before any stroke is saved.
            pad.setBackgroundResource(0);
            if (MainActivity.edit != null)
                MainActivity.edit.setChanged(true, true, true, context);
            if ((activity != null) && ((!activity.isDestroyed()))) {
                activity.setFormChanged(true);
            } else if (context != null && context instanceof MultiPaneActivity) {
                ((MultiPaneActivity) context).setFormChanged(true);
            }
        }

        @Override
        public void onSigned() {
            // The transparent variant keeps only the strokes. It is compressed as lossless PNG and
            // then encoded as Base64 with DEFAULT flags, which insert line breaks;
            // instantiateSignature decodes with the same flag.
            Bitmap b = pad.getTransparentSignatureBitmap();

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            b.compress(Bitmap.CompressFormat.PNG, 100, baos);
            byte[] byteArrayImage = baos.toByteArray();

            String encodedImage = Base64.encodeToString(byteArrayImage, Base64.DEFAULT);

            field.field_options.value = encodedImage;
            input_data.data = saveInstance();

            if (MainActivity.edit != null)
                MainActivity.edit.setChanged(true, true, true, context);
        }

        @Override
        public void onClear() {
            // An empty value is what instantiateSignature treats as no signature.
            field.field_options.value = "";
        }
    }


    /**
     * Dropdown listener: marks the selected option as checked
     */
    private class MyOnItemSelectedListener implements AdapterView.OnItemSelectedListener {

        /**
         * Same selection logic as the listener built inline in instantiateDropdown: uncheck all,
         * then check the option at position. Positions must line up with the adapter's items.
         */
        List<Option> options;

        public MyOnItemSelectedListener(List<Option> options) {
            this.options = options;
        }

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            for (Option o : options) {
                o.checked = false;
            }
            // Mark the selected option
            options.get(position).checked = true;
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    }

    public class CustomViewPictureClickListener implements View.OnClickListener {

        Field field;

        public CustomViewPictureClickListener(Field field) {
            this.field = field;
        }

        @Override
        public void onClick(View v) {
            // Remember which picture field requested the photo
            CustomViewBuilder.pictureCid = (String) v.getTag();
            // pictureCid was just taken from the clicked view's tag, which instantiatePicture sets
            // to the field's cid. It must be set before pickPhoto so that the result can find this
            // row.
            if (MainActivity.edit != null)
                MainActivity.edit.setChanged(true, true, true, context);
            pickPhoto();

        }
    }


    /**
     * Stores the picture description when the text changes
     */
    public class CustomViewPictureTextWatcher implements TextWatcher {

        Field field;

        public CustomViewPictureTextWatcher(Field field) {
            this.field = field;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Only the model is updated; input_data.data picks up the description at the next
            // saveInstance call.
            this.field.field_options.description = s.toString();
        }
    }

    /**
     * Custom OnClick for the trash button when used for the field type 'Picture'
     */
    public class TrashClickListener implements View.OnClickListener {

        Field field;
        ImageButton takeImage;
        ImageView boxcontainer;

        public TrashClickListener(Field f, ImageButton takeImage, ImageView imageBox) {
            this.field = f;
            this.takeImage = takeImage;
            this.boxcontainer = imageBox;
        }

        @Override
        public void onClick(final View trash) {

            // The dialog is not cancelable, so it closes only through one of its two buttons.
            AlertDialog.Builder alert = new AlertDialog.Builder(context);
            alert.setTitle(context.getString(R.string.picture_delete_title));
            alert.setMessage(context.getString(R.string.picture_delete_text))
                    .setCancelable(false)
                    .setPositiveButton(context.getString(R.string.picture_delete_button_confirm), new DialogInterface.OnClickListener() {

                        // On the press of the positive button:
                        public void onClick(DialogInterface dialog, int id) {
                            // url is cleared as well as value because instantiatePicture prefers
                            // url. With both cleared, the next build shows the empty state.
                            field.field_options.value = "";  // Clear the stored value
                            field.field_options.url = null;
                            // Hide the trash button and show the placeholder image
                            trash.setVisibility(View.GONE);
                            takeImage.setVisibility(View.VISIBLE);
                            boxcontainer.setImageResource(R.drawable.no_image);

                        }
                    }).setNegativeButton(context.getString(R.string.picture_delete_button_cancel), new DialogInterface.OnClickListener() {
                // On the press of the negative button:
                public void onClick(DialogInterface dialog, int id) {
                    // If this button is clicked, just close
                    // the dialog box and do nothing
                    try {
                        dialog.dismiss();
                    } catch (Exception e) {
                    }
                }
            });

            AlertDialog alertObj = alert.create();

            //Trigger the alert
            alertObj.show();
        }
    }

    public class CustomerTextWatcher implements TextWatcher {
        /**
         * Listeners used with:
         * edit text and text view!
         * <p>
         * This class implements the TextWatcher and updates the attributes of the field that uses these
         * listeners
         */

        Field selected;

        public CustomerTextWatcher(Field selected) {
            this.selected = selected;
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (this.selected != null) {
                // Every keystroke copies the full text into the shared Field, so the model always
                // holds the current text.
                this.selected.field_options.value = s.toString();                    // Due to reference, updates variable
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Re-serializes the whole form after each change, keeping input_data.data current
            // without a separate save step.
            input_data.data = saveInstance();                                         // Automates the calling of the save function
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }
    }

}
