/*
 * Sends one object part to the server in the background, mirrors the result into the local SQLite
 * parts table, and then notifies whichever screen started the task. doInBackground works on a Gson
 * copy of the given part and may clear its id to save it as a copy. When the part matches the
 * selected material, it also posts an update of the open work order's material list to the main
 * thread. The part is posted as URL-encoded JSON: a parsed reply replaces the local row and is
 * marked not local, while any exception instead stores the sent JSON as a local row, with a RAND_
 * id when it has none. Both paths reload the selected item's parts on the details fragment, and
 * onPostExecute shows a toast and calls back the caller that was set.
 */
package com.cyrebex.asynctasks;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.cyrebex.activities.MainActivity;
import com.cyrebex.adapters.MaterialListItem;
import com.cyrebex.custom.ToastHelper;
import com.cyrebex.data.DatabaseHelper;
import com.cyrebex.fragments.AddNewObjectPartDialog;
import com.cyrebex.fragments.ClientDetailNewObjectPartAddDialog;
import com.cyrebex.fragments.ObjectDetailsParts;
import com.cyrebex.fragments.ObjectPartDetailsEdit;
import com.cyrebex.objects.Material;
import com.cyrebex.objects.ObjectPart;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Optional;

import org.chalup.microorm.MicroOrm;

/**
 * Each constructor fills the caller field for its own screen plus the shared flags, and the caller
 * fields left null decide which refreshes and callbacks run.
 */
public class SendObjectPart extends AsyncTask<ObjectPart, Void, Boolean> {

    Context context;
    /**
     * detailsParts is refreshed and reinitialised after the send, while targetFragment only gets
     * its selected item's parts reloaded, and only when detailsParts is null.
     */
    ObjectDetailsParts detailsParts, targetFragment;
    ObjectPartDetailsEdit detailsEditParts;
    MainActivity mainActivity;
    boolean saveAsCopy, closeAfterCopy, addAsMaterial;
    Material selectedMaterial;
    /**
     * Set by the catch around the request and reply handling; when true, the offline path stores
     * the part locally.
     */
    Boolean error = false;
    /**
     * Code of a temporary local row: after a parsed reply that row is deleted instead of the row
     * with the server id, and in the offline path rows with this part code get the part's RAND_
     * code.
     */
    String tempPrtCode;
    AddNewObjectPartDialog newPartsDialog;
    ClientDetailNewObjectPartAddDialog newObjectPartsDialog;

    public SendObjectPart(Context context, MainActivity mainActivity, boolean saveAsCopy, boolean closeAfterCopy, boolean addAsMaterial, Material selectedMaterial, String tempPrtCode) {
        this.context = context;
        this.mainActivity = mainActivity;
        this.saveAsCopy = saveAsCopy;
        this.closeAfterCopy = closeAfterCopy;
        this.addAsMaterial = addAsMaterial;
        this.selectedMaterial = selectedMaterial;
        this.tempPrtCode = tempPrtCode;
    }

    public SendObjectPart(Context context, AddNewObjectPartDialog newPartsDialog, boolean saveAsCopy, boolean closeAfterCopy, boolean addAsMaterial, Material selectedMaterial) {
        this.context = context;
        this.newPartsDialog = newPartsDialog;
        this.saveAsCopy = saveAsCopy;
        this.closeAfterCopy = closeAfterCopy;
        this.addAsMaterial = addAsMaterial;
        this.selectedMaterial = selectedMaterial;
    }

    public SendObjectPart(Context context, ClientDetailNewObjectPartAddDialog newObjectPartsDialog, boolean saveAsCopy, boolean closeAfterCopy, boolean addAsMaterial, Material selectedMaterial) {
        this.context = context;
        this.newObjectPartsDialog = newObjectPartsDialog;
        this.saveAsCopy = saveAsCopy;
        this.closeAfterCopy = closeAfterCopy;
        this.addAsMaterial = addAsMaterial;
        this.selectedMaterial = selectedMaterial;
    }

    /**
     * oldEditParts becomes detailsParts, which takes precedence over targetFragment when the parts
     * are reloaded.
     */
    public SendObjectPart(Context context, ObjectDetailsParts targetFragment, ObjectDetailsParts oldEditParts, boolean saveAsCopy, boolean closeAfterCopy, boolean addAsMaterial, Material selectedMaterial) {
        this.targetFragment = targetFragment;
        this.context = context;
        this.detailsParts = oldEditParts;
        this.saveAsCopy = saveAsCopy;
        this.closeAfterCopy = closeAfterCopy;
        this.addAsMaterial = addAsMaterial;
        this.selectedMaterial = selectedMaterial;
    }

