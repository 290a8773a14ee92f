/*
 * Runs the time clock for a work order: a tap on the progress bar starts a timer, the user then
 * picks travel or work, can take breaks, and a later tap stops it. Start times, break starts and
 * finished breaks are stored through Helper under the worksheet id or the temporary id of the
 * order being edited. Two main-looper handlers redraw an elapsed-time label every second, one for
 * running time and one for break time, and an ongoing notification shows the start time. Status
 * subtypes 1 to 4 are mapped to travel, work, travel-stopped and work-stopped statuses, which the
 * start and stop paths write back to the order and sync. All state is static and shared, so
 * setup(MultiPaneActivity, String) must run before any method that touches the views.
 * setup(TimerStepFragment) must run before setWorkStatus.
 */
package com.cyrebex.data;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import com.cyrebex.R;
import com.cyrebex.activities.MainActivity;
import com.cyrebex.activities.MultiPaneActivity;
import com.cyrebex.asynctasks.SendWorkOrderInterim;
import com.cyrebex.fragments.CustomAddObjectToTimerDialog;
import com.cyrebex.fragments.CyrebexView;
import com.cyrebex.fragments.flowsteps.TimerFlowStepFragment;
import com.cyrebex.fragments.flowsteps.TimerStepFragment;
import com.cyrebex.objects.HourType;
import com.cyrebex.objects.WorkStatus;
import com.cyrebex.objects.WorkorderObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import static com.cyrebex.activities.MainActivity.edit;
import static com.cyrebex.activities.MainActivity.helper;
import static com.cyrebex.data.Helper.addToBreakList;
import static com.cyrebex.data.Helper.clearBreak;
import static com.cyrebex.data.Helper.clearBreakTimer;
import static com.cyrebex.data.Helper.clearBreakTimerActive;
import static com.cyrebex.data.Helper.clearBreakTimerList;
import static com.cyrebex.data.Helper.clearTimer;
import static com.cyrebex.data.Helper.getBreakList;
import static com.cyrebex.data.Helper.getBreakTimer;
import static com.cyrebex.data.Helper.getBreakTimerActive;
import static com.cyrebex.data.Helper.getTimer;
import static com.cyrebex.data.Helper.roundCalendarsByInterval;
import static com.cyrebex.data.Helper.setBreak;
import static com.cyrebex.data.Helper.setBreakTimer;
import static com.cyrebex.data.Helper.setBreakTimerActive;
import static com.cyrebex.data.Helper.setTimer;

/**
 * Every member is static, so one timer state exists per process. The view fields hold whatever the
 * most recent setup call looked up.
 */
public class TimerController {
    /**
     * Loaded by each setup overload, then scanned to fill the four status fields below.
     */
    public static List<WorkStatus> workStatusses;
    public static HourType travelHourType;
    public static HourType workHourType;
    /**
     * Drives the running-time tick. It is bound to the main looper, so its runnables run on the UI
     * thread and may update views. destroy() and stopTimer() remove every callback on it.
     */
    public static Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Drives the break-time tick. It is kept apart from handler so that clearing one tick leaves
     * the other running.
     */
    public static Handler breakHandler = new Handler(Looper.getMainLooper());

    /**
     * Start instant of the current run, set by startTimer and read by every running-time tick,
     * including the one restarted after a break ends.
     */
    public static Calendar startCal;
    public static long breakElapsedTime;
    public static Calendar breakBeginCalendar;
    /**
     * Sum of finished breaks in milliseconds, read by the break tick posted in startTimer. It is
     * reset to zero on each startTimer call before it is summed again.
     */
    private static long breakInMillisValue = 0;
    /**
     * Stored by the matching setup overload. setWorkStatus reads its context.
     */
    private static TimerStepFragment timerStepFragment;
    private static TimerFlowStepFragment timerFlowStepFragment;
    /**
     * Filled by subtype: 1 travel, 2 work, 3 travel stopped, 4 work stopped. Any of them stays
     * null when no status has that subtype.
     */
    public static WorkStatus workWorkStatus;
    public static WorkStatus travelWorkStatus;
    public static WorkStatus workStoppedWorkStatus;
    public static WorkStatus travelStoppedWorkStatus;
    public static ProgressBar progressBar;
    public static ImageView imageTimerWork;
    public static ImageView imageTimerTravel;
    public static ImageView imageTimerStopped;
    public static ImageButton buttonTimerWork;
    public static ImageButton buttonTimerTravel;
    public static LinearLayout buttonTimerContainer;
    /**
     * Selection codes passed to Helper.setSelectedTimer and compared with getSelectedTimer.
     * processesCalendars also compares them with HourType.getSubType.
     */
    public static int TIMER_TRAVEL = 1;
    public static int TIMER_WORKING = 2;
    private static Activity mActivity;
    /**
     * Shared by makeNotification and hideNotification, so a cancel removes the very notification
     * that was posted, and a new post replaces it rather than adding a second one.
     */
    private static final String NOTIFICATION_CHANNEL_ID = "workorderapp_notification";
    private static final int NOTIFICATION_ID = 1;
    private static List<WorkorderObject> rawObjects;
    private static CyrebexView cyrebexFragment;
    /**
     * The activity is cast to MultiPaneActivity to reach its fragment manager, so any other
     * Activity type throws ClassCastException.
     */
    public static void showAddObjectDialog(Activity activity){
        CustomAddObjectToTimerDialog dialog = new CustomAddObjectToTimerDialog(activity);
        dialog.show(((MultiPaneActivity) activity).getSupportFragmentManager(), "customAddObjectToTimerDialog");
    }

