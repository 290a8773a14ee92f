/*
 * Pushes locally changed worksheets to the server through SaveWorksheet tasks, either every
 * changed workorder at once or a single worksheet followed by a PDF preview. All entry points
 * share static state. syncStatus gates a new run, with "done" letting one start and "syncing"
 * blocking it; pendingChangedCount counts the SaveWorksheet tasks still to finish; and
 * currentSyncedId names the single worksheet in flight. Each task's onPostExecute calls
 * lowerPendingChanged, which sets the status back to "done" and refreshes the history agenda once
 * the count reaches zero. A single sync that finds another run busy is retried after five seconds
 * through one shared Handler and Runnable, while a busy full sync is simply dropped.
 */
package com.cyrebex.data;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.cyrebex.activities.MainActivity;
import com.cyrebex.asynctasks.GenerateInvoice;
import com.cyrebex.asynctasks.GetPDFPreview;
import com.cyrebex.asynctasks.SaveWorksheet;
import com.cyrebex.objects.Worksheet;
import com.cyrebex.objects.WorksheetHistoryRow;

import java.util.ArrayList;
import java.util.List;

public class SyncManager {
    /**
     * Compared with equals against "done"; any other value, in practice "syncing", blocks every
     * start method.
     */
    public static String syncStatus = "done";
    public static List<Integer> syncedIds = new ArrayList<>();
    /**
     * Id of the single-worksheet sync in progress; a request for the same id while this is set is
     * ignored and not retried. Cleared in onPostExecute after the save.
     */
    public static Integer currentSyncedId = null;
    /**
     * Number of SaveWorksheet tasks not yet finished; the start methods set it and only
     * lowerPendingChanged lowers it.
     */
    private static int pendingChangedCount = 0;
    private static Handler handler;
    private static Runnable runnable;

    /**
     * Called once per finished SaveWorksheet. For example, startSync with three changed rows sets
     * the count to 3, and only the third call reaches 0, sets "done" and reloads the agenda; any
     * exception from that reload is ignored.
     */
    public static void lowerPendingChanged() {
        pendingChangedCount = pendingChangedCount - 1;

        if(pendingChangedCount == 0) {
            Log.d("SYNCMANAGER", "startSync - done");

            syncStatus = "done";

            try { MainActivity.getInstance().getGeschiedenisView().initAgenda(); } catch (Exception ignored) { }
        }
    }

    public static void startSync(Context activity) {
        Log.d("SYNCMANAGER", "startSync - init");

        if(syncStatus.equals("done")) {
            Log.d("SYNCMANAGER", "startSync - syncing");

            syncStatus = "syncing";

            // Collects the changed workorders; with none, the status returns to "done" straight
            // away, because no task would ever call lowerPendingChanged.
            final List<WorksheetHistoryRow> toSync = DatabaseHelper.Companion.databaseToChangedWorkorders(null);
            pendingChangedCount = toSync.size();
            if(pendingChangedCount == 0) {
                syncStatus = "done";
            }
            Log.d("SYNCMANAGER", "startSync - pendingChangedCount - " + pendingChangedCount);

            int index = 0;
            for(WorksheetHistoryRow row : toSync) {
                Log.d("SYNCMANAGER", "startSync - for loop - index " + index);

                // Each row's database id string is parsed to an int to load the full worksheet;
                // the variable is final so the task callback can read it.
                final Worksheet worksheet = DatabaseHelper.Companion.DatabaseToWorksheet(null, Integer.parseInt(row.getDatabaseId()));

                new SaveWorksheet() {
                    @Override
                    public void onPreExecute() {
                    }

                    @Override
                    public void onPostExecute(final String result) {
                        // The count is lowered before anything else, so it still drops when the
                        // invoice step below fails.
                        SyncManager.lowerPendingChanged();

                        Log.d("SYNCMANAGER", "startSync - post execute - before");

                        Log.d("SYNCMANAGER", result);

                        Log.d("SYNCMANAGER", "startSync - post execute - after");

                        if(worksheet != null) {
                            // Only a worksheet whose status equals "Nog te factureren" exactly
                            // gets an invoice generated after its save; all others are only saved.
                            if(worksheet.getStatus().equals("Nog te factureren")) {
                                new GenerateInvoice(MainActivity.getInstance(), worksheet.getWorksheet_id()).execute();
                            }
                        }
                    }
                }.execute(worksheet);

                index++;
            }
        } else {
            Log.d("SYNCMANAGER", "startSync - busy");
        }
    }

