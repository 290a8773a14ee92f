/*
 * Downloads work-order objects from the objects endpoint in pages of up to 1000 and stores each
 * one in the local database, along with its free fields, supplier and parts. onPreExecute
 * registers the task and may show a progress dialog. doInBackground builds the query from the
 * filter fields, then downloads and stores the page. onPostExecute refreshes the screen that was
 * passed in and records the sync time. When a page was full, it starts a new task for the next
 * offset. The tasks of one chain share their filters, start time and failure flag only through
 * nextPage, which copies them forward.
 */
package com.cyrebex.asynctasks;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.view.View;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.cyrebex.R;
import com.cyrebex.activities.MainActivity;
import com.cyrebex.data.DatabaseHelper;
import com.cyrebex.data.Helper;
import com.cyrebex.fragments.ClientDetailsObjectsListFragment;
import com.cyrebex.fragments.ClientInfoObjectDetailsInfo;
import com.cyrebex.fragments.ObjectDetailsInfo;
import com.cyrebex.fragments.ObjectSearchDialog;
import com.cyrebex.fragments.WorksheetObjectsOverviewFragment;
import com.cyrebex.fragments.flowsteps.interfaces.AsyncResponse;
import com.cyrebex.fragments.settings.SettingsSyncFragment;
import com.cyrebex.objects.ObjectPart;
import com.cyrebex.objects.Supplier;
import com.cyrebex.objects.WorkorderObject;

import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.client.methods.HttpGet;
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;

public class GetObjects extends AsyncTask<String, Void, List<WorkorderObject>> {

