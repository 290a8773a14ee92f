/*
 * Edits the work order held in MainActivity.edit. onViewCreated binds the header views, builds
 * four sliding layers on a shared container and wires the buttons that open them. It then fills
 * the header, documents and photos from the work order and loads the category browser. The browser
 * keeps its path of codes in the static selectedCatCode and the codes of the listed rows in
 * categoryCodes, both kept up to date by loadCategoryAdapter. The static helpers create a new work
 * order with its number, decode scaled bitmaps and open a layer; the instance methods let layers
 * and dialogs update the header and switch layers.
 */
package com.cyrebex.fragments;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cyrebex.R;
import com.cyrebex.activities.MainActivity;
import com.cyrebex.adapters.PhotosAdapter;
import com.cyrebex.asynctasks.SendWorkOrderInterim;
import com.cyrebex.data.DatabaseHelper;
import com.cyrebex.data.Helper;
import com.cyrebex.layers.SlidingExtraElementen;
import com.cyrebex.layers.SlidingObjects;
import com.cyrebex.layers.SlidingUren;
import com.cyrebex.layers.SlidingWerkzaamheden;
import com.cyrebex.objects.CustomerClient;
import com.cyrebex.objects.Document;
import com.cyrebex.objects.Project;
import com.cyrebex.objects.Worksheet;
import com.cyrebex.objects.WorkorderObject;
import com.cyrebex.objects.WorksheetImage;
import com.slidinglayer.SlidingLayer;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * The one-screen work-order editor for MainActivity.edit: header fields plus sliding layers for the
 * work description, hours, objects and extra elements. Its static helpers (a new work order and
 * its number, scaled bitmaps, opening a layer) are shared by the rest of the app.
 */
public class CyrebexView extends Fragment {

    /** Options menu of this screen; the extra-elements layer switches its form actions. */
    public static Menu menu;
    /** Path of category codes from the root to the category shown. */
    public static ArrayList<String> selectedCatCode = new ArrayList<>();

    /**
     * These are created in onViewCreated and stay null until then, which isLayerOpen allows for.
     */
    public SlidingWerkzaamheden sSlidingWerkzaamheden;
    public SlidingUren sSlidingUren;
    public SlidingObjects sSlidingObjects;
    public SlidingExtraElementen sSlidingExtraElementen;

    /**
     * setProjectDescriptions reads these two fields to look up the project.
     */
    public TextView projectnummer;
    public TextView opdrachtnrklant;
    /**
     * This holds the dialog built by showProjectDialog, replaced each time the dialog opens.
     */
    public AlertDialog dialogSelectProject;