    public SendObjectPart(Context context, ObjectPartDetailsEdit detailsEditParts, ObjectPartDetailsEdit detailsEdit, boolean saveAsCopy, boolean closeAfterCopy, boolean addAsMaterial, Material selectedMaterial) {
        this.context = context;
        this.detailsEditParts = detailsEditParts;
        this.tempPrtCode = ""; // an edited part is stored under its server id, which the answer replaces
        this.saveAsCopy = saveAsCopy;
        this.closeAfterCopy = closeAfterCopy;
        this.addAsMaterial = addAsMaterial;
        this.selectedMaterial = selectedMaterial;
    }


    @Override
    protected Boolean doInBackground(ObjectPart... parameter) {

        // The device id goes along as a query parameter, while the part itself travels in the form
        // body.
        String urlString = UrlManager.UPDATE_OBJECT_PART + "?DEVICEID=" + MainActivity.helper.getUDID();

        Type objectPartType = new TypeToken<ObjectPart>() {
        }.getType();

        Gson gson = new GsonBuilder().create();

        Boolean result = false;
        // Round-tripping through JSON gives an independent object, so clearing the id and changing
        // the local flag below do not touch the caller's part; the empty-amount fix below,
        // however, writes to parameter[0] itself.
        ObjectPart part = gson.fromJson(gson.toJson(parameter[0]), objectPartType);

        // A copy is sent with an empty id, and in the offline path that empty id is then replaced
        // by a RAND_ id.
        if (saveAsCopy) {
            part.setOprId("");
        }

        if (addAsMaterial) {
            // The material entry is touched only when the part's code equals the selected
            // material's article code, and with no material selected nothing is added.
            if (selectedMaterial != null && selectedMaterial.getArtikelcode().equals(parameter[0].getOprPrtCode())) {
                double amount;
                double price;

                // Amounts may use a comma as decimal separator: "2,5" becomes "2.5" and parses to
                // 2.5, while an empty amount is written back to the caller's part as "0".
                if (!parameter[0].getOprAmount().equals("")) {
                    amount = Double.parseDouble(parameter[0].getOprAmount().replace(",", "."));
                } else {
                    parameter[0].setOprAmount("0");
                    amount = 0.0;
                }

                // The same comma handling applies to the unit price, and an empty price is stored
                // back on selectedMaterial as "0".
                if (!selectedMaterial.getStukprijs().equals("")) {
                    price = Double.parseDouble(selectedMaterial.getStukprijs().replace(",", "."));
                } else {
                    selectedMaterial.setStukprijs("0");
                    price = 0.0;
                }

                MaterialListItem item = new MaterialListItem(selectedMaterial.getArtikelcode(), selectedMaterial.getOmschrijving(), amount, price, selectedMaterial.getUnit());
                item.setMaterialsBillableIndication(selectedMaterial.getMaterialsBillableIndication());
                item.setMaterialVisibilityIndication(selectedMaterial.getMaterialVisibilityIndication());

                // The open work order's material list is changed on the main thread, where an
                // existing entry with the same code is removed before the new one is appended, so
                // the code appears once and moves to the end of the list.
                new Handler(Looper.getMainLooper()).post(() -> {
                if (MainActivity.edit != null) {
                    Optional<MaterialListItem> itemCheck = MainActivity.edit.getMaterials().stream().filter(i -> i.getCode().equals(item.getCode())).findFirst();
                    if (!itemCheck.isPresent()) {
                        MainActivity.edit.getMaterials().add(item);
                    } else {
                        MainActivity.edit.getMaterials().remove(itemCheck.get());
                        MainActivity.edit.getMaterials().add(item);
                    }
                }
                });

            }
        }

        // The request carries local=true, so the same JSON reused in the offline path already
        // marks the part as local.
        part.setLocal(true);
        String payload = gson.toJson(part);


        try {
            URL url = new URL(urlString);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            conn.setRequestProperty("charset", "utf-8");
            conn.setUseCaches(false);
            conn.setDoInput(true);
            conn.setDoOutput(true);
            DataOutputStream dStream = new DataOutputStream(conn.getOutputStream());

            // The JSON is URL-encoded as UTF-8 after the form key, so writeBytes only sees
            // ASCII characters.
            dStream.writeBytes("ObjectPartData=" + URLEncoder.encode(payload, "UTF-8"));
            dStream.flush();
            dStream.close();

            BufferedReader bufferedReader;
            try {
                bufferedReader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            } catch (IOException ex) {
                // Error response, but we still want the server response
                bufferedReader = new BufferedReader(
                        new InputStreamReader(conn.getErrorStream()));
            }
            String line = "";
            StringBuilder responseBody = new StringBuilder();
            while ((line = bufferedReader.readLine()) != null) {
                responseBody.append(line);
            }
            bufferedReader.close();
            conn.disconnect();
            String json = responseBody.toString().trim();
            System.out.println(json);

            // A reply that is empty after trimming parses to null and leaves result false without
            // the offline path, while malformed JSON throws and takes it.
            ObjectPart changedObjectPart = gson.fromJson(json, objectPartType);

            if (changedObjectPart != null) {
                SQLiteDatabase db = DatabaseHelper.Companion.getInstance(context).getWritableDatabase();
                part.setLocal(false);
                changedObjectPart.setLocal(false);

                // Remove the temporary local entry, or else the entry with the server id
                if (tempPrtCode != null && !tempPrtCode.equals("")) {
                    DatabaseHelper.Companion.deleteObjectPart(db, tempPrtCode);
                } else {
                    DatabaseHelper.Companion.deleteObjectPart(db, changedObjectPart.getOprId());
                }

                // The row is added only when no row with this id and object code exists, so a
                // reply whose row survived the delete is not inserted twice.
                if (!DatabaseHelper.Companion.partExists(db, changedObjectPart.getOprId(), changedObjectPart.getOprObjCode())) {
                    DatabaseHelper.Companion.addPart(db, changedObjectPart);
                }

                MicroOrm microOrm = new MicroOrm();

                // The parts of the selected item are read back from the database for the reply's
                // object code, so the fragment shows what was stored.
                if (detailsParts != null) {
                    detailsParts.getSelectedItem().setParts(DatabaseHelper.Companion.getObjectParts(db, microOrm, changedObjectPart.getOprObjCode()));
                } else if (targetFragment != null) {
                    targetFragment.getSelectedItem().setParts(DatabaseHelper.Companion.getObjectParts(db, microOrm, changedObjectPart.getOprObjCode()));
                }
                result = true;
            }

        } catch (Exception e) {
            e.printStackTrace();
            error = true;
        }

        if (error) {
            // The offline copy is rebuilt from the sent payload, so it keeps the cleared id of a
            // copy and the local flag.
            ObjectPart offlinePart = gson.fromJson(payload, objectPartType);
            if (offlinePart != null) {
                offlinePart.setLocal(true);

                if (offlinePart.getOprId() == null || offlinePart.getOprId().equals("")) {
                    // Math.random() * 9000 truncates to 0..8999, so ids range from RAND_1000 to
                    // RAND_9999; for example, 0.5 gives 4500 + 1000, which is RAND_5500.
                    offlinePart.setOprId("RAND_" + (1000 + ((int) (Math.random() * ((9999 - 1000) + 1)))));
                }

                SQLiteDatabase db = DatabaseHelper.Companion.getInstance(context).getWritableDatabase();
                part.setLocal(true);
                offlinePart.setLocal(true);

                // Deleting by id first makes repeated offline saves of the same part replace its
                // row.
                if (offlinePart.getOprId() != null) {
                    DatabaseHelper.Companion.deleteObjectPart(db, offlinePart.getOprId());
                }
                // The row was deleted above, so the part is added again in every case. Parts with
                // a temporary code also update the existing rows that carry the temporary code.
                DatabaseHelper.Companion.addPart(db, offlinePart);
                if(offlinePart.getOprPrtCode().startsWith("RAND_")) {
                    try {
                        db.execSQL("UPDATE OBJECT_PARTS_NEW SET opr_prt_code = ? where opr_prt_code = ?", new Object[]{offlinePart.getOprPrtCode(), tempPrtCode});
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }



                MicroOrm microOrm = new MicroOrm();

                if (detailsParts != null) {
                    detailsParts.getSelectedItem().setParts(DatabaseHelper.Companion.getObjectParts(db, microOrm, offlinePart.getOprObjCode()));
                } else if (targetFragment != null) {
                    targetFragment.getSelectedItem().setParts(DatabaseHelper.Companion.getObjectParts(db, microOrm, offlinePart.getOprObjCode()));
                }
                result = true;

            }

        }


        return result;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // The offline path also returns true, so a part saved only locally gets the same success
        // toast.
        ToastHelper.makeText(context, result ? "Onderdeel succesvol bijgewerkt." : "Er is iets mis gegaan. ");

        // Callbacks run for each caller field that is set: detailsParts, detailsEditParts and
        // newPartsDialog.
        if (detailsParts != null) {
            detailsParts.initParts();
        }

        if (detailsEditParts != null) {
            detailsEditParts.partUpdated();
        }

        if(newPartsDialog != null) {
            newPartsDialog.objectPartSaved();
        }

    }


}
