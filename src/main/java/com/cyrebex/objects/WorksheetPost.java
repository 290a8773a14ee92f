/*
 * Builds the request body for uploading a worksheet by copying a Worksheet into Gson-annotated
 * fields, turning null strings into empty ones along the way. setWorksheet fills it: it copies the
 * scalar fields, the getKlant() and getOpdrachtgever() parties and the hour and material rows.
 * Depending on the public skip flags, which it reads and which therefore must be set before the
 * call, it also embeds images and re-encodes custom forms, turning locally stored pictures into
 * base64 JPEG. It always tries to embed local documents as base64. The list fields are appended to
 * rather than replaced, so a second setWorksheet call on one instance adds duplicate rows.
 */
package com.cyrebex.objects;

import android.graphics.Bitmap;
import android.os.Environment;
import android.util.Base64;

import com.google.common.io.ByteStreams;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.cyrebex.activities.MyApplication;
import com.cyrebex.adapters.MaterialListItem;
import com.cyrebex.adapters.UrenListItem;
import com.cyrebex.custom.CustomForm;
import com.cyrebex.custom.CustomViewBuilder;
import com.cyrebex.fragments.CyrebexView;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class WorksheetPost {

    /**
     * Stays null until setWorksheet sees a worksheet id that is non-empty and not the literal text
     * "null"; vanInternet tests the same three conditions.
     */
    @SerializedName("id")
    private String id = null;
    private String tempId = null;
    @SerializedName("OrderNr")
    private String orderNr = "";
    @SerializedName("ExtWorkorderNr")
    private String extWorkorderNr = "";
    @SerializedName("ProjectNr")
    private String projectNr = "";
    @SerializedName("ExternProjectNr")
    private String ExternProjectNr = "";
    @SerializedName("WorkDate")
    private String WorkDate = "";
    @SerializedName("WorkTime")
    private String WorkTime = "";
    @SerializedName("WorkEndDate")
    private String WorkEndDate = "";
    @SerializedName("WorkEndTime")
    private String WorkEndTime = "";
    @SerializedName("JobNr")
    private String jobNr = "";
    @SerializedName("CustomerName")
    private String customerName = "";
    @SerializedName("CustomerDebtorNr")
    private String customerDebtorNr = "";
    @SerializedName("CustomerStreet")
    private String customerStreet = "";

    @SerializedName("CustomerStreetNo")
    private String customerStreetNo = "";
    @SerializedName("CustomerEmail")
    private String customerEmail = "";
    @SerializedName("CustomerZIP")
    private String customerZIP = "";

    @SerializedName("CustomerCity")
    private String customerCity = "";

    @SerializedName("CustomerLatitude")
    private String customerLatitude = "";

    @SerializedName("CustomerLongitude")
    private String customerLongitude = "";

    @SerializedName("CustomerContactPerson")
    private String customerContactPerson = "";
    @SerializedName("SignatureContactperson")
    private String signatureContactperson = "";
    @SerializedName("CustomerPhone")
    private String customerPhone = "";
    @SerializedName("CustomerRemark")
    private String customerRemark = "";

    @SerializedName("CustomerNameInvoice")
    private String customerNameInvoice = "";
    @SerializedName("CustomerDebtorNrInvoice")
    private String CustomerDebtorNrInvoice = "";
    @SerializedName("CustomerStreetInvoice")
    private String customerStreetInvoice = "";

    @SerializedName("CustomerStreetNoInvoice")
    private String customerStreetNoInvoice = "";
    @SerializedName("CustomerEmailInvoice")
    private String customerEmailInvoice = "";
    @SerializedName("CustomerZIPInvoice")
    private String customerZIPInvoice = "";

    @SerializedName("CustomerCityInvoice")
    private String customerCityInvoice = "";

    @SerializedName("CustomerContactPersonInvoice")
    private String customerContactPersonInvoice = "";
    @SerializedName("CustomerPhoneInvoice")
    private String customerPhoneInvoice = "";
    @SerializedName("CustomerRemarkInvoice")
    private String customerRemarkInvoice = "";
    @SerializedName("TypeOfWork")
    private String typeOfWork = "";

    @SerializedName("WorkDescription")
    private String workDescription = "";
    @SerializedName("WorkFinished")
    private String workFinished = "";
    /**
     * Holds whatever list the worksheet returns, possibly null; when that list is non-empty,
     * setWorksheet also assigns the same list object to SendToAddresses, so both keys carry
     * identical entries.
     */
    @SerializedName("Recievers")
    private List<WorksheetSendTo> recievers = null;
    /**
     * Filled only when skipImageProcessing is false at the time setWorksheet runs; getPhotoCount
     * reports its size.
     */
    @SerializedName("WorkImages")
    private final List<WorksheetImage> WorkImages = new ArrayList<>();
    @SerializedName("WorkMaterials")
    private final List<WorksheetMaterial> WorkMaterials = new ArrayList<>();
    /**
     * Either replaced by recievers or built from the known e-mail fields in setWorksheet; stays
     * empty when recievers is a non-null empty list.
     */
    @SerializedName("SendToAddresses")
    private List<WorksheetSendTo> SendToAddresses = new ArrayList<>();
    @SerializedName("WorkPeriods")
    private final List<WorkPeriod> WorkPeriods = new ArrayList<>();
    @SerializedName("SignatureImage")
    private String signatureImage = "";

    @SerializedName("PaymentMethod")
    private String paymentMethod = "";

    /**
     * Remains null unless form processing runs; with a default Gson configuration, null fields are
     * omitted from the JSON entirely.
     */
    @SerializedName("Form")
    private List<CustomForm> Form = null;

    @SerializedName("InternalWorkdescription")
    private String internalWorkdescription = "";

    @SerializedName("WorkStatus")
    private String workStatus = "";

    @SerializedName("ShortWorkDescription")
    private String shortWorkDescription = "";

    @SerializedName("Comment")
    private String comment = "";

    @SerializedName("ErrorCode")
    private String errorCode = "";
    @SerializedName("ErrorMessage")
    private String errorMessage = "";
    @SerializedName("SolutionCode")
    private String solutionCode = "";
    @SerializedName("SolutionMessage")
    private String solutionMessage = "";

    /**
     * Copied as a primitive from the worksheet, so an unset value serializes as 0.0 rather than
     * being omitted.
     */
    @SerializedName("MinimumHours")
    private double minimumHours;
    @SerializedName("RoundingAmount")
    private double roundingAmount;

    @SerializedName("WorkObjects")
    private List<String> workObjects;
    @SerializedName("WorkResources")
    private List<String> workResources;


    @SerializedName("PriorityCode")
    private String priorityCode = "";

    @SerializedName("PriorityMessage")
    private final String priorityMessage = "";

    @SerializedName("cpn_code")
    private String cpnCode = "";

    @SerializedName("adr_code")
    private String adrCode = "";

    /**
     * Receives only local documents whose bytes could be read; remote and unreadable documents
     * never appear here.
     */
    @SerializedName("WorkFiles")
    private final List<Document> files = new ArrayList<>();

    @SerializedName("ChangedEmployeeNr")
    private String changedEmployeeNr = "";

    @SerializedName("FreeFields")
    private WorksheetFreeField FreeFields;

    /**
     * All three flags default to true, and setWorksheet reads the image and form flags, so a
     * caller who wants those parts must clear the flags before calling setWorksheet.
     * skipFileProcessing is set to false by setWorksheet itself as soon as one document is
     * embedded.
     */
    @SerializedName("SkipImageProcessing")
    public boolean skipImageProcessing = true;
    @SerializedName("SkipFileProcessing")
    public boolean skipFileProcessing = true;

    @SerializedName("SkipFormProcessing")
    public boolean skipFormProcessing = true;

    @SerializedName("pickup_planning")
    private String pickupPlanning = "";

    public WorksheetPost() {
    }

    /**
     * True only for an id that is non-null, non-empty and not the four-character text "null"; e.g.
     * an id of "null" copied from a string conversion yields false.
     */
    public boolean vanInternet() {
        return this.id != null && !this.id.equals("") && !this.id.equals("null");
    }

    /**
     * A null worksheet leaves every field untouched. Otherwise the worksheet's own lists are read
     * directly, so getUren(), getMaterials(), getWORKSHEET_EMAIL_ZELF() and
     * getWORKSHEET_EMAIL_BEDRIJF() must be non-null, and so must getImages() and
     * getWORKSHEET_FORM() when their flags are cleared.
     */
    public void setWorksheet(Worksheet worksheet) {
        if (worksheet != null) {
            // An empty or "null" worksheet id leaves any id already set through setWorksheetId in
            // place instead of blanking it.
            if (worksheet.getWorksheet_id() != null && !worksheet.getWorksheet_id().equals("") && !worksheet.getWorksheet_id().equals("null")) {
                this.id = worksheet.getWorksheet_id();
            }

            if (worksheet.getTemporaryId() != null && !worksheet.getTemporaryId().equals("") && !worksheet.getTemporaryId().equals("null")) {
                this.tempId = worksheet.getTemporaryId();
            }

            this.orderNr = worksheet.getOrderNr() != null ? worksheet.getOrderNr() : "";
            this.extWorkorderNr = worksheet.getWorkorderNo() != null ? worksheet.getWorkorderNo() : "";
            this.projectNr = worksheet.getProjectNr() != null ? worksheet.getProjectNr() : "";
            this.ExternProjectNr = worksheet.getExternProjectNr() != null ? worksheet.getExternProjectNr() : "";
            this.WorkDate = worksheet.getWorkDate() != null ? worksheet.getWorkDate() : "";
            this.WorkTime = worksheet.getWorkTime() != null ? worksheet.getWorkTime() : "";
            this.recievers = worksheet.getRecievers();
            this.WorkEndDate = worksheet.getWorkEndDate() != null ? worksheet.getWorkEndDate() : "";
            this.WorkEndTime = worksheet.getWorkEndTime() != null ? worksheet.getWorkEndTime() : "";
            this.pickupPlanning = worksheet.getPickupPlanning() != null ? worksheet.getPickupPlanning() : "";

            this.jobNr = worksheet.getJobNr() != null ? worksheet.getJobNr() : "";

            if (worksheet.getKlant() != null) {
                this.customerName = worksheet.getKlant().getName() != null ? worksheet.getKlant().getName() : "";
                this.customerDebtorNr = worksheet.getKlant().getDebtorno() != null ? worksheet.getKlant().getDebtorno() : "";
                this.customerStreet = worksheet.getKlant().getStreet() != null ? worksheet.getKlant().getStreet() : "";
                this.customerStreetNo = worksheet.getKlant().getStreetno() != null ? worksheet.getKlant().getStreetno() : "";
                // The e-mail is overwritten only when present, so a missing address keeps the
                // previous value, "" on a fresh instance.
                if (worksheet.getKlant().getWerkbonmailto() != null) {
                    this.customerEmail = worksheet.getKlant().getWerkbonmailto() != null ? worksheet.getKlant().getWerkbonmailto() : "";
                }
                this.customerZIP = worksheet.getKlant().getZip() != null ? worksheet.getKlant().getZip() : "";
                this.customerCity = worksheet.getKlant().getCity() != null ? worksheet.getKlant().getCity() : "";
                this.customerLatitude = worksheet.getKlant().getLatitude() != null ? worksheet.getKlant().getLatitude() : "";
                this.customerLongitude = worksheet.getKlant().getLongitude() != null ? worksheet.getKlant().getLongitude() : "";
                this.customerContactPerson = worksheet.getKlant().getContact() != null ? worksheet.getKlant().getContact() : "";

                this.customerPhone = worksheet.getKlant().getPhone() != null ? worksheet.getKlant().getPhone() : "";
                this.customerRemark = worksheet.getKlant().getExtra() != null ? worksheet.getKlant().getExtra() : "";
            }



            // The getOpdrachtgever() party feeds the *Invoice fields, mirroring how the getKlant()
            // block above feeds the plain Customer fields.
            if (worksheet.getOpdrachtgever() != null) {
                this.customerNameInvoice = worksheet.getOpdrachtgever().getName() != null ? worksheet.getOpdrachtgever().getName() : "";
                this.CustomerDebtorNrInvoice = worksheet.getOpdrachtgever().getDebtorno() != null ? worksheet.getOpdrachtgever().getDebtorno() : "";
                this.customerStreetInvoice = worksheet.getOpdrachtgever().getStreet() != null ? worksheet.getOpdrachtgever().getStreet() : "";

                this.customerStreetNoInvoice = worksheet.getOpdrachtgever().getStreetno() != null ? worksheet.getOpdrachtgever().getStreetno() : "";
                if (worksheet.getOpdrachtgever().getWerkbonmailto() != null) {
                    this.customerEmailInvoice = worksheet.getOpdrachtgever().getWerkbonmailto() != null ? worksheet.getOpdrachtgever().getWerkbonmailto() : "";
                }
                this.customerZIPInvoice = worksheet.getOpdrachtgever().getZip() != null ? worksheet.getOpdrachtgever().getZip() : "";
                this.customerCityInvoice = worksheet.getOpdrachtgever().getCity() != null ? worksheet.getOpdrachtgever().getCity() : "";

                this.customerContactPersonInvoice = worksheet.getOpdrachtgever().getContact() != null ? worksheet.getOpdrachtgever().getContact() : "";

                this.customerPhoneInvoice = worksheet.getOpdrachtgever().getPhone() != null ? worksheet.getOpdrachtgever().getPhone() : "";
                this.customerRemarkInvoice = worksheet.getOpdrachtgever().getExtra() != null ? worksheet.getOpdrachtgever().getExtra() : "";
            }


            this.signatureContactperson = worksheet.getSignatureContactperson() != null ? worksheet.getSignatureContactperson() : "";

            this.typeOfWork = worksheet.getTypeOfWork() != null ? worksheet.getTypeOfWork() : "";
            this.paymentMethod = worksheet.getPaymentMethod() != null ? worksheet.getPaymentMethod() : "";
            this.workDescription = worksheet.getWorkDescription() != null ? worksheet.getWorkDescription() : "";
            this.signatureImage = worksheet.getSignature() != null ? worksheet.getSignature() : "";


            // Each hour and material row is wrapped in its post type and appended, never replacing
            // earlier rows.
            for (UrenListItem uren : worksheet.getUren()) {
                WorkPeriod workUren = new WorkPeriod(uren);
                WorkPeriods.add(workUren);
            }

            for (MaterialListItem material : worksheet.getMaterials()) {
                WorksheetMaterial workframeMaterial = new WorksheetMaterial(material);
                WorkMaterials.add(workframeMaterial);
            }

            // An image with a non-empty url is sent as it is. An image with no url but with
            // non-empty image data is sent with its thumb cleared. Any other image is dropped. The
            // same WorksheetImage object is added, so clearing the thumb also changes the
            // worksheet's copy, and getUrl() must not return null.
            if (!skipImageProcessing) {
                for (WorksheetImage image : worksheet.getImages()) {
                    if (!image.getUrl().isEmpty()) {
                        WorkImages.add(image);
                    } else if (image.getImage() != null && !image.getImage().equals("")) {
                        image.setThumb("");
                        WorkImages.add(image);
                    }
                }
            }

            // Three cases: a non-empty recievers list is used as is. A null list builds defaults
            // from the two customer e-mails and the two worksheet e-mail settings, skipping empty
            // ones. A non-null empty list adds nothing, so no addresses are sent.
            if (recievers != null && !recievers.isEmpty()) {
                SendToAddresses = recievers;
            } else if (recievers == null) {
                if (customerEmail != null && !customerEmail.equals("")) {
                    SendToAddresses.add(new WorksheetSendTo("Email_klant", customerEmail));
                }
                if (customerEmailInvoice != null && !customerEmailInvoice.equals("")) {
                    SendToAddresses.add(new WorksheetSendTo("Email_opdrachtgever", customerEmailInvoice));
                }

                if (!worksheet.getWORKSHEET_EMAIL_ZELF().equals("")) {
                    SendToAddresses.add(new WorksheetSendTo("Email_zelf", worksheet.getWORKSHEET_EMAIL_ZELF()));
                }

                if (!worksheet.getWORKSHEET_EMAIL_BEDRIJF().equals("")) {
                    SendToAddresses.add(new WorksheetSendTo("Email_bedrijf", worksheet.getWORKSHEET_EMAIL_BEDRIJF()));
                }
            }


            if (!skipFormProcessing) {
                // Each form is cloned before its data is rewritten below, so the worksheet's own
                // forms keep their original data. If a clone throws, copying stops silently and
                // Form holds only the forms copied before it.
                Form = new ArrayList<>(worksheet.getWORKSHEET_FORM().size());

                try {
                    for (CustomForm customForm : worksheet.getWORKSHEET_FORM()) {
                        Form.add((CustomForm) customForm.clone());
                    }
                } catch (Exception ignored) {
                }
            }


            // For each cloned form, parses its JSON data into Fields, embeds picture fields, then
            // serializes the Fields back into form.data. Any exception that escapes is swallowed
            // by the outer catch, leaving the current and all later forms with their original
            // data.
            if (!skipFormProcessing) {
                try {
                    GsonBuilder builder = new GsonBuilder();
                    // Gson's version setting excludes fields annotated with @Since for a later
                    // version from both parsing and writing the form fields.
                    builder.setVersion(1.0D);
                    Gson gson = builder.create();
                    for (CustomForm form : Form) {
                        Type fieldsType = new TypeToken<CustomViewBuilder.Fields>() {
                        }.getType();
                        CustomViewBuilder.Fields fields = gson.fromJson(form.data, fieldsType);
                        for (CustomViewBuilder.Field field : fields.fields) {
                            // Embed picture fields that only exist locally as base64 JPEG data
                            if (field.field_type.equals("picture")) {
                                // A picture counts as local when value holds a file path and no
                                // url has been assigned; pictures that already have a url are left
                                // as they are.
                                if (field.field_options.value != null && !field.field_options.value.isEmpty() && field.field_options.url == null) {
                                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                                    // The picture is decoded and scaled to a width of 1440, then
                                    // stored as JPEG at quality 90; if decoding returns null, data
                                    // stays unset and the path alone is sent.
                                    Bitmap bitmap = decodeSampledBitmapFromResource(new File(field.field_options.value).getAbsolutePath(), 1440);
                                    if (bitmap != null) {
                                        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, baos);
                                        field.field_options.data = Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
                                    }
                                }
                            }
                        }

                        try {
                            // The JSON is written to a UUID-named file under the app's external
                            // documents folder and read back. If mkdirs fails or the external
                            // directory is unavailable, the stream constructor throws, and the
                            // catch below falls back to in-memory serialization.
                            File formsDir = new File(MyApplication.getAppContext().getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS).toString() + "/CyrebexApp Files/forms");
                            formsDir.mkdirs();
                            File myFile = new File(formsDir, UUID.randomUUID().toString() + ".json");

                            // The writer encodes UTF-8 explicitly, and it is closed on both paths.
                            // On a write error the partial file is deleted and the exception
                            // rethrown, so it reaches the fallback below.
                            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(myFile), StandardCharsets.UTF_8));
                            try {
                                gson.toJson(fields, writer);
                                writer.close();
                            } catch (Exception ew) {
                                try {
                                    writer.close();
                                } catch (IOException ignored) {
                                }
                                myFile.delete();
                                throw ew;
                            }

                            // Reading back through getStringFromFile appends "\n" after every
                            // line, so the stored data always ends with a newline, unlike the
                            // fallback below.
                            form.data = getStringFromFile(myFile);

                            myFile.delete();
                        } catch (Exception ed) {
                            // Covers any failure in writing, reading or deleting the temporary
                            // file, including a rethrown write error; the fields, with embedded
                            // pictures, are still serialized, only without the file round trip.
                            form.data = gson.toJson(fields);
                        }

                    }

                } catch (Exception ignored) {

                }
            }

            // The completion state is sent as the text "1" or "0", not as a JSON boolean.
            workFinished = worksheet.isWorkcompleted() ? "1" : "0";

            // These four share one try, so an exception from an earlier getter skips the later
            // assignments, and those fields keep their previous values.
            try {
                workStatus = worksheet.getWorkStatus();
                internalWorkdescription = worksheet.getInternalWorkdescription();
                workObjects = worksheet.getWorkObjects();
                workResources = worksheet.getWorkResources();
            } catch (Exception ignored) {

            }


            shortWorkDescription = worksheet.getShortWorkDescription() != null ? worksheet.getShortWorkDescription() : "";

            comment = worksheet.getComment() != null ? worksheet.getComment() : "";

            errorCode = worksheet.getErrorCode() != null ? worksheet.getErrorCode() : "";
            errorMessage = worksheet.getErrorMessage() != null ? worksheet.getErrorMessage() : "";
            solutionCode = worksheet.getSolutionCode() != null ? worksheet.getSolutionCode() : "";
            solutionMessage = worksheet.getSolutionMessage() != null ? worksheet.getSolutionMessage() : "";

            minimumHours = worksheet.getMinimumHours();
            roundingAmount = worksheet.getRoundingAmount();

            priorityCode = worksheet.getPriorityCode() != null ? worksheet.getPriorityCode() : "";
            cpnCode = worksheet.getCpnCode() != null ? worksheet.getCpnCode() : "";
            adrCode = worksheet.getAdrCode() != null ? worksheet.getAdrCode() : "";

            FreeFields = worksheet.getFreeFields();

            // One try wraps the whole loop, so an exception from any document stops processing of
            // the rest. For example, a null getUrl() or getUri() stops it this way, while the read
            // errors caught inside each branch only skip that one document.
            try {
                // Only local documents are uploaded; remote ones are already on the server
                for (Document document : worksheet.getDocuments()) {
                    // Documents whose url starts with "http" or contains the given host text count
                    // as already uploaded and are skipped; everything else is treated as local.
                    if (!document.getUrl().startsWith("http") && !document.getUrl().contains("fieldservice.example")) {
                        Document postDocument = new Document();
                        postDocument.setName(document.getName());
                        postDocument.setUrl(document.getUrl());
                        postDocument.setUri(document.getUri().toString());

                        // A non-empty url is read as a filesystem path. Otherwise the content URI
                        // is opened through the ContentResolver. Either way, the bytes are
                        // base64-encoded and the document is added to files.
                        if (!postDocument.getUrl().equals("")) {
                            File file = new File(document.getUrl());
                            try {
                                FileInputStream fis = new FileInputStream(file);
                                // The buffer is sized from the file length cast to int and filled
                                // by a single read call before encoding.
                                byte[] data = new byte[(int) file.length()];
                                try {
                                    fis.read(data);
                                } finally {
                                    fis.close();
                                }
                                postDocument.setData(Base64.encodeToString(data, Base64.DEFAULT));
                                files.add(postDocument);

                                // Cleared only after a document was actually added, so the flag
                                // stays true when every document was remote or unreadable.
                                skipFileProcessing = false;

                            } catch (FileNotFoundException e) {
                                e.printStackTrace();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        } else if (postDocument.getUri() != null) {
                            try {
                                InputStream in = MyApplication.getAppContext().getContentResolver().openInputStream(document.getUri());
                                byte[] inputData;
                                try {
                                    inputData = ByteStreams.toByteArray(in);
                                } finally {
                                    in.close();
                                }
                                postDocument.setData(Base64.encodeToString(inputData, Base64.DEFAULT));
                                files.add(postDocument);
                                skipFileProcessing = false;
                            } catch (FileNotFoundException e) {
                                e.printStackTrace();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * The value is serialized under ChangedEmployeeNr; setWorksheet never sets it, so it stays ""
     * unless this is called.
     */
    public void setNewEmployeeNr(String employeeNr) {
        changedEmployeeNr = employeeNr;
    }

    public String getWorksheetId() {
        return this.id;
    }

    public void setWorksheetId(String id) {
        this.id = id;
    }

    public String getTempId() {
        return this.tempId;
    }

    public void setTempId(String tempId) {
        this.tempId = tempId;
    }

    /**
     * Reads with the platform default charset, which on Android is UTF-8. Line endings are
     * normalised: "a\r\nb" becomes "a\nb\n", and an empty stream yields "". Closing the reader
     * also closes the given stream.
     */
    public static String convertStreamToString(InputStream is) throws Exception {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line = null;
        while ((line = reader.readLine()) != null) {
            sb.append(line).append("\n");
        }
        reader.close();
        return sb.toString();
    }

    /**
     * The stream is already closed by convertStreamToString when the reader closes; closing a
     * FileInputStream a second time has no effect.
     */
    public static String getStringFromFile(File file) throws Exception {
        FileInputStream fin = new FileInputStream(file);
        String ret = convertStreamToString(fin);
        //Make sure you close all streams.
        fin.close();
        return ret;
    }

    /**
     * Counts only images kept by setWorksheet, so this is 0 whenever image processing was skipped.
     */
    public int getPhotoCount() {
        return WorkImages.size();
    }

    /**
     * The image is scaled by one factor on both axes so the width becomes requestedWidth and the
     * aspect ratio is kept, after a decode at a power-of-two reduced size (CyrebexView's decode).
     * Returns null if it cannot be decoded.
     */
    public static Bitmap decodeSampledBitmapFromResource(String pathName, int requestedWidth) {
        return CyrebexView.decodeSampledBitmapFromResource(pathName, requestedWidth);
    }

}
