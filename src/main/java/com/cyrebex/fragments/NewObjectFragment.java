/*
 * Shows a full-screen dialog form for entering a new object: code, description, brand, model,
 * serial number, three dates, floor, location, price, type, twenty free fields and an optional
 * photo. It then passes the object on as JSON to the AddObject task. onCreateView inflates the
 * layout, builds the rows through buildForm and addObjectDetail, and wires the photo picker, the
 * date pickers and the save button. The photo path runs pickPhoto, then EasyImage, then
 * onActivityResult and onPhotoReturned, which store Base64 image and thumbnail strings on the
 * shared object field. The save handler copies every field into that same object, checks the dates
 * and whether the code already exists, then serializes and sends it.
 */
package com.cyrebex.fragments;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.google.gson.Gson;
import com.squareup.picasso.Picasso;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.cyrebex.R;
import com.cyrebex.activities.MainActivity;
import com.cyrebex.asynctasks.AddObject;
import com.cyrebex.custom.ToastHelper;
import com.cyrebex.custom.permission.Nammu;
import com.cyrebex.custom.permission.PermissionCallback;
import com.cyrebex.data.DatabaseHelper;
import com.cyrebex.data.Helper;
import com.cyrebex.extensions.StorageUtilKt;
import com.cyrebex.objects.WorkorderObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import pl.aprilapps.easyphotopicker.DefaultCallback;
import pl.aprilapps.easyphotopicker.EasyImage;
import pl.aprilapps.easyphotopicker.MediaFile;
import pl.aprilapps.easyphotopicker.MediaSource;

public class NewObjectFragment extends DialogFragment {

	/**
	 * Callbacks for the three date rows, assigned in onCreateView and handed to DatePickerDialog
	 * by the focus listeners built in addObjectDetail; each one writes the chosen day into its own
	 * field.
	 */
	DatePickerDialog.OnDateSetListener datum_installatie, datum_last_inspection, datum_warranty;

	/**
	 * One calendar shared by all three pickers: each pick overwrites it, so every picker opens at
	 * the last date chosen in any field, or at today before the first pick.
	 */
	Calendar calendarDate = Calendar.getInstance();
	/**
	 * Writes picker results as dd-MM-yyyy, the same pattern validateDate parses on save, so the
	 * two patterns must change together.
	 */
	SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy", Locale.ENGLISH);

	/**
	 * The single object this dialog fills: onPhotoReturned sets its image strings and the save
	 * handler sets everything else before it is serialized.
	 */
	private final WorkorderObject object = new WorkorderObject();
	Button newObjButton;

	public NewObjectFragment() {
		// Required empty public constructor
	}

	/**
	 * Stores the given title in the arguments bundle under "title"; the fragment itself comes from
	 * the empty constructor the framework needs for re-creation.
	 */
	public static NewObjectFragment newInstance(String title) {
		NewObjectFragment frag = new NewObjectFragment();
		Bundle args = new Bundle();
		args.putString("title", title);
		frag.setArguments(args);
		return frag;
	}

	@Override
	public void onActivityCreated(Bundle arg0) {
		super.onActivityCreated(arg0);
		// hide the keyboard
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

		imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		// Removes the dialog title bar; requestFeature has to run before the dialog's content is
		// set, which is why it sits here and not in onStart.
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		return dialog;
	}