    public static void startSingleSyncWithLoading(Context context, Boolean isForms, Integer Id, ProgressDialog loading) {
        // A request for the id already being synced is dropped; any other id goes on to the busy
        // check.
        if(currentSyncedId == null || !currentSyncedId.equals(Id)) {
            if(syncStatus.equals("done")) {
                syncStatus = "syncing";

                currentSyncedId = Id;
                final Worksheet worksheet = DatabaseHelper.Companion.DatabaseToWorksheet(null, currentSyncedId);
                // One task is outstanding, so its own lowerPendingChanged call returns the status
                // to "done".
                pendingChangedCount = 1;
                new SaveWorksheet() {
                    @Override
                    public void onPreExecute() {
                        // The dialog shows when the task starts and is dismissed at the end of
                        // onPostExecute, after the preview task has been started.
                        loading.show();
                    }

                    @Override
                    public void onPostExecute(final String result) {
                        SyncManager.lowerPendingChanged();

                        Log.d("SYNCMANAGER", "startSync - post execute - before");

                        Log.d("SYNCMANAGER", result);

                        Log.d("SYNCMANAGER", "startSync - post execute - after");

                        // The PDF preview starts only once the save has finished, with null passed
                        // for the print reference and the last argument.
                        new GetPDFPreview(context, isForms, null, "" + worksheet.getWorksheet_id(), null).execute();

                        // Clearing the id after the save lets the same worksheet be synced again.
                        currentSyncedId = null;

                        loading.dismiss();
                    }
                }.execute(worksheet);
            } else {
                // The Handler is created lazily on the first busy call and is bound to the calling
                // thread's Looper. It and runnable are shared by every overload, so
                // removeCallbacks also cancels a pending retry queued by a different overload.
                if(handler == null) {
                    handler = new Handler();
                }

                handler.removeCallbacks(runnable);
                // A new runnable replaces any pending one, so the retry uses the context, id
                // and dialog of the latest busy call.
                runnable = new Runnable() {
                    @Override
                    public void run() {
                        startSingleSyncWithLoading(context, isForms, Id, loading);
                    }
                };
                // Repeats the same call after 5000 ms; the retry passes through the same id and
                // busy checks again and can reschedule itself.
                handler.postDelayed(runnable, 5000);
            }
        }
    }

    /**
     * Same flow as the first loading variant, without a dialog.
     */
    public static void startSingleSync(Context context, Boolean isForms, Integer Id) {
        if(currentSyncedId == null || !currentSyncedId.equals(Id)) {
            if(syncStatus.equals("done")) {
                syncStatus = "syncing";

                currentSyncedId = Id;
                final Worksheet worksheet = DatabaseHelper.Companion.DatabaseToWorksheet(null, Id);
                pendingChangedCount = 1;
                new SaveWorksheet() {
                    @Override
                    public void onPreExecute() {
                    }

                    @Override
                    public void onPostExecute(final String result) {
                        SyncManager.lowerPendingChanged();

                        Log.d("SYNCMANAGER", "startSync - post execute - before");

                        Log.d("SYNCMANAGER", result);

                        Log.d("SYNCMANAGER", "startSync - post execute - after");

                        new GetPDFPreview(context, isForms, null, "" + worksheet.getWorksheet_id(), null).execute();

                        currentSyncedId = null;
                    }
                }.execute(worksheet);
            } else {
                if(handler == null) {
                    handler = new Handler();
                }

                handler.removeCallbacks(runnable);
                runnable = new Runnable() {
                    @Override
                    public void run() {
                        startSingleSync(context, isForms, Id);
                    }
                };
                handler.postDelayed(runnable, 5000);
            }
        }
    }