	/**
	 * Used for the database, string resources, stored sync times and the dialog. With showDialog
	 * set, it must be able to host a dialog.
	 */
	private final Context context;
	/**
	 * Created only when showDialog is set, so it stays null for follow-up pages.
	 */
	ProgressDialog progDialog;
	/**
	 * When set, doInBackground adds params[0]=params[1] as an extra query filter. It then neither
	 * wipes parts nor writes the object sync time in the second write block.
	 */
	boolean specificRowsOnly = false;
	boolean showDialog;
	/**
	 * When false, free fields that arrive with the objects are not written.
	 */
	boolean syncFreeFields = true;
	WorksheetObjectsOverviewFragment worksheetObject = null;
	ClientDetailsObjectsListFragment clientDetailsObject = null;
	SettingsSyncFragment settingsSyncFragment = null;
	ObjectSearchDialog objectSearchDialog = null;
	ObjectDetailsInfo objectDetailsInfo = null;
	ClientInfoObjectDetailsInfo clientInfoObjectDetailsInfo = null;
	/**
	 * Row offset sent to the server. Each follow-up page adds 1000.
	 */
	int offset = 0;
	/**
	 * Lets the first page ask only for objects changed since the stored sync time. Follow-up pages
	 * get false and inherit modifiedSince instead.
	 */
	boolean modified = true;
	/**
	 * The changed-since time the first page asked with, or "" for none. Follow-up pages ask with
	 * the same time.
	 */
	String modifiedSince = "";
	boolean syncOnDebtor = false;
	/**
	 * Empty means that, when syncOnDebtor is set, the debtor of the client held by
	 * MainActivity.edit is used.
	 */
	String debtorNr = "";
	/**
	 * Number of objects in this page's response. More than 999 means another page is fetched; 999
	 * or fewer ends the chain.
	 */
	int resultCount = 0;
	/**
	 * How many pages of the chain came before this one. It is 0 for a new chain and decides after
	 * which pages a 30 second pause is taken.
	 */
	int count = 0;
	/** The params this task ran with, passed on to the follow-up page. */
	String[] rowParams;
	/** When the first page was started, passed on to the follow-up pages and stored as the sync time. */
	String syncStart = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date());
	/** Set when this page or an earlier page of the chain failed to download or store. */
	boolean failed = false;
	public AsyncResponse delegate = null;


	/**
	 * Posted on the default EventBus after every page whose download produced a list, even an
	 * empty one. It carries no data.
	 */
	public class GetObjectsEvent{
		public GetObjectsEvent(){}
	}

	public GetObjects(Context context, boolean specificRowsOnly, boolean showDialog){
		this.context = context;
		this.specificRowsOnly = specificRowsOnly;
		this.showDialog = showDialog;

	}

	/**
	 * Used by nextPage to carry offset and count to a follow-up page.
	 */
	public GetObjects(Context context, boolean specificRowsOnly, boolean showDialog, int offset, int count, boolean modified){
		this.context = context;
		this.specificRowsOnly = specificRowsOnly;
		this.showDialog = showDialog;
		this.offset = offset;
		this.count = count;
		this.modified = modified;

	}

	public GetObjects(Context context, boolean specificRowsOnly, boolean showDialog, boolean syncFreeFields){
		this.context = context;
		this.specificRowsOnly = specificRowsOnly;
		this.showDialog = showDialog;
		this.syncFreeFields = syncFreeFields;
	}

	// The fourth flag is accepted but not used.
	public GetObjects(Context context, boolean specificRowsOnly, boolean showDialog, boolean unused, boolean syncOnDebtor){
		this.context = context;
		this.specificRowsOnly = specificRowsOnly;
		this.showDialog = showDialog;
		this.syncOnDebtor = syncOnDebtor;
	}

	public GetObjects(Context context, boolean specificRowsOnly, boolean showDialog, WorksheetObjectsOverviewFragment worksheetObject){
		this.context = context;
		this.specificRowsOnly = specificRowsOnly;
		this.showDialog = showDialog;
		this.worksheetObject = worksheetObject;

	}

	public GetObjects(Context context, boolean specificRowsOnly, boolean showDialog, WorksheetObjectsOverviewFragment worksheetObject, boolean modified, boolean syncOnDebtor){
		this.context = context;
		this.specificRowsOnly = specificRowsOnly;
		this.showDialog = showDialog;
		this.worksheetObject = worksheetObject;
		this.modified = modified;
		this.syncOnDebtor = syncOnDebtor;

	}

	public GetObjects(Context context, boolean specificRowsOnly, boolean showDialog, ClientDetailsObjectsListFragment clientDetailsObject, boolean modified, boolean syncOnDebtor, String debtorNr){
		this.context = context;
		this.specificRowsOnly = specificRowsOnly;
		this.showDialog = showDialog;
		this.clientDetailsObject = clientDetailsObject;
		this.modified = modified;
		this.syncOnDebtor = syncOnDebtor;
		this.debtorNr = debtorNr;
	}

	public GetObjects(Context context, boolean specificRowsOnly, boolean showDialog, SettingsSyncFragment settingsSyncFragment, boolean modified, boolean syncOnDebtor){
		this.context = context;
		this.specificRowsOnly = specificRowsOnly;
		this.showDialog = showDialog;
		this.settingsSyncFragment = settingsSyncFragment;
		this.modified = modified;
		this.syncOnDebtor = syncOnDebtor;
	}

	public GetObjects(Context context, boolean specificRowsOnly, boolean showDialog, ObjectSearchDialog objectSearchDialog, boolean modified, boolean syncOnDebtor){
		this.context = context;
		this.specificRowsOnly = specificRowsOnly;
		this.showDialog = showDialog;
		this.objectSearchDialog = objectSearchDialog;
		this.modified = modified;
		this.syncOnDebtor = syncOnDebtor;
	}

	public GetObjects(Context context, boolean specificRowsOnly, boolean showDialog, ObjectDetailsInfo objectDetailsInfo, boolean syncFreeFields){
		this.context = context;
		this.specificRowsOnly = specificRowsOnly;
		this.showDialog = showDialog;
		this.objectDetailsInfo = objectDetailsInfo;
		this.syncFreeFields = syncFreeFields;
	}

	public GetObjects(Context context, boolean specificRowsOnly, boolean showDialog, ObjectDetailsInfo objectDetailsInfo, boolean syncFreeFields, AsyncResponse delegate){
		this.delegate = delegate;
		this.context = context;
		this.specificRowsOnly = specificRowsOnly;
		this.showDialog = showDialog;
		this.objectDetailsInfo = objectDetailsInfo;
		this.syncFreeFields = syncFreeFields;
	}

	public GetObjects(Context context, boolean specificRowsOnly, boolean showDialog, ClientInfoObjectDetailsInfo clientInfoObjectDetailsInfo, boolean syncFreeFields){
		this.context = context;
		this.specificRowsOnly = specificRowsOnly;
		this.showDialog = showDialog;
		this.clientInfoObjectDetailsInfo = clientInfoObjectDetailsInfo;
		this.syncFreeFields = syncFreeFields;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		// Stays in the shared task list until onPostExecute or the cancel button removes it.
		MainActivity.asyncTasks.add(this);
		if(showDialog) {
			try {
				progDialog = new ProgressDialog(context);
				progDialog.setMessage(context.getString(R.string.sync_data));
				progDialog.setIndeterminate(false);
				progDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				progDialog.setCancelable(false);
				progDialog.setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						progDialog.dismiss();
						// Cancelling skips onPostExecute, so the task leaves the shared list here.
						MainActivity.asyncTasks.remove(GetObjects.this);
						cancel(true);
					}
				});
				progDialog.show();
				MainActivity.dialogs.add(progDialog);
				if(progDialog != null && progDialog.getButton(ProgressDialog.BUTTON_NEGATIVE) != null) {
					progDialog.getButton(ProgressDialog.BUTTON_NEGATIVE).setVisibility(View.GONE);
					progDialog.getButton(ProgressDialog.BUTTON_NEGATIVE).setTextColor(Color.parseColor("#9a9a9a"));
				}
				// Only offer the cancel button after a short delay
				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					public void run() {
						if(progDialog != null && progDialog.getButton(ProgressDialog.BUTTON_NEGATIVE) != null) {
							progDialog.getButton(ProgressDialog.BUTTON_NEGATIVE).setVisibility(View.VISIBLE);
						}
					}
				}, 5000);
			}
			catch(Exception e){
				FirebaseCrashlytics.getInstance().recordException(e);
				e.printStackTrace();
			}
		}
	}

	@Override
	protected List<WorkorderObject> doInBackground(String... params) {
		List<WorkorderObject> objects = null;
		// Kept so follow-up pages repeat the same extra filter.
		rowParams = params;
		try{
			// Uri.Builder encodes each appended value, so the stored sync time can be sent as it
			// is.
			Uri.Builder builder = Uri.parse(UrlManager.OBJECTS).buildUpon();
			builder.appendQueryParameter("DEVICEID", MainActivity.helper.getUDID());
			builder.appendQueryParameter("CUID", MainActivity.helper.getBedrijfsID());
			// Only the first page of an unfiltered sync wipes all object parts. A filtered sync
			// (changed objects, one debtor or specific rows) returns only some rows, and a follow-up
			// page only the rows after the earlier pages, so wiping would lose parts of objects it
			// did not return.
			boolean clearParts = offset == 0;
			// Only ask for objects changed since the last sync when objects already exist locally,
			// modified is set and a stored sync time exists. Otherwise the full list is requested.
			// Follow-up pages are started with modified false and keep the first page's time.
			if(DatabaseHelper.Companion.getObjectCount(DatabaseHelper.Companion.getInstance(context).getReadableDatabase()) > 0 && modified && Helper.getSuccesfullSyncTime(context, "object", MainActivity.helper.getActiveAdministration()) != null && !Helper.getSuccesfullSyncTime(context, "object", MainActivity.helper.getActiveAdministration()).equals("")) {
				modifiedSince = Helper.getSuccesfullSyncTime(context, "object", MainActivity.helper.getActiveAdministration());
			}
			if(!modifiedSince.equals("")) {
				builder.appendQueryParameter("obj_modified", modifiedSince);
				clearParts = false;
			}
			if(syncOnDebtor) {
				clearParts = false;
				if(!debtorNr.equals("")){
					builder.appendQueryParameter("debtor", debtorNr);
				}
				else {
					builder.appendQueryParameter("debtor", MainActivity.edit.getKlant().getDebtorno());
				}
			}
			builder.appendQueryParameter("offset", offset + "");

			if(specificRowsOnly){
				clearParts = false;
				// params[0] names a query parameter and params[1] gives its value. A null name
				// leaves the query unfiltered, but parts are still kept. With no params at all,
				// the index fails, the exception is caught and the page counts as failed.
				if(params[0] != null){
					builder.appendQueryParameter(params[0], params[1]);
				}
			}	

			DefaultHttpClient httpclient = new DefaultHttpClient();

			HttpGet httpGet = new HttpGet(builder.build().toString());

			HttpResponse response = httpclient.execute(httpGet);
			HttpEntity entity = response.getEntity();
			InputStream stream = entity.getContent();
			
			// The whole body is read into memory, with each line re-joined by a newline, before
			// parsing.
			BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8), 8);
		    StringBuilder sb = new StringBuilder();
		    String line = null;
		    while ((line = reader.readLine()) != null) {
		      sb.append(line + "\n");
		    }
		    String result = sb.toString();

		    Gson gson = new Gson();
		    Type type = new TypeToken<List<WorkorderObject>>(){}.getType();
			// An empty body makes Gson return null. In that case resultCount is 0, nothing is
			// stored, and onPostExecute posts no event and writes no sync time.
			objects = gson.fromJson(result, type);
		    resultCount = objects != null ? objects.size() : 0;

			// Example: a first unfiltered page of 1000 objects wipes all parts, updates or inserts
			// the 1000 objects and sets resultCount to 1000. That makes onPostExecute start the
			// page at offset 1000.
			if(objects != null && objects.size() > 0) {

				SQLiteDatabase db = DatabaseHelper.Companion.getInstance(context).getReadableDatabase();
				db.enableWriteAheadLogging();

				if(clearParts){
					DatabaseHelper.Companion.deleteObjectParts(db);
				}

				for (WorkorderObject object : objects) {
					// Existing objects are updated and others inserted, so a repeated page updates
					// rather than inserts them.
					if (DatabaseHelper.Companion.checkObjectExists(db, object)) {
						DatabaseHelper.Companion.updateObject(db, object);
					} else {
						DatabaseHelper.Companion.addObject(db, object);
					}

					// Free fields are stored under the object code, with the same update-or-insert
					// choice.
					if (syncFreeFields && object.getFreeFields() != null) {
						if (DatabaseHelper.Companion.checkObjectFreefieldsExists(db, object)) {
							DatabaseHelper.Companion.updateObjectFreefields(db, object.getObjCode(), object.getFreeFields());
						} else {
							DatabaseHelper.Companion.addObjectFreefields(db, object.getObjCode(), object.getFreeFields());
						}
					}

					if (object.getSupplier() != null) {
						Supplier supplier = object.getSupplier();
						// Suppliers are only inserted when missing. An existing supplier row is
						// not updated from this response.
						if (!DatabaseHelper.Companion.supplierExists(db, supplier.getSupCode())) {
							DatabaseHelper.Companion.addSupplier(db, supplier);
						}
					}

					if (object.getParts() != null) {
						List<ObjectPart> parts = object.getParts();
						for (ObjectPart part : parts) {
							// Parts are only added when missing, so changes to an existing part
							// reach the database only through a sync that cleared the parts first.
							if (!DatabaseHelper.Companion.partExists(db, part.getOprId())) {
								DatabaseHelper.Companion.addPart(db, part);
							}
						}
					}

				}
			}
		    // The catch below returns whatever was parsed, which may be a list whose storage
		    // stopped part way.
		    return objects;
		}
		catch(Exception e){
			// nextPage copies this flag, so one failed page stops every later page of the chain
			// from writing the sync time. If parsing had already succeeded, resultCount is set and
			// paging can still continue.
			failed = true;
			FirebaseCrashlytics.getInstance().recordException(e);
			Log.d("Error", String.valueOf(e.getMessage()));
		}
		return objects;
	}

	@Override
	protected void onProgressUpdate(Void... progress) {

	}

	@Override
	protected void onPostExecute(List<WorkorderObject> objects) {
	    try{
	    	// Dismissal errors are only recorded, so the refresh and paging steps below still run.
	    	if(progDialog != null && progDialog.isShowing()) {
				progDialog.dismiss();
			}
	    }
	    catch(Exception e){
	    	FirebaseCrashlytics.getInstance().recordException(e);
	    }
	    
	    if(objects != null) {
	    	EventBus.getDefault().post(new GetObjectsEvent());
	    }
	    // Only the first task of a chain holds a screen, so these refreshes happen once, after the
	    // first page rather than the last.
	    if(worksheetObject != null){
	    	worksheetObject.syncObjectsToRemove();
	    	worksheetObject.refreshObjects();
	    }
	    if(clientDetailsObject != null){
	    	clientDetailsObject.refreshObjects();
	    }
	    if(objectSearchDialog != null) {
			objectSearchDialog.initObjectList();
		}
	    
	    MainActivity.asyncTasks.remove(this);

	    // The sync time is written only by the last page of a chain whose pages all arrived and were
	    // stored, and it is the time the first page started. A filtered download does not mark all
	    // objects as synced.
	    if(!failed && objects != null && resultCount <= 999) {
			// Follow-up pages have no settingsSyncFragment, so the last page of a multi-page chain
			// always takes the general branch here.
			if(settingsSyncFragment != null) {
				Helper.setSuccesfullSyncTime(context, syncStart, "object", MainActivity.helper.getActiveAdministration());
			}
			else{
				Helper.setSuccesfullSyncTime(context, syncStart, "general", MainActivity.helper.getActiveAdministration());
			}

			// Bewaar de datum waarop deze sync heeft plaatsgevonden, zodat de sync de volgende keer gewone data kan selecteren.
			if(!syncOnDebtor && !specificRowsOnly) {
				Helper.setSuccesfullSyncTime(context, syncStart, "object", MainActivity.helper.getActiveAdministration());
			}
	    }

		// Page through the objects in blocks of 1000, pausing every 10 pages
		if(resultCount > 999){
			Log.d("ObjCount", "Aantal keer: " + count + " Offset " + offset + " resultCount" + resultCount);
			// Example: a page at offset 2000 that returned 1000 objects starts the next page at
			// offset 3000.
			offset = offset + 1000;
			// count is checked before it is incremented. With the first task at 0, the pause comes
			// after the 11th, 21st, 31st, 41st and 51st pages, and later pages follow without a
			// pause.
			if(count == 10 || count == 20 || count == 30 || count == 40 || count == 50) {
				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					public void run() {
						Log.d("ObjCount", "DELAYED");
						// Incremented only after the pause, so the next page receives the new
						// count.
						count++;
						// Follow-up pages carry no fragment or delegate, so only the first task
						// refreshes screens and calls back.
						nextPage().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, rowParams);
					}
				}, 30000);
			}
			else{
				count++;
				nextPage().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, rowParams);
			}
		}
		else{
			Log.d("ObjCount", "Aantal keer: " + count + " Offset " + offset + " resultCount" + resultCount);
			offset = 0;
			resultCount = 0;

		}

		if(delegate != null){
			// Follow-up pages carry no delegate, so only the first task calls back. It does so
			// once its own page is done, while any later pages have only been started.
			delegate.processFinish(null);
		}

	}

	/** The task for the next page, asking with the same filters as this one. */
	private GetObjects nextPage() {
		// showDialog is false, so follow-up pages show no dialog. modified is false, so the stored
		// sync time is not looked up again. The copied modifiedSince keeps the same changed-since
		// filter.
		GetObjects next = new GetObjects(context, specificRowsOnly, false, offset, count, false);
		next.modifiedSince = modifiedSince;
		next.syncOnDebtor = syncOnDebtor;
		next.debtorNr = debtorNr;
		next.syncStart = syncStart;
		next.failed = failed;
		return next;
	}
}