	@Override
	public void onStart() {
		super.onStart();
		Dialog dialog = getDialog();
		if (dialog != null) {
			// The dialog window is sized to fill the screen here, once the dialog exists;
			// getDialog is null when the fragment is shown as a plain fragment, hence the check.
			dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT); // set the layout here
		}
	}

	ImageView objImageView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.object_add_new_popup, null, false);

		newObjButton = v.findViewById(R.id.buttonNewObject);

		objImageView = v.findViewById(R.id.objImageView);

        // Tapping the preview image opens the photo source chooser in pickPhoto.
        MyImageClickListener myImageClickListener = new MyImageClickListener(objImageView);
        objImageView.setOnClickListener(myImageClickListener);	

		LinearLayout linearLayout = v.findViewById(R.id.newObjectParameters);

		ImageView closeDialogImage = v.findViewById(R.id.imageViewClose);

		closeDialogImage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Keeps the keyboard hidden on the host activity after the dialog closes.
				getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
				dismiss();
			}
		});

		
		// Must run before any listener below reads a field: the rows, and the ids the save and
		// date handlers look up in v, exist only once buildForm has added them.
		buildForm(linearLayout, inflater);
		
		// Assigned here, so pickPhoto and onActivityResult rely on onCreateView having run;
		// multiple selection is on, and onActivityResult feeds every picked file through
		// onPhotoReturned.
		easyImage = new EasyImage.Builder(requireActivity())
                .setCopyImagesToPublicGalleryFolder(StorageUtilKt.getImageCopyToExternalStorage())
                .setFolderName(StorageUtilKt.getImageStorageDir())
                .allowMultiple(true)
                .build();
		
		// Each date listener first writes the pick into the shared calendarDate, then formats it
		// into its own field; the three differ only in the target id.
		datum_installatie = new DatePickerDialog.OnDateSetListener() {

			@Override
			public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
				// The picker's month goes straight into Calendar, which also counts months from
				// zero, so no offset is applied.
				calendarDate.set(Calendar.YEAR, year);
				calendarDate.set(Calendar.MONTH, monthOfYear);
				calendarDate.set(Calendar.DAY_OF_MONTH, dayOfMonth);

				EditText editText = v.findViewById(R.id.obj_date_installation);
				editText.setText(sdf.format(calendarDate.getTime()));

			}
		};

		datum_last_inspection = new DatePickerDialog.OnDateSetListener() {

			@Override
			public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
				calendarDate.set(Calendar.YEAR, year);
				calendarDate.set(Calendar.MONTH, monthOfYear);
				calendarDate.set(Calendar.DAY_OF_MONTH, dayOfMonth);

				EditText editText = v.findViewById(R.id.obj_date_last_inspection);
				editText.setText(sdf.format(calendarDate.getTime()));
			}
		};

		datum_warranty = new DatePickerDialog.OnDateSetListener() {

			@Override
			public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
				calendarDate.set(Calendar.YEAR, year);
				calendarDate.set(Calendar.MONTH, monthOfYear);
				calendarDate.set(Calendar.DAY_OF_MONTH, dayOfMonth);

				EditText editText = v.findViewById(R.id.obj_date_warranty_expires);
				editText.setText(sdf.format(calendarDate.getTime()));
			}
		};

		newObjButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				EditText textView = v.findViewById(R.id.obj_description);
				// Description is the one required field: while it is blank nothing is copied or
				// saved, and the field shows an error instead.
				if (textView.getText().toString().length() > 0) {
 
					// Every other text row is copied as typed, including empty strings; only the
					// description and the three dates are checked.
					object.setObjDescription(textView.getText().toString());

					textView = v.findViewById(R.id.obj_code);
					object.setObjCode(textView.getText().toString());

					textView = v.findViewById(R.id.obj_brand);
					object.setObjBrand(textView.getText().toString());

					textView = v.findViewById(R.id.obj_model);
					object.setObjModel(textView.getText().toString());

					textView = v.findViewById(R.id.obj_serialnumber);
					object.setObjSerialnumber(textView.getText().toString());

					String dateInstallation = "";
					String dateLastInspection = "";
					String dateWarranty = "";

					// The dates are held as typed (dd-MM-yyyy) and are set on the object only
					// after the conversion below.
					textView = v.findViewById(R.id.obj_date_installation);
					dateInstallation = textView.getText().toString();
					textView = v.findViewById(R.id.obj_date_last_inspection);
					dateLastInspection = textView.getText().toString();
					textView = v.findViewById(R.id.obj_date_warranty_expires);
					dateWarranty = textView.getText().toString();

					textView = v.findViewById(R.id.obj_floor_level);
					object.setObjFloorLevel(textView.getText().toString());

					textView = v.findViewById(R.id.obj_location);
					object.setObjLocation(textView.getText().toString());

					textView = v.findViewById(R.id.obj_price);
					object.setObjPrice(textView.getText().toString());

					textView = v.findViewById(R.id.obj_type);
					object.setObjType(textView.getText().toString());

					// freefield
					textView = v.findViewById(R.id.obj_freefield_1);
					object.setObjFreefield1(textView.getText().toString());

					textView = v.findViewById(R.id.obj_freefield_2);
					object.setObjFreefield2(textView.getText().toString());

					textView = v.findViewById(R.id.obj_freefield_3);
					object.setObjFreefield3(textView.getText().toString());

					textView = v.findViewById(R.id.obj_freefield_4);
					object.setObjFreefield4(textView.getText().toString());

					textView = v.findViewById(R.id.obj_freefield_5);
					object.setObjFreefield5(textView.getText().toString());

					textView = v.findViewById(R.id.obj_freefield_6);
					object.setObjFreefield6(textView.getText().toString());

					textView = v.findViewById(R.id.obj_freefield_7);
					object.setObjFreefield7(textView.getText().toString());

					textView = v.findViewById(R.id.obj_freefield_8);
					object.setObjFreefield8(textView.getText().toString());

					textView = v.findViewById(R.id.obj_freefield_9);
					object.setObjFreefield9(textView.getText().toString());

					textView = v.findViewById(R.id.obj_freefield_10);
					object.setObjFreefield10(textView.getText().toString());

					textView = v.findViewById(R.id.obj_freefield_11);
					object.setObjFreefield11(textView.getText().toString());

					textView = v.findViewById(R.id.obj_freefield_12);
					object.setObjFreefield12(textView.getText().toString());

					textView = v.findViewById(R.id.obj_freefield_13);
					object.setObjFreefield13(textView.getText().toString());

					textView = v.findViewById(R.id.obj_freefield_14);
					object.setObjFreefield14(textView.getText().toString());

					textView = v.findViewById(R.id.obj_freefield_15);
					object.setObjFreefield15(textView.getText().toString());

					textView = v.findViewById(R.id.obj_freefield_16);
					object.setObjFreefield16(textView.getText().toString());

					textView = v.findViewById(R.id.obj_freefield_17);
					object.setObjFreefield17(textView.getText().toString());

					textView = v.findViewById(R.id.obj_freefield_18);
					object.setObjFreefield18(textView.getText().toString());

					textView = v.findViewById(R.id.obj_freefield_19);
					object.setObjFreefield19(textView.getText().toString());

					textView = v.findViewById(R.id.obj_freefield_20);
					object.setObjFreefield20(textView.getText().toString());

					// Debtor number and address code come from the static MainActivity.edit, which
					// must already be set when save is pressed.
					object.setObjDebiteurNummer(MainActivity.edit.getKlant().getDebtorno());
					object.setObjAdrCode(MainActivity.edit.getAdrCode());

					// Parse date values before adding
					if (dateInstallation.length() > 0 && dateLastInspection.length() > 0 && dateWarranty.length() > 0) {

						// validateDate returns "" for text it cannot read, and isValidDateFormat
						// then rejects it, so one check covers both unreadable and impossible
						// dates.
						String parsedDateInstallation = validateDate(dateInstallation);
						String parsedDateLastInspection = validateDate(dateLastInspection);
						String parsedDateWarranty = validateDate(dateWarranty);

						if (isValidDateFormat(parsedDateInstallation) && isValidDateFormat(parsedDateLastInspection) && isValidDateFormat(parsedDateWarranty)) {
							object.setObjDateInstallation(parsedDateInstallation);
							object.setObjDateLastInspection(parsedDateLastInspection);
							object.setObjDateWarrantyExpires(parsedDateWarranty);
						} else {
							// Stop here so nothing is saved without the dates and the dialog
							// stays open with the user's input.
							ToastHelper.makeText(getContext(), getString(R.string.obj_invalid_date_format)).show();
							return;
						}

					}

					// Moves the full-size image string into objImage and nulls objImageString, so
					// the JSON carries the picture only in objImage, because Gson leaves null
					// fields out by default. An empty string, from a bitmap that failed to decode,
					// is not moved. After a duplicate-code alert a second press finds
					// objImageString already null, so objImage keeps the value from the first
					// press.
					if (object.getObjImageString() != null && object.getObjImageString().length() > 0) {
						object.setObjImage(object.getObjImageString());
						object.setObjImageString(null);
					}

					// object to string
					Gson gson = new Gson();
					// Serialized before the code check, but the string is used only when the code
					// is new.
					String objectString = gson.toJson(object);

					// check objectcode if exist
					if (DatabaseHelper.Companion.checkObjectExists(getActivity(), object.getObjCode())) {
						// Code already exist
						AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
						// A code that DatabaseHelper.checkObjectExists reports as present only
						// shows this alert; the dialog and its input stay open so the code can be
						// changed. An empty code is checked like any other value.
						alert.setTitle(getString(R.string.objectcode_exist_title));

						alert.setMessage(getString(R.string.objectcode_exist)).setCancelable(false).setPositiveButton(getString(R.string.cyrebex_accept_error), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();
							}
						});

						alert.create().show();

					} else {
						// add new object
						AddObject addObject = new AddObject(getTargetFragment(), null, null, false, null);
						// Started with execute and not awaited: the dialog closes right after,
						// whatever the task's outcome, and the target fragment is passed along to
						// it.
						addObject.execute(objectString);

						// The success toast appears only with a connected network; without one,
						// checkInternet(true) shows the no-internet alert instead. Either way the
						// dialog closes, since the task has already been started.
						if (checkInternet(true)) {
							ToastHelper.makeText(getContext(), getString(R.string.obj_add_success)).show();
						}

						getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
						dismiss();
					}

				} else {
					((EditText) v.findViewById(R.id.obj_description)).setError(getString(R.string.error_obj_description_required));
				}
			}
		});

		return v;
	}

	/**
	 * Returns true only when an active network reports itself connected; otherwise it returns
	 * false, after showing an alert with a single close button when shouldPop is set.
	 */
	public boolean checkInternet(boolean shouldPop) {

		boolean connected = false;

		ConnectivityManager connectivityManager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = connectivityManager.getActiveNetworkInfo();

		if (network != null && network.isConnected()) {

			return true;
		} else {

			if (shouldPop) {
				new AlertDialog.Builder(getActivity()).setMessage(getString(R.string.no_internet_message)).setCancelable(false).setPositiveButton(getString(R.string.main_close), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				}).create().show();
			}
		}

		// Reached only when not connected, so this is always false.
		return connected;
	}

	/**
	 * Converts user text from dd-MM-yyyy to yyyy-MM-dd and returns "" when the text cannot be
	 * parsed. Leniency is off, so day 31 of month 02 is rejected instead of rolling into the next
	 * month; parse reads from the start and ignores trailing characters after a valid date.
	 */
	public String validateDate(String dateToParse) {
		SimpleDateFormat originalFormat = new SimpleDateFormat("dd-MM-yyyy");
		SimpleDateFormat wantedFormat = new SimpleDateFormat("yyyy-MM-dd");
		originalFormat.setLenient(false);

		Date date = null;
		try {
			date = originalFormat.parse(dateToParse);
		} catch (ParseException e) {
			// nothing
		}
		// unparseable input yields a value that fails isValidDateFormat
		if (date == null) {
			return "";
		}
		return wantedFormat.format(date);
	}

	/**
	 * True only when the text parses as yyyy-MM-dd and formats back to exactly the same string.
	 * This parser is lenient, so the round trip is what rejects rolled-over values: a month of 13
	 * parses into the next year and then formats differently. A ParseException, as for "", leaves
	 * date null.
	 */
	public boolean isValidDateFormat(String dateToParse) {

		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
		Date date = null;

		try {
			date = dateFormat.parse(dateToParse);

			if (!dateToParse.equals(dateFormat.format(date))) {
				date = null;
			}
		} catch (ParseException ex) {
			ex.printStackTrace();
		}
		return date != null;
	}

	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    	// Every picked file goes through onPhotoReturned in turn, and each call overwrites the
    	// preview and the object's image strings, so with several files the last one is kept.
    	easyImage.handleActivityResult(requestCode, resultCode, data, getActivity(), new DefaultCallback() {
    		@Override
    		public void onMediaFilesPicked(MediaFile[] imageFiles, MediaSource source) {

    			for (MediaFile imageFile: imageFiles) {
    				onPhotoReturned(imageFile.getFile(), objImageView);
    			}
    		}

    		@Override
    		public void onImagePickerError(Throwable error, MediaSource source) {
    			// Errors are logged and shown as a toast; the object and preview stay as they
    			// were.
    			Log.d("ErrorFoto", "Image picker error", error);
    			ToastHelper.makeText(getContext(), error.toString()).show();
				

    		}
    	});

    }

	/**
	 * Keeps the view it was given, but a click only calls pickPhoto, and the result is shown in
	 * the fragment's own objImageView.
	 */
	public class MyImageClickListener implements View.OnClickListener {

        ImageView objImageView;

        public MyImageClickListener(ImageView photoImageView) {
            this.objImageView = photoImageView;
        }

        public void onClick(View v) {
            pickPhoto();
        }
    }
	
	public void pickPhoto() {

        // The order of these labels is the contract for the switch below: index 0 is camera, 1
        // gallery, 2 documents.
        CharSequence[] items = {getString(R.string.picture_camera), getString(R.string.picture_gallery),
                getString(R.string.picture_documents)};

        AlertDialog dialog = new AlertDialog.Builder(getContext()).setTitle(getString(R.string.picture_how_to_select))
                .setItems(items, new DialogInterface.OnClickListener() {


                    public void onClick(DialogInterface dialog, int item) {
                        switch (item) {
                            case 0:
                            	onTakePhotoClicked();
                                break;
                            case 1:
                                onPickFromGaleryClicked();
                                break;
                            case 2:
                            	onPickFromDocumentsClicked();
                                break;
                        }
                    }
                }).create();

        // Cancelling the chooser opens nothing and leaves the current photo in place.
        dialog.setCancelable(true);
        dialog.show();

    }

	/**
	 * Built in onCreateView; every open call below and onActivityResult assume it is set.
	 */
	private EasyImage easyImage;

	protected void onPickFromDocumentsClicked() {
       easyImage.openDocuments(this);
    }

    protected void onPickFromGaleryClicked () {
       easyImage.openGallery(this);
    }

	/**
	 * The camera needs CAMERA permission, plus WRITE_EXTERNAL_STORAGE on API level P and below;
	 * above P only CAMERA is checked. With the permissions granted the camera opens at once,
	 * otherwise they are requested through Nammu and the camera opens from permissionGranted.
	 */
	public void onTakePhotoClicked() {
       boolean hasPermissions;
       if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
           hasPermissions = ContextCompat.checkSelfPermission(this.requireContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(this.requireContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
       } else {
           hasPermissions = ContextCompat.checkSelfPermission(this.requireContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
       }

       if (hasPermissions) {
           easyImage.openCameraForImage(this);
       } else {
			   if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
					String[] permissions = new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};
					Nammu.askForPermission(getActivity(), permissions, new PermissionCallback() {
						@Override
						public void permissionGranted() {
							// NewObjectFragment.this is required because a plain this here would
							// be the callback, not the fragment EasyImage returns results to.
							easyImage.openCameraForImage(NewObjectFragment.this);

						}

						@Override
						public void permissionRefused() {
							ToastHelper.makeText(getContext(), getString(R.string.camera_permission_refused)).show();

						}
					});
				} else {
					String[] permissions = new String[]{Manifest.permission.CAMERA};
					Nammu.askForPermission(getActivity(), permissions, new PermissionCallback() {
						@Override
						public void permissionGranted() {
							easyImage.openCameraForImage(NewObjectFragment.this);

						}

						@Override
						public void permissionRefused() {
							ToastHelper.makeText(getContext(), getString(R.string.camera_permission_refused)).show();

						}
					});
				}
       	}
        
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Runs for every request code and re-enters onTakePhotoClicked, which opens the camera if
        // the permissions are now granted and otherwise goes through the request path again.
        onTakePhotoClicked();
    }

	/**
	 * Shows the file in the preview through Picasso, then stores two Base64 copies on the object:
	 * a large JPEG and a small PNG thumbnail, decoded with the sizes 1024 and 125.
	 */
	private void onPhotoReturned(File file, ImageView photoPrevImageView) {

		Picasso.get()
				.load(file)
				.fit()
				.centerCrop()
				.into(photoPrevImageView);

		ByteArrayOutputStream imageOutputStream = new ByteArrayOutputStream();
		ByteArrayOutputStream thumbnailOutputStream = new ByteArrayOutputStream();
		
		// decode the images size, create one image for image and one for the thumb
		Bitmap imageBitmap = CyrebexView.decodeSampledBitmapFromResource(file.getAbsolutePath(), 1024);
		Bitmap thumbnailBitmap = CyrebexView.decodeSampledBitmapFromResource(file.getAbsolutePath(), 125);

		// compress the images

		if (imageBitmap != null) {
			imageBitmap.compress(Bitmap.CompressFormat.JPEG, 90, imageOutputStream);
		}
		if (thumbnailBitmap != null) {
			// PNG is lossless, so the quality value 90 has no effect on the thumbnail.
			thumbnailBitmap.compress(Bitmap.CompressFormat.PNG, 90, thumbnailOutputStream);
		}

		// put the bitmaps as 64encoded strings;
		object.setObjImageString(Base64.encodeToString(imageOutputStream.toByteArray(), Base64.DEFAULT));
		object.setObjThumbString(Base64.encodeToString(thumbnailOutputStream.toByteArray(), Base64.DEFAULT));
	}

	/**
	 * Adds 32 rows in display order: twelve fixed ones labelled from string resources, then twenty
	 * free fields labelled by Helper.getCustomField. The ids passed here are the ones the save
	 * handler and the date listeners look up.
	 */
	public void buildForm(LinearLayout linearLayout, LayoutInflater inflator) {

		linearLayout.addView(addObjectDetail(inflator, getResources().getString(R.string.obj_code), R.id.obj_code));
		linearLayout.addView(addObjectDetail(inflator, getResources().getString(R.string.obj_description), R.id.obj_description));
		linearLayout.addView(addObjectDetail(inflator, getResources().getString(R.string.obj_brand), R.id.obj_brand));
		linearLayout.addView(addObjectDetail(inflator, getResources().getString(R.string.obj_model), R.id.obj_model));
		linearLayout.addView(addObjectDetail(inflator, getResources().getString(R.string.obj_serialnumber), R.id.obj_serialnumber));
		linearLayout.addView(addObjectDetail(inflator, getResources().getString(R.string.obj_date_installation), R.id.obj_date_installation));
		linearLayout.addView(addObjectDetail(inflator, getResources().getString(R.string.obj_date_last_inspection), R.id.obj_date_last_inspection));
		linearLayout.addView(addObjectDetail(inflator, getResources().getString(R.string.obj_date_warranty_expires), R.id.obj_date_warranty_expires));
		linearLayout.addView(addObjectDetail(inflator, getResources().getString(R.string.obj_floor_level), R.id.obj_floor_level));
		linearLayout.addView(addObjectDetail(inflator, getResources().getString(R.string.obj_location), R.id.obj_location));
		linearLayout.addView(addObjectDetail(inflator, getResources().getString(R.string.obj_price), R.id.obj_price));
		linearLayout.addView(addObjectDetail(inflator, getResources().getString(R.string.obj_type), R.id.obj_type));

		// freefields
		linearLayout.addView(addObjectDetail(inflator, Helper.getCustomField(getContext(), "obj_freefield_1"), R.id.obj_freefield_1));
		linearLayout.addView(addObjectDetail(inflator, Helper.getCustomField(getContext(), "obj_freefield_2"), R.id.obj_freefield_2));
		linearLayout.addView(addObjectDetail(inflator, Helper.getCustomField(getContext(), "obj_freefield_3"), R.id.obj_freefield_3));
		linearLayout.addView(addObjectDetail(inflator, Helper.getCustomField(getContext(), "obj_freefield_4"), R.id.obj_freefield_4));
		linearLayout.addView(addObjectDetail(inflator, Helper.getCustomField(getContext(), "obj_freefield_5"), R.id.obj_freefield_5));
		linearLayout.addView(addObjectDetail(inflator, Helper.getCustomField(getContext(), "obj_freefield_6"), R.id.obj_freefield_6));
		linearLayout.addView(addObjectDetail(inflator, Helper.getCustomField(getContext(), "obj_freefield_7"), R.id.obj_freefield_7));
		linearLayout.addView(addObjectDetail(inflator, Helper.getCustomField(getContext(), "obj_freefield_8"), R.id.obj_freefield_8));
		linearLayout.addView(addObjectDetail(inflator, Helper.getCustomField(getContext(), "obj_freefield_9"), R.id.obj_freefield_9));
		linearLayout.addView(addObjectDetail(inflator, Helper.getCustomField(getContext(), "obj_freefield_10"), R.id.obj_freefield_10));
		linearLayout.addView(addObjectDetail(inflator, Helper.getCustomField(getContext(), "obj_freefield_11"), R.id.obj_freefield_11));
		linearLayout.addView(addObjectDetail(inflator, Helper.getCustomField(getContext(), "obj_freefield_12"), R.id.obj_freefield_12));
		linearLayout.addView(addObjectDetail(inflator, Helper.getCustomField(getContext(), "obj_freefield_13"), R.id.obj_freefield_13));
		linearLayout.addView(addObjectDetail(inflator, Helper.getCustomField(getContext(), "obj_freefield_14"), R.id.obj_freefield_14));
		linearLayout.addView(addObjectDetail(inflator, Helper.getCustomField(getContext(), "obj_freefield_15"), R.id.obj_freefield_15));
		linearLayout.addView(addObjectDetail(inflator, Helper.getCustomField(getContext(), "obj_freefield_16"), R.id.obj_freefield_16));
		linearLayout.addView(addObjectDetail(inflator, Helper.getCustomField(getContext(), "obj_freefield_17"), R.id.obj_freefield_17));
		linearLayout.addView(addObjectDetail(inflator, Helper.getCustomField(getContext(), "obj_freefield_18"), R.id.obj_freefield_18));
		linearLayout.addView(addObjectDetail(inflator, Helper.getCustomField(getContext(), "obj_freefield_19"), R.id.obj_freefield_19));

		// The last free field is built separately so its keyboard shows a Done action; the lookup
		// by obj_freefield_20 works because addObjectDetail has already applied that id.
		View viewFreeField20 = addObjectDetail(inflator, Helper.getCustomField(getContext(), "obj_freefield_20"), R.id.obj_freefield_20);

		EditText editText = viewFreeField20.findViewById(R.id.obj_freefield_20);

		editText.setImeOptions(EditorInfo.IME_ACTION_DONE);

		linearLayout.addView(viewFreeField20);

	}

	/**
	 * Inflates one row, shows its EditText in place of the TextView, uses the title as both header
	 * and hint, and gives the EditText the requested id.
	 */
	public View addObjectDetail(LayoutInflater inflator, String titleText, int id) {

		View lastView = inflator.inflate(R.layout.object_detail_row, null);

		TextView header = lastView.findViewById(R.id.object_title);

		TextView textView = lastView.findViewById(R.id.object_textview);
		textView.setVisibility(View.GONE);

		EditText editText = lastView.findViewById(R.id.object_edittext);
		editText.setVisibility(View.VISIBLE);

		header.setText(titleText);

		// Date rows are recognized by comparing the label with the three date strings; the
		// listener then picks the callback by view id.
		if (titleText.equals(getResources().getString(R.string.obj_date_installation)) || titleText.equals(getResources().getString(R.string.obj_date_last_inspection)) || titleText.equals(getResources().getString(R.string.obj_date_warranty_expires))) {
			editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {

				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					// A picker opens only when the field gains focus, seeded from calendarDate;
					// the ids compared here come from the setId call further down, which has run
					// before any focus change.
					if (hasFocus) {
						if (v.getId() == R.id.obj_date_installation) {
							DatePickerDialog dp = DatePickerDialog.newInstance(datum_installatie, calendarDate.get(Calendar.YEAR), calendarDate.get(Calendar.MONTH), calendarDate.get(Calendar.DAY_OF_MONTH));
							// All three pickers are shown with the tag "" on the activity's
							// fragment manager.
							dp.show(getActivity().getFragmentManager(), "");
						} else if (v.getId() == R.id.obj_date_last_inspection) {
							DatePickerDialog dp = DatePickerDialog.newInstance(datum_last_inspection, calendarDate.get(Calendar.YEAR), calendarDate.get(Calendar.MONTH), calendarDate.get(Calendar.DAY_OF_MONTH));
							dp.show(getActivity().getFragmentManager(), "");
						} else if (v.getId() == R.id.obj_date_warranty_expires) {
							DatePickerDialog dp = DatePickerDialog.newInstance(datum_warranty, calendarDate.get(Calendar.YEAR), calendarDate.get(Calendar.MONTH), calendarDate.get(Calendar.DAY_OF_MONTH));
							dp.show(getActivity().getFragmentManager(), "");
						}

					}

				}
			});
		}

		editText.setHint(titleText);

		// Set last and on the EditText itself, so findViewById on the returned row or on the
		// dialog view finds the field; each id must appear once across the form, or lookups return
		// only the first match.
		editText.setId(id);

		return lastView;

	}

}
