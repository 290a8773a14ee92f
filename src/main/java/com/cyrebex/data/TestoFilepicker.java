/*
 * Lets the user pick a measurement file under a Testo folder, choose which of six readings (1 to
 * 6) it belongs to, and copy the file's JSON values into the form fields that `CustomViewBuilder`
 * created. `selectFile` and `selectFileFromCloud` store the context and builder that `loadJSON`
 * and `parseJSON` depend on, so one of them must run first. `parseJSON` walks the "channels" array
 * and passes each channel through `checkUnit`, which rescales or rejects pressure units. It then
 * maps the channel to a parameter key with `findParamaterName` and writes into every layout whose
 * tag matches that key and reading number. The device name, serial and timestamp fill their own
 * tagged fields.
 */
package com.cyrebex.data;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.github.angads25.filepicker.controller.DialogSelectionListener;
import com.github.angads25.filepicker.model.DialogConfigs;
import com.github.angads25.filepicker.model.DialogProperties;
import com.github.angads25.filepicker.view.FilePickerDialog;
import com.cyrebex.R;
import com.cyrebex.custom.CustomViewBuilder;
import com.cyrebex.custom.ToastHelper;
import com.cyrebex.objects.ScanReading;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TestoFilepicker {
    /**
     * Holds the latest picker selection for the confirm handler; being static, it is shared by
     * every instance.
     */
    static String[] files;
    private CustomViewBuilder builder;
    /**
     * The checked index, 0 to 5, becomes reading number 1 to 6 in the tags that `parseJSON`
     * matches.
     */
    String[] readingOptions = {"1e meting", "2e meting", "3e meting",
            "4e meting", "5e meting", "6e meting"};
    private final DialogProperties properties = new DialogProperties();
    private Context context = null;
    /**
     * Replaced with the builder's current layouts on each successful `parseJSON` call.
     */
    private List<LinearLayout> created_views = new ArrayList<>();

    /**
     * Shows the file picker; the reading-choice dialog appears only after a selection, and
     * confirming it loads and parses every selected file.
     */
    public void selectFile(CustomViewBuilder b, Context c) {
        context = c;
        builder = b;
        properties.selection_mode = DialogConfigs.SINGLE_MODE;
        //Configuration of selectable file types
        properties.selection_type = DialogConfigs.FILE_SELECT;
        properties.root = new File("/mnt/sdcard/Testo");
        properties.error_dir = new File("/mnt");
        properties.offset = new File("/mnt");
        properties.extensions = null;
        FilePickerDialog dialog = new FilePickerDialog(c, properties);
        dialog.setTitle("Select a File");
        dialog.setDialogSelectionListener(new DialogSelectionListener() {
            @Override
            public void onSelectedFilePaths(String[] potentialFiles) {

                //This gets triggered after user makes a selection. potentialFiles has all files selected by the user.
                files = potentialFiles;
                final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(c, R.style.MyDialogTheme);
                //No reading is checked initially
                dialogBuilder.setSingleChoiceItems(readingOptions, -1,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int item) {
                                //The checked reading is read when confirming
                            }
                        }).setPositiveButton("Bevestig",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int id) {
                                // The checked position stays -1 until the user ticks an option.
                                int selectedPosition = ((AlertDialog) dialog)
                                        .getListView().getCheckedItemPosition();

                                // The positive button closes this dialog, so showing the builder
                                // again opens a fresh choice dialog and the toast tells the user
                                // why.
                                if (selectedPosition == -1) {
                                    //User didnt select a reading
                                    dialogBuilder.show();
                                    ToastHelper.makeText(c, "Geen optie gekozen").show();
                                } else {
                                    //Fill in the readings from every selected file
                                    for (String str : files) {
                                        // `loadJSON` returns null for an unreadable file and
                                        // `parseJSON` ignores null, so one bad file does not stop
                                        // the others.
                                        String json = loadJSON(str);
                                        parseJSON(json, selectedPosition);
                                    }
                                    dialog.dismiss();
                                }
                            }
                        });

                //Automatically displays AlertDBuilder
                dialogBuilder.create().show();
            }
        });
        dialog.show();
    }

    /**
     * Shows the same reading-choice dialog as `selectFile` without any picker, and parses the
     * given JSON string on confirm.
     */
    public void selectFileFromCloud(CustomViewBuilder b, Context c, String rawJSON) {
        context = c;
        builder = b;
        properties.selection_mode = DialogConfigs.SINGLE_MODE;
        //Configuration of selectable file types
        properties.selection_type = DialogConfigs.FILE_SELECT;
        properties.root = new File("/mnt/sdcard/Testo");
        properties.error_dir = new File("/mnt");
        properties.offset = new File("/mnt");
        properties.extensions = null;
        final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(c, R.style.MyDialogTheme);
        //No reading is checked initially
        dialogBuilder.setSingleChoiceItems(readingOptions, -1,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,
                                        int item) {
                        //The checked reading is read when confirming
                    }
                }).setPositiveButton("Bevestig",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,
                                        int id) {
                        int selectedPosition = ((AlertDialog) dialog)
                                .getListView().getCheckedItemPosition();

                        if (selectedPosition == -1) {
                            //User didnt select a reading
                            dialogBuilder.show();
                            ToastHelper.makeText(c, "Geen optie gekozen").show();
                        } else {
                            //Fill in the readings from the given JSON
                            parseJSON(rawJSON, selectedPosition);
                            dialog.dismiss();
                        }
                    }
                });

        //Automatically displays AlertDBuilder
        dialogBuilder.create().show();
    }


    /**
     * Reads a picked file as text, or returns null if opening, mapping or decoding fails.
     */
    public String loadJSON(String path) {
        try {
            File externalFilesDir = context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS);
            FileInputStream inputStream = null;
            // The picker path is rebased into the app's external documents folder:
            // "/mnt/sdcard/Testo/a.json" becomes "<documents dir>/Testo/a.json".
            inputStream = new FileInputStream(new File(externalFilesDir, path.replace("/mnt/sdcard", "")));
            FileChannel fc = inputStream.getChannel();
            try {
                // The whole file is mapped read-only and decoded with the platform default
                // charset; on failure the stream is still closed in `finally` and execution falls
                // through to return null.
                MappedByteBuffer bb = fc.map(FileChannel.MapMode.READ_ONLY, 0, fc.size());
                return Charset.defaultCharset().decode(bb).toString();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                inputStream.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return null;
    }

    /**
     * Fills the form for reading `selectedPosition + 1`; null or empty input does nothing.
     */
    public void parseJSON(String rawJSON, int selectedPosition) {
        try {
            if (rawJSON != null) { //Check if file is not empty
                if (!rawJSON.equals("")) {
                    // "channels", "device.name" and "device.serial" are required; if any is
                    // missing, the JSONException is caught below and no field is filled.
                    JSONObject readingJson = new JSONObject(rawJSON);
                    JSONArray array = readingJson.getJSONArray("channels");
                    String devicename = readingJson.getJSONObject("device").getString("name");
                    String deviceserial = readingJson.getJSONObject("device").getString("serial");
                    created_views = builder.getInstantiatedLayout();
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject jsonReading = array.getJSONObject(i);
                        JSONObject type = jsonReading.getJSONObject("type");

                        // `checkUnit` also rescales the channel's first value in place, so the
                        // value read below is already converted.
                        if ((checkUnit(jsonReading)) == null) {
                            continue;
                        }

                        String testoName = type.getString("name");
                        String testoXmlId = type.getString("xmlid");


                        //Try to replace the correct name
                        String shortenedParameter = findParamaterName(testoName, testoXmlId);
                        // For the third option (index 2) and key K, only views tagged "K_3"
                        // receive this channel's value.
                        String readingnr = shortenedParameter + "_" + (selectedPosition + 1);
                        for (int j = 0; j < created_views.size(); j++) {
                            // Each view has its own try, so a null tag, a missing EditText or a
                            // bad value skips only that view.
                            try {
                                if (created_views.get(j).getTag().toString().equals(readingnr)) {
                                    //Die bestaat aan de hand van de shortened parameter en reading nummer
                                    EditText value = created_views.get(j).findViewById(R.id.extraElementEditText);
                                    // Only the first entry of "values" is used.
                                    String readval = jsonReading.getJSONArray("values").getJSONObject(0).getString("value");
                                    if (readval.contains(".")) {
                                        try {
                                            // Cuts the value to two decimals, e.g. "12.3456"
                                            // becomes "12.34"; "12.3" would make `substring` go
                                            // past the end, and the catch keeps it whole.
                                            readval = readval.substring(0, readval.indexOf(".") + 3);
                                        } catch (Exception e) {
                                            //Fewer than two decimals: keep the value as is
                                        }
                                    }
                                    value.setText(readval);
                                } else if (created_views.get(j).getTag().toString().equals("testoDevice")) {
                                    EditText value = created_views.get(j).findViewById(R.id.extraElementEditText);
                                    value.setFocusable(false);
                                    value.setLongClickable(false);
                                    value.setText(devicename);
                                } else if (created_views.get(j).getTag().toString().equals("testoSerial")) {
                                    final EditText value = created_views.get(j).findViewById(R.id.extraElementEditText);
                                    value.setFocusable(false);
                                    value.setLongClickable(false);
                                    value.setText(deviceserial);
                                } else if (created_views.get(j).getTag().toString().equals("datemeasured" + (selectedPosition + 1))) {
                                    EditText value = created_views.get(j).findViewById(R.id.extraElementEditText);
                                    value.setFocusable(false);
                                    value.setLongClickable(false);
                                    String datestring = readingJson.getString("timeStamp");
                                    // Turning the "T" separator into a space lets the timestamp
                                    // fit the pattern. `parse` ignores trailing text such as
                                    // fractional seconds, so the re-formatted value keeps only the
                                    // date and time to the second.
                                    datestring = datestring.replace("T", " ");
                                    DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                    Date date = format.parse(datestring);
                                    value.setText(format.format(date));
                                }
                            } catch (Exception e) {
                                continue;
                            }
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the first mapping key, in the map's iteration order, that equals the channel name or
     * xmlid or lists either as an alias; returns null when none does.
     */
    public String findParamaterName(String testoName, String testoxmlid) {
        //ParameterName
        ScanReading scanReading = new ScanReading();
        for (Map.Entry<String, ArrayList<String>> entry : scanReading.getNameMapping().entrySet()) {
            String moetNaam = entry.getKey();
            ArrayList<String> arrayList = entry.getValue();
            if (testoName.equals(moetNaam) || testoxmlid.equals(moetNaam) || arrayList.contains(testoName) || arrayList.contains(testoxmlid)) {
                return moetNaam;
            }
        }
        return null;
    }

    /**
     * Normalises pressure channels in place and returns the same object, or null to make
     * `parseJSON` skip the channel. Channel types other than these pass through unchanged.
     */
    public JSONObject checkUnit(JSONObject reading) {
        try {
            if (reading.getJSONObject("type").getString("name").equals("Draught")) {
                if (reading.getJSONObject("unit").getString("name").equals("mbar")) {
                    // Draught in mbar is converted to Pa, e.g. 1.5 becomes 150.0.
                    reading.getJSONArray("values").getJSONObject(0).put("value", reading.getJSONArray("values").getJSONObject(0).getDouble("value") * 100);
                } else if (reading.getJSONObject("unit").getString("name").equals("Pa") || reading.getJSONObject("unit").getString("name").equals("mbar")) {
                    //okay
                } else {
                    // A Draught unit other than mbar or Pa rejects the channel.
                    return null;
                }
            } else if (reading.getJSONObject("type").getString("name").equals("Pstat") || reading.getJSONObject("type").getString("name").equals("Pdyn") || reading.getJSONObject("type").getString("name").equals("Δp3")) {
                if (reading.getJSONObject("unit").getString("name").equals("Pa") || reading.getJSONObject("unit").getString("name").equals("mbar")) {
                    if (reading.getJSONObject("unit").getString("name").equals("Pa")) {
                        // Pstat, Pdyn and Δp3 in Pa are converted to mbar, e.g. 250 becomes 2.5.
                        reading.getJSONArray("values").getJSONObject(0).put("value", reading.getJSONArray("values").getJSONObject(0).getDouble("value") / 100);
                    } else {
                        //Is okay
                    }
                } else {
                    return null;
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
            // A channel missing "type", "unit" or "values" is rejected rather than filled.
            return null;
        }
        return reading;
    }
}