    /**
     * Unlike the other overloads, this one saves MainActivity.edit when it is set, so the
     * worksheet held in memory is sent instead of the stored copy. It starts the preview only when
     * printPreview is true, passing printRef along.
     */
    public static void startSingleSync(Context context, Boolean isForms, Boolean printPreview, String printRef, Integer Id) {
        if(currentSyncedId == null || !currentSyncedId.equals(Id)) {
            if(syncStatus.equals("done")) {
                syncStatus = "syncing";

                currentSyncedId = Id;

                final Worksheet worksheet;
                if(MainActivity.edit != null) {
                    worksheet = MainActivity.edit;
                } else {
                    worksheet = DatabaseHelper.Companion.DatabaseToWorksheet(null, currentSyncedId);
                }

                pendingChangedCount = 1;
                new SaveWorksheet() {
                    @Override
                    public void onPreExecute() {
                    }

                    @Override
                    public void onPostExecute(final String result) {
                        SyncManager.lowerPendingChanged();

                        Log.d("SYNCMANAGER", "startSync - post execute - before");

                        Log.d("SYNCMANAGER", result);

                        Log.d("SYNCMANAGER", "startSync - post execute - after");

                        if (printPreview) {
                            new GetPDFPreview(context, isForms, printRef, "" + worksheet.getWorksheet_id(), null).execute();
                        }

                        currentSyncedId = null;
                    }
                }.execute(worksheet);
            } else {
                if(handler == null) {
                    handler = new Handler();
                }

                handler.removeCallbacks(runnable);
                runnable = new Runnable() {
                    @Override
                    public void run() {
                        startSingleSync(context, isForms, printPreview, printRef, Id);
                    }
                };
                handler.postDelayed(runnable, 5000);
            }
        }
    }

    /**
     * Loading-dialog variant of the printPreview overload, except that it always loads the
     * worksheet from the database and never uses MainActivity.edit.
     */
    public static void startSingleSyncWithLoading(Context context, Boolean isForms, Boolean printPreview, String printRef, Integer Id, ProgressDialog loading) {
        if(currentSyncedId == null || !currentSyncedId.equals(Id)) {
            if(syncStatus.equals("done")) {
                syncStatus = "syncing";
                currentSyncedId = Id;
                final Worksheet worksheet = DatabaseHelper.Companion.DatabaseToWorksheet(null, currentSyncedId);

                pendingChangedCount = 1;
                new SaveWorksheet() {
                    @Override
                    public void onPreExecute() {
                        loading.show();
                    }

                    @Override
                    public void onPostExecute(final String result) {
                        SyncManager.lowerPendingChanged();

                        Log.d("SYNCMANAGER", "startSync - post execute - before");

                        Log.d("SYNCMANAGER", result);

                        Log.d("SYNCMANAGER", "startSync - post execute - after");

                        if (printPreview) {
                            new GetPDFPreview(context, isForms, printRef, "" + worksheet.getWorksheet_id(), null).execute();
                        }

                        currentSyncedId = null;

                        loading.dismiss();
                    }
                }.execute(worksheet);
            } else {
                if(handler == null) {
                    handler = new Handler();
                }

                handler.removeCallbacks(runnable);
                runnable = new Runnable() {
                    @Override
                    public void run() {
                        startSingleSyncWithLoading(context, isForms, printPreview, printRef, Id, loading);
                    }
                };
                handler.postDelayed(runnable, 5000);
            }
        }
    }

    /**
     * Same as the overload above, but workorderId is passed to GetPDFPreview as its last argument
     * instead of null.
     */
    public static void startSingleSyncWithLoading(Context context, Boolean isForms, Boolean printPreview, String printRef, String workorderId, Integer Id, ProgressDialog loading) {
        if(currentSyncedId == null || !currentSyncedId.equals(Id)) {
            if(syncStatus.equals("done")) {
                syncStatus = "syncing";
                currentSyncedId = Id;

                final Worksheet worksheet = DatabaseHelper.Companion.DatabaseToWorksheet(null, currentSyncedId);

                pendingChangedCount = 1;
                new SaveWorksheet() {
                    @Override
                    public void onPreExecute() {
                        loading.show();
                    }

                    @Override
                    public void onPostExecute(final String result) {
                        SyncManager.lowerPendingChanged();

                        Log.d("SYNCMANAGER", "startSync - post execute - before");

                        Log.d("SYNCMANAGER", result);

                        Log.d("SYNCMANAGER", "startSync - post execute - after");

                        if (printPreview) {
                            new GetPDFPreview(context, isForms, printRef, "" + worksheet.getWorksheet_id(), workorderId).execute();
                        }

                        currentSyncedId = null;

                        loading.dismiss();
                    }
                }.execute(worksheet);
            } else {
                if(handler == null) {
                    handler = new Handler();
                }

                handler.removeCallbacks(runnable);
                runnable = new Runnable() {
                    @Override
                    public void run() {
                        startSingleSyncWithLoading(context, isForms, printPreview, printRef, workorderId, Id, loading);
                    }
                };
                handler.postDelayed(runnable, 5000);
            }
        }
    }
}