    private TextView klant, opdrachtgever, projectOmschrijving, werkdatum, selectedCategory, totalPrice;
    private LinearLayout documentsBlock;
    private RecyclerView photoList;
    private ListView categoryList;
    /**
     * This runs parallel to the rows of categoryList: row i shows the name of
     * categoryCodes.get(i).
     */
    private final List<String> categoryCodes = new ArrayList<>();

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without this call, onCreateOptionsMenu would not be called for this fragment.
        setHasOptionsMenu(true);
        return inflater.inflate(R.layout.fragment_cyrebex, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        klant = view.findViewById(R.id.cyrebexKlant);
        opdrachtgever = view.findViewById(R.id.cyrebexOpdrachtgever);
        projectnummer = view.findViewById(R.id.cyrebexProjectnummer);
        opdrachtnrklant = view.findViewById(R.id.cyrebexOpdrachtnrKlant);
        projectOmschrijving = view.findViewById(R.id.cyrebexProjectOmschrijving);
        werkdatum = view.findViewById(R.id.cyrebexWerkdatum);
        documentsBlock = view.findViewById(R.id.cyrebexDocumentsBlock);
        photoList = view.findViewById(R.id.cyrebexPhotos);
        selectedCategory = view.findViewById(R.id.cyrebexSelectedCategory);
        totalPrice = view.findViewById(R.id.cyrebexTotalPrice);
        categoryList = view.findViewById(R.id.cyrebexCategories);

        // The layers add themselves to the container, on top of the header.
        RelativeLayout layers = view.findViewById(R.id.cyrebexLayerContainer);
        // The host must be a MainActivity, since the layers are given it as that type.
        MainActivity activity = (MainActivity) requireActivity();
        sSlidingWerkzaamheden = new SlidingWerkzaamheden(activity, layers, this);
        sSlidingUren = new SlidingUren(activity, layers, this);
        sSlidingObjects = new SlidingObjects(activity, layers, this);
        sSlidingExtraElementen = new SlidingExtraElementen(activity, layers, this);

        view.findViewById(R.id.cyrebexBtnWerkzaamheden).setOnClickListener(v -> sSlidingWerkzaamheden.open());
        view.findViewById(R.id.cyrebexBtnUren).setOnClickListener(v -> sSlidingUren.open());
        view.findViewById(R.id.cyrebexBtnObjecten).setOnClickListener(v -> sSlidingObjects.open());
        view.findViewById(R.id.cyrebexBtnExtraElementen).setOnClickListener(v -> sSlidingExtraElementen.open());
        projectnummer.setOnClickListener(v -> showProjectDialog());
        selectedCategory.setOnClickListener(v -> {
            // Tapping the category title goes up one level, but only while the path is not empty.
            if (selectedCatCode != null && selectedCatCode.size() > 0) loadCategoryAdapter(null);
        });
        // The tapped row's index picks its code, because both lists are filled in the same loop.
        categoryList.setOnItemClickListener((parent, v, position, id) -> loadCategoryAdapter(categoryCodes.get(position)));
        photoList.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.HORIZONTAL, false));

        // Without a work order being edited, the header fields keep their inflated contents.
        if (MainActivity.edit != null) {
            updateKlantVelden();
            updateOpdrachtgeverVelden();
            projectnummer.setText(MainActivity.edit.getProjectNr());
            opdrachtnrklant.setText(MainActivity.edit.getExternProjectNr());
            setProjectDescriptions();
            setDatums();
            fillDocumentsBlock();
            fillPhotos();
            totalPrice.setText(String.valueOf(MainActivity.edit.getMaterialTotalPriceForType("")));
        }
        // Seeding the path with one element makes the null call below take the size-one branch.
        // That branch empties the path and lists the categories whose parent code is that same
        // element.
        selectedCatCode = new ArrayList<>();
        selectedCatCode.add("");
        loadCategoryAdapter(null);
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        inflater.inflate(R.menu.menu_forms_show, menu);
        // The menu is kept in a static field for the extra-elements layer and is replaced each
        // time it is created.
        CyrebexView.menu = menu;
        super.onCreateOptionsMenu(menu, inflater);
    }

    //region Static helpers

    /**
     * Starts a new work order in MainActivity.edit with the worker's and the company's e-mail, a new
     * order number and the default payment method.
     */
    public static void generateNewCyrebex(Activity activity) {
        // This replaces any work order that was being edited.
        MainActivity.edit = new Worksheet();
        MainActivity.edit.setStatus("Bewaard");
        // Math.random() * 9000 lies in [0, 9000), so after adding 1000 and truncating the suffix
        // is 1000 to 9999.
        MainActivity.edit.setTemporaryId("RAND_" + (int) (Math.random() * 9000 + 1000));
        // Any failure while reading either e-mail leaves that field empty instead of stopping the
        // setup.
        try {
            MainActivity.edit.setWORKSHEET_EMAIL_ZELF(Helper.employeeEmail(activity, null));
        } catch (Exception e) {
            MainActivity.edit.setWORKSHEET_EMAIL_ZELF("");
        }
        try {
            MainActivity.edit.setWORKSHEET_EMAIL_BEDRIJF(MainActivity.helper.getCustomer().getWerkbonmailto());
        } catch (Exception e) {
            MainActivity.edit.setWORKSHEET_EMAIL_BEDRIJF("");
        }
        MainActivity.edit.setOrderNr(generateBonnummer());
        String payment = Helper.getTabletSetting(activity, "DEFAULT_PAYMENT");
        // The payment method is only set when the tablet setting is present and non-empty.
        if (payment != null && !payment.equals("")) {
            MainActivity.edit.setPaymentMethod(getPaymentTranslation(activity, payment));
        }
    }

    /**
     * Maps the stored setting values to the app's localized labels; any other value is returned
     * unchanged.
     */
    private static String getPaymentTranslation(Context context, String paymentMethod) {
        switch (paymentMethod) {
            case "op rekening": return context.getString(R.string.main_activity_payment_methods_on_account);
            case "pin betaling": return context.getString(R.string.main_activity_payment_methods_paid_by_pin);
            case "contant voldaan": return context.getString(R.string.main_activity_payment_methods_paid_in_cash);
            case "niet van toepassing": return context.getString(R.string.main_activity_payment_methods_not_applicable);
            case "conform offerte": return context.getString(R.string.main_activity_payment_methods_confirm_offer);
            default: return paymentMethod;
        }
    }

    /**
     * A unique work-order number: employee number, part of the device id, two random letters and
     * the current minute, second and millisecond.
     */
    public static String generateBonnummer() {
        String udid = MainActivity.helper.getUDID().trim().replace("-", "");
        // For a 36-character id with dashes, removing them leaves 32 characters, so the part kept
        // is characters 8–9 and 25–27, five in all. An id of 21 to 30 characters keeps characters
        // 6–9, and a shorter one is kept whole.
        if (udid.length() > 30) {
            udid = udid.substring(8, 10) + udid.substring(25, 28);
        } else if (udid.length() > 20) {
            udid = udid.substring(6, 10);
        }
        // Zeros are dropped after cutting, so the device part can shrink; for example, 4a0f2
        // becomes 4af2.
        udid = udid.replace("0", "");
        String letters = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
        int first = (int) (Math.random() * 26);
        int second = (int) (Math.random() * 26);
        Calendar cal = Calendar.getInstance();
        // Minute, second and millisecond are appended without padding. For example, device part
        // 4af2, letters KQ and the time 5 min 7 s 42 ms give 4af2KQ5742.
        String generatedNr = udid + letters.charAt(first) + letters.charAt(second)
                + cal.get(Calendar.MINUTE) + cal.get(Calendar.SECOND) + cal.get(Calendar.MILLISECOND);
        try {
            // If the worker lookup throws, the number is returned without the employee prefix.
            generatedNr = MainActivity.helper.getWorker().getEmployeeNr() + generatedNr;
        } catch (Exception ignored) {
        }
        return generatedNr;
    }

    /**
     * Decodes the image file sampled down towards requestedWidth, then scales it to exactly that
     * width, keeping the aspect ratio. Returns null when the file cannot be decoded.
     */
    public static Bitmap decodeSampledBitmapFromResource(String pathName, int requestedWidth) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // A bounds-only decode fills outWidth without allocating any pixels.
        BitmapFactory.decodeFile(pathName, options);
        int sample = 1;
        while (options.outWidth / (sample * 2) >= requestedWidth) sample *= 2;
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        Bitmap bmp = BitmapFactory.decodeFile(pathName, options);
        if (bmp == null) return null;
        // The scale can also enlarge: a 400 px wide image with 800 requested gets a scale of 2.
        float scale = ((float) requestedWidth) / bmp.getWidth();
        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale);
        // With filtering on, the scaled result is smoothed.
        return Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
    }

    public static void openLayer(SlidingLayer layer) {
        layer.openLayer(true);
    }

    //endregion

    /**
     * The sliding layer that is open, or null when all are closed.
     */
    public SlidingLayer isLayerOpen() {
        // The layers are checked in a fixed order, and the first open one is returned.
        if (sSlidingWerkzaamheden != null && sSlidingWerkzaamheden.isOpen()) return sSlidingWerkzaamheden.getLayer();
        if (sSlidingUren != null && sSlidingUren.isOpen()) return sSlidingUren.getLayer();
        if (sSlidingObjects != null && sSlidingObjects.isOpen()) return sSlidingObjects.getLayer();
        if (sSlidingExtraElementen != null && sSlidingExtraElementen.isOpen()) return sSlidingExtraElementen.getLayer();
        return null;
    }

    /**
     * Opens the objects layer to pick the object for the form shown in the extra-elements layer.
     */
    public void openObjectLayerForSelection() {
        // The layer is opened first, and then switched to its list for adding.
        sSlidingObjects.open();
        sSlidingObjects.showListToAdd(true, true);
    }

    public void closeObjectLayerAfterSelection(WorkorderObject selectedObject) {
        // The objects layer is closed, and the chosen object is handed to the extra-elements
        // layer's form button.
        sSlidingObjects.close();
        sSlidingExtraElementen.resetFormButton(selectedObject);
    }

    /**
     * Lists the names of the work order's documents.
     */
    public void fillDocumentsBlock() {
        // The method does nothing before the view exists or without a work order; clearing first
        // keeps repeated calls from duplicating rows.
        if (documentsBlock == null || MainActivity.edit == null) return;
        documentsBlock.removeAllViews();
        for (Document document : MainActivity.edit.getDocuments()) {
            TextView row = new TextView(getContext());
            row.setText(document.getName());
            documentsBlock.addView(row);
        }
    }

    private void fillPhotos() {
        // A new adapter is built on the work order's own image list each time.
        photoList.setAdapter(new PhotosAdapter(getContext(), MainActivity.edit.getImages(), this));
    }

    public void removeImageAtPosition(WorksheetImage image) {
        // The image is removed by identity from the work order's list. Both the image list and the
        // work order are flagged as changed, and then the strip is rebuilt.
        MainActivity.edit.getImages().remove(image);
        MainActivity.edit.imagesChanged = true;
        MainActivity.edit.setChanged(true);
        fillPhotos();
    }

    /**
     * A null catCode goes up one level, any other code goes down into that category.
     */
    public void loadCategoryAdapter(String catCode) {
        // For example, going up from the path ["", A, B] drops B and shows A. Going up from a
        // one-element path empties the path and shows that first code again, after which the title
        // tap does nothing.
        if (catCode == null) {
            if (selectedCatCode.size() <= 1) {
                selectedCatCode = new ArrayList<>();
                catCode = "";
            } else {
                selectedCatCode.remove(selectedCatCode.size() - 1);
                catCode = selectedCatCode.get(selectedCatCode.size() - 1);
            }
        } else {
            selectedCatCode.add(catCode);
        }
        // The path is updated even when the list view is missing.
        if (categoryList == null) return;

        // This lists the children of catCode, with the code bound as a query argument.
        Cursor cursor = DatabaseHelper.Companion.getInstance(getContext()).getReadableDatabase()
                .rawQuery("SELECT cat_code, cat_name FROM wba_cat_category WHERE cat_cat_code = ?", new String[]{catCode});
        List<String> names = new ArrayList<>();
        // Codes and names are refilled in the same loop, so their indices stay aligned.
        categoryCodes.clear();
        while (cursor.moveToNext()) {
            categoryCodes.add(cursor.getString(0));
            names.add(cursor.getString(1));
        }
        cursor.close();
        categoryList.setAdapter(new ArrayAdapter<>(requireContext(), android.R.layout.simple_list_item_1, names));
        String shown = "";
        Cursor current = DatabaseHelper.Companion.getInstance(getContext()).getReadableDatabase()
                .rawQuery("SELECT cat_name FROM wba_cat_category WHERE cat_code = ?", new String[]{catCode});
        // The title shows catCode's own name, or stays blank when no row has that code.
        if (current.moveToFirst()) shown = current.getString(0);
        current.close();
        selectedCategory.setText(shown);
    }

    /**
     * With SHOW_PRICES "0" the prices are only shown while visible is true.
     */
    public void togglePrice(boolean visible) {
        // Only SHOW_PRICES "0" makes the visibility follow the flag; any other value or a missing
        // setting leaves it as it is. INVISIBLE keeps the view's space in the layout.
        String showPrices = Helper.getTabletSetting(getContext(), "SHOW_PRICES");
        if (showPrices != null && showPrices.equals("0") && totalPrice != null) {
            totalPrice.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * Saves the work order in between and hands it to the chosen employee.
     */
    public void tussenTijdsOpslaanVerzenden(String employeeNr) {
        // The task runs on the thread pool executor, so it does not wait behind other AsyncTasks
        // on the serial default.
        new SendWorkOrderInterim(null, null, employeeNr, getActivity(), false, false, false, "Klaargezet")
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Sets the customer and/or principal from the project's debtor; an unknown debtor changes
     * nothing.
     */
    public void setProjectCustomerAndClient(boolean setKlant, boolean setOpdrachtgever, String debtorNr) {
        // A null debtor number or an unknown client leaves both fields unchanged.
        if (debtorNr == null) return;
        CustomerClient client = DatabaseHelper.Companion.getCustomerClient(getContext(), debtorNr);
        if (client == null) return;
        if (setKlant) {
            MainActivity.edit.klant = client;
            updateKlantVelden();
        }
        if (setOpdrachtgever) {
            MainActivity.edit.opdrachtgever = client;
            updateOpdrachtgeverVelden();
        }
    }

    public void setDatums() {
        // The work date and work time are shown joined by a space.
        werkdatum.setText(MainActivity.edit.getWorkDate() + " " + MainActivity.edit.getWorkTime());
    }

    public void setProjectDescriptions() {
        // The project is looked up by the two numbers on screen; if it is not found or the lookup
        // throws, the description stays as it was.
        try {
            Project project = Helper.getProject(getContext(), projectnummer.getText().toString(), opdrachtnrklant.getText().toString());
            if (project != null) projectOmschrijving.setText(project.getDescription());
        } catch (Exception ignored) {
        }
    }

    public void updateKlantVelden() {
        // A null client leaves the shown name unchanged.
        if (MainActivity.edit.klant != null) klant.setText(MainActivity.edit.klant.getName());
    }

    public void updateOpdrachtgeverVelden() {
        if (MainActivity.edit.opdrachtgever != null) opdrachtgever.setText(MainActivity.edit.opdrachtgever.getName());
    }

    private void showProjectDialog() {
        ListView list = new ListView(getContext());
        // Each project is shown as its string form in a plain list.
        list.setAdapter(new ArrayAdapter<>(requireContext(), android.R.layout.simple_list_item_1, Helper.getProjects(getContext())));
        list.setOnItemClickListener(new ProjectItemClickListener(this));
        // The dialog holds only the list, with no buttons; a tapped row goes to
        // ProjectItemClickListener, which is given this fragment.
        dialogSelectProject = new AlertDialog.Builder(requireContext()).setView(list).create();
        dialogSelectProject.show();
    }
}