    /**
     * Wires the timer widgets of a MultiPaneActivity. It maps statuses, looks up and hides the
     * choice buttons, installs the travel, work and progress-bar listeners, then restores a stored
     * timer or shows the stopped state. worksheetId must be non-null because it is compared with
     * equals.
     */
    public static void setup(MultiPaneActivity activity, String worksheetId) {
        // Statuses with the same subtype overwrite each other, so the last one in the list wins.
        // When the list is null, the fields keep their values from an earlier setup.
        workStatusses = Helper.getWorkStatusses(activity);
        if (workStatusses != null) {
            for (WorkStatus workStatus : workStatusses) {
                if(workStatus.getSubType() == 1) {
                    travelWorkStatus = workStatus;
                }else if(workStatus.getSubType() == 2) {
                    workWorkStatus = workStatus;
                }else if(workStatus.getSubType() == 3) {
                    travelStoppedWorkStatus = workStatus;
                }else if(workStatus.getSubType() == 4) {
                    workStoppedWorkStatus = workStatus;
                }
            }
        }

        // An empty id falls back to edit.getWorksheet_id(). The final copy exists so that the
        // anonymous listeners can capture it. The break and clear calls in the progress-bar
        // listener use the worksheetId parameter as passed, not this fallback.
        String temWorksheetId = worksheetId;

        if (temWorksheetId.equals("")) {
            temWorksheetId = edit.getWorksheet_id();
        }
        final String finalWId = temWorksheetId;

        // The text view is local but stays reachable to the listeners through capture. The
        // container and the work button start hidden until a new timer is started.
        progressBar = activity.findViewById(R.id.timerProgressBar);
        final TextView textView = activity.findViewById(R.id.timerTimeText);
        imageTimerWork = activity.findViewById(R.id.imageTimerWork);
        imageTimerTravel = activity.findViewById(R.id.imageTimerTravel);
        imageTimerStopped = activity.findViewById(R.id.imageTimerStopped);
        buttonTimerContainer = activity.findViewById(R.id.buttonTimerContainer);
        buttonTimerContainer.setVisibility(View.GONE);
        buttonTimerWork = activity.findViewById(R.id.buttonTimerWork);
        buttonTimerWork.setVisibility(View.GONE);
        buttonTimerTravel = activity.findViewById(R.id.buttonTimerTravel);
        // Choosing work hides the choice buttons and records TIMER_WORKING. It sets and syncs the
        // work status only when that status exists, marks the order changed, and sends interim
        // data. It then may offer the add-object dialog.
        buttonTimerWork.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TextView timerStatusText = activity.findViewById(R.id.timerStatusText);
                hideTimerButtons();
                Helper.setSelectedTimer(activity, TIMER_WORKING, finalWId);
                if (workWorkStatus != null) {
                    edit.setWorkStatus(workWorkStatus.getData());
                    MainActivity.syncWorkStatus(activity);
                }

                // Unlike the travel path, this marks the order changed even when no work status is
                // configured.
                edit.setChanged(true);
                // store interim data
                SendWorkOrderInterim interim = new SendWorkOrderInterim(null, null, null, activity, false, false, false, "Bewaard");
                interim.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                imageTimerWork.setVisibility(View.VISIBLE);
                timerStatusText.setText(activity.getString(R.string.work));
                timerStatusText.setVisibility(View.VISIBLE);

                // With no existing-objects list the dialog is skipped. The status label was
                // already set above.
                if (activity.getExistingObjects() == null) {
                    return;
                }

                // The dialog also depends on the helper setting returned by timerObjectShow.
                if (helper.timerObjectShow())
                    showAddObjectDialog(activity);
            }
        });

        buttonTimerTravel.setVisibility(View.GONE);
        // Choosing travel sends interim data and syncs only when a travel status exists. Unlike
        // the work button, it never marks the order changed.
        buttonTimerTravel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TextView timerStatusText = activity.findViewById(R.id.timerStatusText);
                hideTimerButtons();
                Helper.setSelectedTimer(activity, TIMER_TRAVEL, finalWId);
                if (travelWorkStatus != null) {
                    edit.setWorkStatus(travelWorkStatus.getData());
                    SendWorkOrderInterim interim = new SendWorkOrderInterim(null, null, null, activity, false, false, false, "Bewaard");
                    interim.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    MainActivity.syncWorkStatus(activity);
                }
                imageTimerTravel.setVisibility(View.VISIBLE);
                timerStatusText.setText(activity.getString(R.string.travel));
                timerStatusText.setVisibility(View.VISIBLE);
            }
        });

        // The bar tap works as a small state machine. With no id it does nothing. With no stored
        // timer under either id it starts one. With a break active it offers to end the break.
        // With travel selected it stops at once. Otherwise it offers a choice between starting a
        // break and stopping.
        progressBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (edit.getWorksheetId().isEmpty() && edit.getTemporaryId().isEmpty()) {
                    return;
                }
                // The new start is stored under the worksheet id when there is one, otherwise
                // under the temporary id.
                if (getTimer(v.getContext(), edit.getWorksheetId()) == null && getTimer(v.getContext(), edit.getTemporaryId()) == null) {
                    final Calendar calendarNow = Calendar.getInstance();
                    if (!edit.getWorksheetId().isEmpty()) {
                        setTimer(v.getContext(), calendarNow, edit.getWorksheetId());
                    } else if (!edit.getTemporaryId().isEmpty()) {
                        setTimer(v.getContext(), calendarNow, edit.getTemporaryId());
                    } else {
                        setTimer(v.getContext(), calendarNow, edit.getWorksheetId());
                    }

                    showTimerButtons();

                    startTimer(activity, progressBar, textView, calendarNow, false);
                } else {
                    final TextView timerStatusText = activity.findViewById(R.id.timerStatusText);
                    // The break flag is looked up under the worksheetId parameter, not under
                    // edit's current id.
                    if (getBreakTimerActive(activity, worksheetId)) {
                        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
                        alertDialogBuilder.setTitle(activity.getString(R.string.timer_choice));
                        // set dialog message
                        alertDialogBuilder
                                .setMessage(activity.getString(R.string.make_choice))
                                .setPositiveButton(activity.getString(R.string.stop_break),
                                        new DialogInterface.OnClickListener() {
                                            // Ends the break. It appends the interval to the
                                            // stored break list, clears the active flag, restores
                                            // the travel or work label, stops the break tick and
                                            // restarts the running-time tick with all breaks
                                            // subtracted.
                                            public void onClick(DialogInterface dialog, int id) {
                                                // if this button is clicked, stop break
                                                Calendar breakStart = getBreakTimer(activity, worksheetId);
                                                Calendar breakStop = Calendar.getInstance();

                                                // The append runs before the total is summed below,
                                                // so breaksTotal already includes the break that
                                                // just ended.
                                                addToBreakList(activity, breakStart, breakStop, worksheetId);

                                                clearBreakTimerActive(activity, worksheetId);
                                                // The label is chosen from the selection stored
                                                // under edit's worksheet id. With neither code
                                                // stored, the label keeps its break text.
                                                if (Helper.getSelectedTimer(activity, edit.getWorksheetId()) == TIMER_TRAVEL) {
                                                    timerStatusText.setText(activity.getString(R.string.travel));
                                                } else if (Helper.getSelectedTimer(activity, edit.getWorksheetId()) == TIMER_WORKING) {
                                                    timerStatusText.setText(activity.getString(R.string.work));
                                                }

                                                // Stops the break clock so that only the restarted
                                                // running-time tick writes to textView.
                                                if (breakHandler != null)
                                                    breakHandler.removeCallbacksAndMessages(null);

                                                // This holds whole seconds, and any fraction is
                                                // dropped. A 90 500 ms break becomes 90, and
                                                // setBreak then receives 90 000 ms.
                                                final long breakSeconds = (breakStop.getTimeInMillis() - breakStart.getTimeInMillis()) / 1000;
                                                // Sum of every finished break. For example, breaks
                                                // of 300 s and 600 s give 900 000 ms here and
                                                // diff[0] = 900.
                                                long breaksTotal = 0;
                                                if (getBreakList(activity, worksheetId) != null) {
                                                    for (BreakTime breakTime : getBreakList(activity, worksheetId)) {
                                                        breaksTotal += breakTime.getStop().getTimeInMillis() - breakTime.getStart().getTimeInMillis();
                                                    }
                                                }
                                                // An array is used so that the runnable below can
                                                // capture the total.
                                                long[] diff = {breaksTotal / 1000, breakSeconds / 60 / 60 / 24};
                                                setBreak(v.getContext(), breakSeconds * 1000, worksheetId);
                                                // The start-break path and startTimer's break branch
                                                // both leave no running-time tick behind, so this
                                                // restarts it. It then reschedules itself every
                                                // second.
                                                handler.postDelayed(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        // The running total excludes break time: diff[0] is
                                                        // all finished breaks in whole seconds, so the start
                                                        // is pushed forward by that many milliseconds. For
                                                        // example, a 09:00 start with a 900 s break shows
                                                        // 00:45:00 at 10:00.
                                                        long millis = System.currentTimeMillis() - (startCal.getTimeInMillis() + (diff[0] * 1000));

                                                        // Hours wrap at 24, so 25 h 3 min elapsed is shown
                                                        // as 01:03:00.
                                                        long second = (millis / 1000) % 60;
                                                        long minute = (millis / (1000 * 60)) % 60;
                                                        long hour = (millis / (1000 * 60 * 60)) % 24;

                                                        String time = String.format("%02d:%02d:%02d", hour, minute, second);

                                                        textView.setText(time);
                                                        handler.postDelayed(this, 1000);
                                                    }
                                                }, 1000);

                                                dialog.cancel();
                                            }
                                        })
                                .setNegativeButton(activity.getString(R.string.main_close),
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                // if this button is clicked, just close
                                                // the dialog box and do nothing
                                                dialog.cancel();
                                            }
                                        });

                        // create alert dialog
                        AlertDialog alertDialog = alertDialogBuilder.create();

                        // show it
                        alertDialog.show();
                        // getButton only returns the buttons after show(), so the styling has to
                        // come after that call.
                        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(activity, R.color.outsmart_secondary));
                        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTypeface(null, Typeface.BOLD);
                        alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(activity, R.color.outsmart_secondary));
                        alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTypeface(null, Typeface.BOLD);
                    } else {
                        // A travel timer stops on the first tap, with no dialog and no break
                        // option.
                        if (Helper.getSelectedTimer(activity, edit.getWorksheetId()) == TIMER_TRAVEL) {
                            if (edit.getWorksheetId().equals("") && edit.getTemporaryId().equals("")) {
                                return;
                            }
                            // The start is read only under the worksheet id, while the clearing
                            // below uses the worksheetId parameter.
                            Calendar calendarStart = getTimer(v.getContext(), edit.getWorksheetId());
                            Calendar calendarStop = Calendar.getInstance();
                            // Both calendars go through Helper.roundCalendarsByInterval before
                            // they reach the activity callback.
                            roundCalendarsByInterval(activity, calendarStart, calendarStop);
                            timerStatusText.setVisibility(View.GONE);

                            // Removes the stored start, the break start and the break list, so a
                            // later setup finds no timer to restore.
                            clearTimer(activity, worksheetId);
                            clearBreakTimer(activity, worksheetId);
                            clearBreakTimerList(activity, worksheetId);

                            // destroy() ends the running tick. The two stopTimer calls reset the
                            // visuals, clear the stored start and break start for both ids, and
                            // remove the notification.
                            destroy();
                            stopTimer(activity, progressBar, textView, worksheetId);
                            stopTimer(activity, progressBar, textView, edit.getTemporaryId());
                            // If the order still holds the travel status, it moves to
                            // travel-stopped, or is set to travel again when no travel-stopped
                            // status exists. Either way it is synced and marked changed. Any other
                            // status only gets the activity callback.
                            if (travelWorkStatus != null && edit.getWorkStatus().equals(travelWorkStatus.getData())) {
                                if (travelStoppedWorkStatus != null) {
                                    edit.setWorkStatus(travelStoppedWorkStatus.getData());
                                    activity.timerTravelStopClicked(calendarStart, calendarStop);
                                    MainActivity.syncWorkStatus(activity);
                                    edit.setChanged(true);
                                } else {
                                    edit.setWorkStatus(travelWorkStatus.getData());
                                    activity.timerTravelStopClicked(calendarStart, calendarStop);
                                    MainActivity.syncWorkStatus(activity);
                                    edit.setChanged(true);
                                }
                            } else {
                                activity.timerTravelStopClicked(calendarStart, calendarStop);
                            }
                        } else {
                            // The negative button starts a break and the positive button stops the
                            // timer.
                            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
                            alertDialogBuilder.setTitle(activity.getString(R.string.timer_choice));
                            // set dialog message
                            alertDialogBuilder
                                    .setMessage(activity.getString(R.string.make_choice))
                                    .setNegativeButton(activity.getString(R.string.start_break),
                                            new DialogInterface.OnClickListener() {
                                                // This sum lives in the listener, and the listener
                                                // is built once per dialog, so it starts at zero
                                                // each time the dialog opens.
                                                long breakInMillis = 0;

                                                public void onClick(DialogInterface dialog, int id) {
                                                    // if this button is clicked
                                                    // start break

                                                    final Calendar calendarNow = Calendar.getInstance();

                                                    timerStatusText.setText(activity.getString(R.string.pauze));
                                                    timerStatusText.setVisibility(View.VISIBLE);
                                                    // The stored break start and active flag let the
                                                    // next tap offer to end the break, and let
                                                    // startTimer resume the break clock after a restart.
                                                    setBreakTimer(activity, calendarNow, worksheetId);
                                                    setBreakTimerActive(activity, worksheetId);

                                                    if (getBreakList(activity, worksheetId) != null) {
                                                        for (BreakTime breakTime : getBreakList(activity, worksheetId)) {
                                                            long breakDiff = breakTime.getStop().getTimeInMillis() - breakTime.getStart().getTimeInMillis();
                                                            breakInMillis += breakDiff;
                                                        }
                                                    }

                                                    // Both ticks are cleared so that only the break
                                                    // clock below updates textView.
                                                    if (breakHandler != null)
                                                        breakHandler.removeCallbacksAndMessages(null);
                                                    if (handler != null)
                                                        handler.removeCallbacksAndMessages(null);

                                                    breakHandler.postDelayed(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            // Subtracting the finished breaks from the break
                                                            // start makes the clock show the current break plus
                                                            // all earlier breaks. With 600 s of earlier breaks
                                                            // and a break begun 120 s ago, it shows 00:12:00.
                                                            long millis = System.currentTimeMillis() - (calendarNow.getTimeInMillis() - breakInMillis);

                                                            long second = (millis / 1000) % 60;
                                                            long minute = (millis / (1000 * 60)) % 60;
                                                            long hour = (millis / (1000 * 60 * 60)) % 24;

                                                            String time = String.format("%02d:%02d:%02d", hour, minute, second);

                                                            textView.setText(time);
                                                            breakHandler.postDelayed(this, 1000);
                                                        }
                                                    }, 1000);

                                                    dialog.cancel();
                                                }
                                            })
                                    .setPositiveButton(activity.getString(R.string.stop_timer),
                                            new DialogInterface.OnClickListener() {
                                                // Stops the timer. The worksheet id is preferred,
                                                // and the temporary id is used only when the
                                                // worksheet id is empty. The status then moves to
                                                // its stopped form and the matching activity
                                                // callback receives the rounded start and stop.
                                                public void onClick(DialogInterface dialog, int id) {
                                                    // if this button is clicked, stop timer
                                                    Calendar calendarStart = null;
                                                    Calendar calendarStop = null;
                                                    if (!edit.getWorksheetId().equals("")) {
                                                        if (getTimer(v.getContext(), edit.getWorksheetId()) != null) {
                                                            calendarStart = getTimer(v.getContext(), edit.getWorksheetId());
                                                            calendarStop = Calendar.getInstance();
                                                            roundCalendarsByInterval(activity, calendarStart, calendarStop);
                                                            timerStatusText.setVisibility(View.GONE);

                                                        } else if (getTimer(v.getContext(), edit.getTemporaryId()) != null && !edit.getTemporaryId().isEmpty()) {
                                                            calendarStart = getTimer(v.getContext(), edit.getTemporaryId());
                                                            calendarStop = Calendar.getInstance();
                                                            roundCalendarsByInterval(activity, calendarStart, calendarStop);
                                                            timerStatusText.setVisibility(View.GONE);

                                                        }

                                                        // Clearing goes by the worksheetId parameter, even
                                                        // when the start was read under the temporary id.
                                                        clearTimer(activity, worksheetId);
                                                        clearBreakTimer(activity, worksheetId);
                                                        clearBreakTimerList(activity, worksheetId);

                                                        destroy();
                                                        stopTimer(activity, progressBar, textView, worksheetId);
                                                        // Three cases: a travel status becomes
                                                        // travel-stopped, a work status becomes
                                                        // work-stopped, and each falls back to its running
                                                        // status when the stopped one is missing. Any other
                                                        // status only calls timerStopClicked, without a sync
                                                        // or a changed mark.
                                                        if (travelWorkStatus != null && edit.getWorkStatus().equals(travelWorkStatus.getData())) {
                                                            if (travelStoppedWorkStatus != null) {
                                                                edit.setWorkStatus(travelStoppedWorkStatus.getData());
                                                                activity.timerTravelStopClicked(calendarStart, calendarStop);
                                                                MainActivity.syncWorkStatus(activity);
                                                                edit.setChanged(true);
                                                            } else {
                                                                edit.setWorkStatus(travelWorkStatus.getData());
                                                                activity.timerTravelStopClicked(calendarStart, calendarStop);
                                                                MainActivity.syncWorkStatus(activity);
                                                                edit.setChanged(true);
                                                            }
                                                        } else if (workWorkStatus != null && edit.getWorkStatus().equals(workWorkStatus.getData())) {
                                                            if (workStoppedWorkStatus != null) {
                                                                edit.setWorkStatus(workStoppedWorkStatus.getData());
                                                                activity.timerWorkStopClicked(calendarStart, calendarStop);
                                                                MainActivity.syncWorkStatus(activity);
                                                                edit.setChanged(true);
                                                            } else {
                                                                edit.setWorkStatus(workWorkStatus.getData());
                                                                activity.timerWorkStopClicked(calendarStart, calendarStop);
                                                                MainActivity.syncWorkStatus(activity);
                                                                edit.setChanged(true);
                                                            }
                                                        } else {
                                                            activity.timerStopClicked(calendarStart, calendarStop);
                                                        }
                                                        dialog.cancel();
                                                    } else if (!edit.getTemporaryId().equals("")) {
                                                        // Only this branch clears the stored start and
                                                        // breaks under the temporary id.
                                                        String workId = edit.getTemporaryId();
                                                        calendarStart = getTimer(v.getContext(), edit.getTemporaryId());
                                                        calendarStop = Calendar.getInstance();
                                                        roundCalendarsByInterval(activity, calendarStart, calendarStop);
                                                        timerStatusText.setVisibility(View.GONE);

                                                        clearTimer(activity, workId);
                                                        clearBreakTimer(activity, workId);
                                                        clearBreakTimerList(activity, workId);

                                                        destroy();
                                                        stopTimer(activity, progressBar, textView, workId);
                                                        if (travelWorkStatus != null && edit.getWorkStatus().equals(travelWorkStatus.getData())) {
                                                            if (travelStoppedWorkStatus != null) {
                                                                edit.setWorkStatus(travelStoppedWorkStatus.getData());
                                                                activity.timerTravelStopClicked(calendarStart, calendarStop);
                                                                MainActivity.syncWorkStatus(activity);
                                                                edit.setChanged(true);
                                                            } else {
                                                                edit.setWorkStatus(travelWorkStatus.getData());
                                                                activity.timerTravelStopClicked(calendarStart, calendarStop);
                                                                MainActivity.syncWorkStatus(activity);
                                                                edit.setChanged(true);
                                                            }
                                                        } else if (workWorkStatus != null && edit.getWorkStatus().equals(workWorkStatus.getData())) {
                                                            if (workStoppedWorkStatus != null) {
                                                                edit.setWorkStatus(workStoppedWorkStatus.getData());
                                                                activity.timerWorkStopClicked(calendarStart, calendarStop);
                                                                MainActivity.syncWorkStatus(activity);
                                                                edit.setChanged(true);
                                                            } else {
                                                                edit.setWorkStatus(workWorkStatus.getData());
                                                                activity.timerWorkStopClicked(calendarStart, calendarStop);
                                                                MainActivity.syncWorkStatus(activity);
                                                                edit.setChanged(true);
                                                            }
                                                        } else {
                                                            activity.timerStopClicked(calendarStart, calendarStop);
                                                        }
                                                        dialog.cancel();
                                                    }
                                                }
                                            });

                            // create alert dialog
                            AlertDialog alertDialog = alertDialogBuilder.create();

                            // show it
                            alertDialog.show();
                            alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(activity, R.color.outsmart_secondary));
                            alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTypeface(null, Typeface.BOLD);
                            alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(activity, R.color.outsmart_secondary));
                            alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTypeface(null, Typeface.BOLD);
                        }
                    }
                }
            }
        });

        // Restores the state after setup. A start stored under the worksheet id wins over one
        // stored under the temporary id. getting is true, so no choice buttons appear, and the
        // travel or work icon follows the stored selection.
        if (edit.getWorksheetId().isEmpty() && edit.getTemporaryId().isEmpty()) {
            // With no stored timer the stopped drawable, the start label and the stopped icon are
            // shown, and the notification is removed.
            stopTimer(activity, progressBar, textView, "");
        } else if (!edit.getWorksheetId().isEmpty() && getTimer(activity, edit.getWorksheetId()) != null) {
            startTimer(activity, progressBar, textView, getTimer(activity, edit.getWorksheetId()), true);
            imageTimerTravel.setVisibility(Helper.getSelectedTimer(activity, edit.getWorksheetId()) == TIMER_TRAVEL ? View.VISIBLE : View.GONE);
            imageTimerWork.setVisibility(Helper.getSelectedTimer(activity, edit.getWorksheetId()) == TIMER_WORKING ? View.VISIBLE : View.GONE);
        } else if (!edit.getTemporaryId().isEmpty() && getTimer(activity, edit.getTemporaryId()) != null) {
            startTimer(activity, progressBar, textView, getTimer(activity, edit.getTemporaryId()), true);
            imageTimerTravel.setVisibility(Helper.getSelectedTimer(activity, edit.getTemporaryId()) == TIMER_TRAVEL ? View.VISIBLE : View.GONE);
            imageTimerWork.setVisibility(Helper.getSelectedTimer(activity, edit.getTemporaryId()) == TIMER_WORKING ? View.VISIBLE : View.GONE);
        } else {
            stopTimer(activity, progressBar, textView, "");
        }
    }

    /**
     * The fragment overloads only store the fragment and refresh the status fields. They look up
     * no views. Call them while the fragment is attached, since getContext returns null otherwise.
     */
    public static void setup(TimerFlowStepFragment pageFragment) {
        timerFlowStepFragment = pageFragment;
        Context context = pageFragment.getContext();
        workStatusses = Helper.getWorkStatusses(context);
        if (workStatusses != null) {
            for (WorkStatus workStatus : workStatusses) {
                if(workStatus.getSubType() == 1) {
                    travelWorkStatus = workStatus;
                }else if(workStatus.getSubType() == 2) {
                    workWorkStatus = workStatus;
                }else if(workStatus.getSubType() == 3) {
                    travelStoppedWorkStatus = workStatus;
                }else if(workStatus.getSubType() == 4) {
                    workStoppedWorkStatus = workStatus;
                }
            }
        }
    }

    public static void setup(TimerStepFragment pageFragment) {
        timerStepFragment = pageFragment;
        Context context = pageFragment.getContext();
        workStatusses = Helper.getWorkStatusses(context);
        if (workStatusses != null) {
            for (WorkStatus workStatus : workStatusses) {
                if(workStatus.getSubType() == 1) {
                    travelWorkStatus = workStatus;
                }else if(workStatus.getSubType() == 2) {
                    workWorkStatus = workStatus;
                }else if(workStatus.getSubType() == 3) {
                    travelStoppedWorkStatus = workStatus;
                }else if(workStatus.getSubType() == 4) {
                    workStoppedWorkStatus = workStatus;
                }
            }
        }
    }

    /**
     * Removes only the running-time tick. A break tick on breakHandler keeps going.
     */
    public static void destroy() {
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Same effect as destroy().
     */
    public static void stopTimer() {
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Shows the stopped state without touching anything stored: the stopped drawable, the start
     * label, the stopped icon and no notification.
     */
    private static void stopTimer(Activity activity, ProgressBar progressBar, TextView textView) {
        // The new drawable takes the bounds of the current one, so it draws in the same area.
        // requestLayout then makes the bar redraw.
        Rect bounds = progressBar.getIndeterminateDrawable().getBounds();
        Drawable mDrawable = ResourcesCompat.getDrawable(activity.getResources(), R.drawable.timer_stopped, null);
        mDrawable.setBounds(bounds);
        progressBar.setIndeterminateDrawable(mDrawable);
        progressBar.requestLayout();
        textView.setText(activity.getString(R.string.timer_start));
        imageTimerTravel.setVisibility(View.GONE);
        imageTimerWork.setVisibility(View.GONE);
        imageTimerStopped.setVisibility(View.VISIBLE);
        hideNotification(activity.getApplicationContext());
    }

    /**
     * Like the three-argument form, but it also clears the stored start and break start for
     * workorderId.
     */
    private static void stopTimer(Activity activity, ProgressBar progressBar, TextView textView, String workorderId) {
        Rect bounds = progressBar.getIndeterminateDrawable().getBounds();
        Drawable mDrawable = ResourcesCompat.getDrawable(activity.getResources(), R.drawable.timer_stopped, null);
        mDrawable.setBounds(bounds);
        progressBar.setIndeterminateDrawable(mDrawable);
        progressBar.requestLayout();
        textView.setText(activity.getString(R.string.timer_start));
        imageTimerTravel.setVisibility(View.GONE);
        imageTimerWork.setVisibility(View.GONE);
        imageTimerStopped.setVisibility(View.VISIBLE);
        clearTimer(activity, workorderId);
        clearBreakTimer(activity, workorderId);
        hideNotification(activity.getApplicationContext());
    }

    /**
     * Null-guarded, so these do nothing until setup has looked up the bar.
     */
    public static void disableTimer() {
        if (progressBar != null) {
            progressBar.setEnabled(false);
        }
    }

    public static void enabledTimer() {
        if (progressBar != null) {
            progressBar.setEnabled(true);
        }
    }

    /**
     * Shows a running timer from calendar. While a break is active it runs only the break clock.
     * Otherwise it runs the running-time clock, sets up the buttons or label, and posts the
     * notification. getting is true when a stored timer is being restored and false when the user
     * has just started one.
     */
    private static void startTimer(Activity activity, final ProgressBar progressBar, final TextView textView, final Calendar calendar, boolean getting) {
        final TextView timerStatusText = activity.findViewById(R.id.timerStatusText);
        startCal = calendar;
        imageTimerStopped.setVisibility(View.GONE);
        // Clears any earlier running tick so that two ticks never write to textView at once.
        destroy();
        Rect bounds = progressBar.getIndeterminateDrawable().getBounds();
        Drawable mDrawable = ResourcesCompat.getDrawable(activity.getResources(), R.drawable.timer_running, null);
        mDrawable.setBounds(bounds);
        progressBar.setIndeterminateDrawable(mDrawable);

        // Break values go by edit.getWorksheet_id(), while the selection lookups below use
        // edit.getWorksheetId().
        clearBreak(activity, edit.getWorksheet_id());
        final Calendar now = Calendar.getInstance();
        // Reset before summing, so repeated calls do not add the same breaks twice.
        breakInMillisValue = 0;
        if (getBreakTimerActive(activity, edit.getWorksheet_id())) {
            // A break start must be stored whenever the active flag is set, because
            // getTimeInMillis is called on the result without a null check.
            final Long startBreak = getBreakTimer(activity, edit.getWorksheet_id()).getTimeInMillis();
            if (getBreakList(activity, edit.getWorksheet_id()) != null) {
                for (BreakTime breakTime : getBreakList(activity, edit.getWorksheet_id())) {
                    long breakDiff = breakTime.getStop().getTimeInMillis() - breakTime.getStart().getTimeInMillis();
                    breakInMillisValue += breakDiff;
                }
            }
            timerStatusText.setText(activity.getString(R.string.pauze));
            timerStatusText.setVisibility(View.VISIBLE);
            // Removes an earlier break tick before posting a new one.
            breakHandler.removeCallbacksAndMessages(null);
            breakHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Same formula as the start-break path: the current break plus all finished
                    // breaks.
                    long millis = System.currentTimeMillis() - (startBreak - breakInMillisValue);

                    long second = (millis / 1000) % 60;
                    long minute = (millis / (1000 * 60)) % 60;
                    long hour = (millis / (1000 * 60 * 60)) % 24;

                    String time = String.format("%02d:%02d:%02d", hour, minute, second);

                    textView.setText(time);
                    breakHandler.postDelayed(this, 1000);
                }
            }, 1000);
        } else {
            // Elapsed time since startCal, with breaks not subtracted. A start at 09:00 shows
            // 01:30:05 at 10:30:05.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    long millis = System.currentTimeMillis() - startCal.getTimeInMillis();

                    long second = (millis / 1000) % 60;
                    long minute = (millis / (1000 * 60)) % 60;
                    long hour = (millis / (1000 * 60 * 60)) % 24;

                    String time = String.format("%02d:%02d:%02d", hour, minute, second);

                    textView.setText(time);
                    handler.postDelayed(this, 1000);
                }
            }, 1000);
            // A new start shows the travel and work buttons. A restore instead sets the label:
            // travel or work when no break start is stored, otherwise the pause text.
            if (!getting) {
                showTimerButtons();
            } else {
                if (getBreakTimer(activity, edit.getWorksheet_id()) == null) {

                    if (Helper.getSelectedTimer(activity, edit.getWorksheetId()) == TIMER_TRAVEL) {
                        timerStatusText.setText(activity.getString(R.string.travel));
                    } else if (Helper.getSelectedTimer(activity, edit.getWorksheetId()) == TIMER_WORKING) {
                        timerStatusText.setText(activity.getString(R.string.work));
                    }
                } else {
                    timerStatusText.setText(activity.getString(R.string.pauze));
                }
            }
            // Any exception from makeNotification is caught and ignored, so the clock keeps
            // running even when the notification cannot be posted.
            try {
                makeNotification(activity, startCal);
            } catch (Exception e) {

            }

        }
    }

    /**
     * Slides the choice container up by its parent's height over 1200 ms, only when it is visible,
     * and disables the buttons meanwhile. The bar and both buttons are then always enabled again,
     * which undoes the disabling done in showTimerButtons.
     */
    public static void hideTimerButtons() {
        if (buttonTimerContainer.getVisibility() == View.VISIBLE) {
            buttonTimerWork.setEnabled(false);
            buttonTimerTravel.setEnabled(false);

            ViewGroup parent = (ViewGroup) buttonTimerContainer.getParent();
            TranslateAnimation translate = new TranslateAnimation(0, 0, 0, -parent.getHeight());
            translate.setDuration(1200);
            translate.setFillAfter(false);
            buttonTimerContainer.startAnimation(translate);
            buttonTimerContainer.setVisibility(View.GONE);
        }
        progressBar.setEnabled(true);
        buttonTimerWork.setEnabled(true);
        buttonTimerTravel.setEnabled(true);
    }

    /**
     * Posts the timer notification, with the start formatted as day-month-year and 24-hour time.
     * On API 26 and above it first registers the channel, since a notification posted there needs
     * a channel. A tap opens MainActivity.
     */
    public static void makeNotification(Context context, Calendar calendarStart) {
        NotificationManager mNotificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        int importance = NotificationManager.IMPORTANCE_DEFAULT;

        // required for API Level >=26
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, context.getString(R.string.notification_timer_title), importance);
            // Configure the notification channel.
            notificationChannel.setDescription(context.getString(R.string.notification_timer_description));

            notificationChannel.enableLights(true);
            // Set the notification LED color for notification channel individually
            notificationChannel.setLightColor(Color.rgb(255, 72, 02));

            // Set whether notifications posted to this channel should vibrate.
            notificationChannel.enableVibration(false);

            // A null sound makes notifications on this channel silent. Vibration is already off
            // above.
            notificationChannel.setSound(null, null);
            // Create channel to show notifications.
            mNotificationManager.createNotificationChannel(notificationChannel);
        }

        // FLAG_IMMUTABLE is required for PendingIntents on API 31 and above. FLAG_UPDATE_CURRENT
        // reuses a matching intent and refreshes it instead of creating another.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
                new Intent(context, MainActivity.class),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID);
        // Uses the default locale and time zone.
        SimpleDateFormat simpleDate = new SimpleDateFormat("dd-MM-yyyy HH:mm");
        Notification notification = notificationBuilder
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher))
                .setSmallIcon(R.drawable.ic_stat_ic_action_action_alarm)
                .setVibrate(new long[]{-1})
                .setContentIntent(contentIntent)
                .setContentTitle(context.getString(R.string.notification_timer_title))
                .setContentText(context.getString(R.string.notification_timer_started, simpleDate.format(calendarStart.getTime())))
                .build();
        // Reusing NOTIFICATION_ID replaces an earlier timer notification instead of stacking a new
        // one.
        mNotificationManager.notify(NOTIFICATION_ID, notification);
    }

    public static void hideNotification(Context context) {
        NotificationManager mNotificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.cancel(NOTIFICATION_ID);
    }

    /**
     * Slides the choice container down from above over 1200 ms and disables the bar while a choice
     * is pending. It also schedules an automatic hide.
     */
    public static void showTimerButtons() {
        buttonTimerTravel.setVisibility(View.VISIBLE);
        buttonTimerWork.setVisibility(View.VISIBLE);

        ViewGroup parent = (ViewGroup) buttonTimerContainer.getParent();
        TranslateAnimation translate = new TranslateAnimation(0, 0, -parent.getHeight(), 0);
        translate.setDuration(1200);
        translate.setFillAfter(false);
        buttonTimerContainer.startAnimation(translate);
        buttonTimerContainer.setVisibility(View.VISIBLE);
        progressBar.setEnabled(false);

        // Timeout - buttons auto hide after 45s if untouched
        Handler autoHideHandler = new Handler();
        autoHideHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // If a button was already chosen, hideTimerButtons skips the animation and only
                // re-enables the controls.
                hideTimerButtons();
            }
        }, 45000);
    }

    /**
     * Writes the travel or work status for "Start", or the stopped status for "Stop". The check is
     * case-sensitive, and any other value changes nothing. A sync is scheduled 5 s later in every
     * case.
     */
    public static void setWorkStatus(String startOrStop) {
        if (startOrStop.equals("Start")) {
            // Any selection other than TIMER_WORKING, including none, is treated as travel on
            // start.
            if (Helper.getSelectedTimer(timerStepFragment.getContext(), edit.getWorksheet_id()) == TIMER_WORKING) {
                if (workWorkStatus != null) {
                    edit.setWorkStatus(workWorkStatus.getData());
                }
            } else {
                if (travelWorkStatus != null && travelWorkStatus != null) {
                    edit.setWorkStatus(travelWorkStatus.getData());
                }
            }
        } else if (startOrStop.equals("Stop")) {
            // Stopping falls back to the work status when no work-stopped status exists.
            if (Helper.getSelectedTimer(timerStepFragment.getContext(), edit.getWorksheet_id()) == TIMER_TRAVEL) {
                // A travel stop with no travel-stopped status leaves the status unchanged.
                if (travelStoppedWorkStatus != null) {
                    edit.setWorkStatus(travelStoppedWorkStatus.getData());
                }
            } else if (Helper.getSelectedTimer(timerStepFragment.getContext(), edit.getWorksheet_id()) == TIMER_WORKING) {
                if (workStoppedWorkStatus != null) {
                    edit.setWorkStatus(workStoppedWorkStatus.getData());
                } else if (workWorkStatus != null) {
                    edit.setWorkStatus(workWorkStatus.getData());
                }
            }
        }
        // The delayed sync reads timerStepFragment's context when it runs, so the fragment must
        // still be attached then.
        Handler syncHandler = new Handler();
        syncHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                MainActivity.syncWorkStatus(timerStepFragment.getContext());
            }
        }, 5000);
    }


    /**
     * Returns the hour types whose subtype equals selectedTimer, whose days include the start's
     * weekday, and whose times overlap the span. A type that contains the whole span is returned
     * alone. It also shows emptyContainer when nothing matched and hides it otherwise.
     * calendarStart and calendarStop have their milliseconds set to zero.
     */
    public static ArrayList<HourType> processesCalendars(Context context, Calendar calendarStart, Calendar calendarStop, int selectedTimer, @Nullable String filterType, View emptyContainer) {
        ArrayList<HourType> processesHourTypes = new ArrayList<>();
        // -1 returns an empty list at once, and emptyContainer is left as it was.
        if (selectedTimer == -1) {
            return processesHourTypes;
        }

        String hourTypesFilter = "";
        // A null filter is passed on as an empty string.
        if (filterType != null) {
            hourTypesFilter = filterType;
        }

        List<HourType> hourTypes = Helper.getHourTypes(context, hourTypesFilter);
        // Helper.getHourTypes must not return null. An empty result returns early without updating
        // emptyContainer.
        if (hourTypes.isEmpty()) {
            return processesHourTypes;
        }

        // Maps Calendar's Sunday = 1 to Saturday = 7 onto Monday = 1 to Sunday = 7. Wednesday (4)
        // becomes 3 and Sunday (1) becomes 7.
        int dayOfWeek = calendarStart.get(Calendar.DAY_OF_WEEK) != Calendar.SUNDAY ? calendarStart.get(Calendar.DAY_OF_WEEK) - 1 : 7;
        for (HourType hourType : hourTypes) {

            // Only check hour types with times added
            if (hourType.datesSet()) {
                // Clones are passed, so whatever getStart and getEnd do with their argument leaves
                // the caller's calendars unchanged.
                Calendar hourTypeStartCal = hourType.getStart((Calendar) calendarStart.clone());
                Calendar hourTypeStopCal = hourType.getEnd((Calendar) calendarStop.clone());

                // Zeroes the milliseconds on the caller's own calendars. This repeats on each
                // pass, and the first pass takes its clones before it happens.
                calendarStart.set(Calendar.MILLISECOND, 0);
                calendarStop.set(Calendar.MILLISECOND, 0);

                long hourTypeStartInMillis = hourTypeStartCal.getTimeInMillis();
                long hourTypeStopInMillis = hourTypeStopCal.getTimeInMillis();

                long calendarStartInMillis = calendarStart.getTimeInMillis();
                long calendarStopInMillis = calendarStop.getTimeInMillis();

                // If the calendarStart and calendarStop exactly match a predefined hour type, that hour type should be the only one listed
                if (hourTypeStartInMillis <= calendarStartInMillis && hourTypeStopInMillis >= calendarStopInMillis && hourType.getDays(dayOfWeek) && selectedTimer == hourType.getSubType()) {
                    processesHourTypes.clear();
                    processesHourTypes.add(hourType);
                    break;
                } else if (
                        (hourTypeStartInMillis <= calendarStartInMillis && hourTypeStartInMillis <= calendarStopInMillis && hourTypeStopInMillis <= calendarStopInMillis && hourTypeStopInMillis >= calendarStartInMillis && hourType.getDays(dayOfWeek) && selectedTimer == hourType.getSubType())
                                || (hourTypeStartInMillis >= calendarStartInMillis && hourTypeStartInMillis <= calendarStopInMillis && hourTypeStopInMillis <= calendarStopInMillis && hourType.getDays(dayOfWeek) && selectedTimer == hourType.getSubType())
                                || (hourTypeStartInMillis >= calendarStartInMillis && hourTypeStartInMillis <= calendarStopInMillis && hourTypeStopInMillis >= calendarStartInMillis && hourType.getDays(dayOfWeek) && selectedTimer == hourType.getSubType())
                ) {
                    processesHourTypes.add(hourType);
                }
            }
        }

        // emptyContainer must not be null once the list is non-empty or the loop has run.
        if (processesHourTypes.isEmpty()) {
            emptyContainer.setVisibility(View.VISIBLE);
        } else {
            emptyContainer.setVisibility(View.GONE);
        }
        return processesHourTypes;
    }
}
