/*
 * Draws DrawableCalendarEvent rows for the agenda view and drives their context menu. render fills
 * the title, description, location and status views, picks the background from the shadow-planned
 * flag, and shows the menu icon only when the event has a callback. Tapping the icon calls
 * openPopupMenu. That method loads the matching worksheet into the shared MainActivity.edit just
 * long enough to decide which items are visible, clears it, and then shows the menu. Each chosen
 * item is forwarded to the event's callback with the event id and administration.
 */
package com.cyrebex.custom.calendar;

import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.view.ContextThemeWrapper;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.ContextCompat;

import com.github.tibolte.agendacalendarview.render.EventRenderer;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.cyrebex.R;
import com.cyrebex.activities.MainActivity;
import com.cyrebex.data.DatabaseHelper;
import com.cyrebex.data.Helper;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Objects;

public class DrawableEventRenderer extends EventRenderer<DrawableCalendarEvent> {


    @Override public void render(View view, final DrawableCalendarEvent event) {
        TextView title = view.findViewById(R.id.view_agenda_event_title);
        TextView description = view.findViewById(R.id.view_agenda_event_description);
        TextView status = view.findViewById(R.id.view_agenda_event_workorder_status);

        LinearLayout layout = view.findViewById(R.id.agendaEventContainer);
        ImageView contextMenu = view.findViewById(R.id.view_agenda_event_action_menu);

        // Every menu action calls the callback, so the icon is offered only when one is set. The
        // click listener below is attached either way, but a GONE view takes no clicks.
        if(event.getCallback() != null) {
            contextMenu.setVisibility(View.VISIBLE);
        }else{
            contextMenu.setVisibility(View.GONE);
        }

        contextMenu.setOnClickListener(v -> {
         openPopupMenu((ImageView) v, event);
        });

        TextView location = view.findViewById(R.id.view_agenda_event_location_title);
        View descriptionContainer = view.findViewById(R.id.view_agenda_event_description_container);
        ViewGroup locationContainer = view.findViewById(R.id.view_agenda_event_location_container);

        title.setText(event.getTitle());
        // getDescription must not be null here; an empty description hides its view.
        description.setVisibility(event.getDescription().isEmpty() ? View.GONE : View.VISIBLE);
        description.setText(event.getDescription());
        location.setText(event.getLocation());
// Both branches set a background, so the container's look depends only on this event's
// shadow-planned flag.
if(event.isShadowPlanned()){
    layout.setBackground(ContextCompat.getDrawable(view.getContext(), R.drawable.ic_shadow_bg));
}else{
    layout.setBackgroundColor(ContextCompat.getColor(view.getContext(), R.color.calendar_event_bg));

        }
        // getLocation must not be null; an empty location hides the whole location container.
        if (event.getLocation().length() > 0) {
            locationContainer.setVisibility(View.VISIBLE);
            location.setText(event.getLocation());
        } else {
            locationContainer.setVisibility(View.GONE);
        }
        status.setText(event.getStatusText());
        // A value of 0 means no status background, and the status view then keeps whatever
        // background it already had.
        if(event.getStatusBackground() != 0) {
            status.setBackground(view.getResources().getDrawable(event.getStatusBackground()));
        }
        descriptionContainer.setBackgroundColor(event.getColor());
        // For note rows, the title is hidden when the note is all-day and location is always
        // hidden. The touch listener returns true, which consumes touches that reach the row view
        // itself.
        if (event.getIsNote() != null) {
            title.setVisibility(event.isAllDay() ? View.GONE:View.VISIBLE);
            locationContainer.setVisibility(View.GONE);
            view.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View view, MotionEvent event) {
                    return true;
                }
            });
        }
    }

    /**
     * The agenda library uses this class to decide which events this renderer draws.
     */
    @Override public Class<DrawableCalendarEvent> getRenderType() {
        return DrawableCalendarEvent.class;
    }

    public void openPopupMenu(ImageView view, DrawableCalendarEvent event){
        // The wrapper applies PopupMenuStyle to the popup.
        ContextThemeWrapper wrapper = new ContextThemeWrapper(view.getContext(), R.style.PopupMenuStyle);
        PopupMenu popup = new PopupMenu(wrapper, view);

        // The menu icons are forced on by finding PopupMenu's own mPopup field and calling
        // setForceShowIcon(true) on it through reflection. Any failure is reported to Crashlytics,
        // and the menu is then shown without forced icons.
        try {
            Field[] fields = popup.getClass().getDeclaredFields();
            for (Field field : fields) {
                if ("mPopup".equals(field.getName())) {
                    field.setAccessible(true);
                    Object menuPopupHelper = field.get(popup);
                    Class<?> classPopupHelper = null;
                    classPopupHelper = Class.forName(menuPopupHelper.getClass().getName());
                    Method setForceIcons = classPopupHelper.getMethod("setForceShowIcon", boolean.class);
                    setForceIcons.invoke(menuPopupHelper, true);
                    break;
                }
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }

        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.contextual_agenda_menu, popup.getMenu());
        // The null check comes first so a missing setting leaves delete visible. Only the value
        // "1" hides it.
        if (Helper.getTabletSetting(view.getContext(), "DELETE_WORKORDERS_DISABLED") != null&& Helper.getTabletSetting(view.getContext(), "DELETE_WORKORDERS_DISABLED").equals("1")) {
            popup.getMenu().findItem(R.id.agenda_menu_delete).setVisible(false);
        }
       // The event id is narrowed to int for the lookup. The loaded worksheet is stored in the
       // static MainActivity.edit, which other code can also read.
       MainActivity.edit = DatabaseHelper.Companion.DatabaseToWorksheet(wrapper, (int) event.getId());

        // When no worksheet is found, the items keep the visibility from inflation plus the delete
        // rule above.
        if(MainActivity.edit != null) {
            // Back-to-adhoc is shown only when pickupPlanning is not "0" and the status is not
            // "Verzonden". For example, "1" with "Open" shows it, while "1" with "Verzonden" hides
            // it. Both branches apply the same delete rule.
            if ((!MainActivity.edit.getPickupPlanning().equals("0")) && (!MainActivity.edit.getStatus().equals("Verzonden"))) {
                 popup.getMenu().findItem(R.id.agenda_menu_back_to_adhoc).setVisible(true);
                if (Helper.getTabletSetting(view.getContext(), "DELETE_WORKORDERS_DISABLED") != null && Helper.getTabletSetting(view.getContext(), "DELETE_WORKORDERS_DISABLED").equals("1")) {
                    popup.getMenu().findItem(R.id.agenda_menu_delete).setVisible(false);
                } else{
                    popup.getMenu().findItem(R.id.agenda_menu_delete).setVisible(true);
                }

            } else {
                popup.getMenu().findItem(R.id.agenda_menu_back_to_adhoc).setVisible(false);
                if (Helper.getTabletSetting(view.getContext(), "DELETE_WORKORDERS_DISABLED") != null && Helper.getTabletSetting(view.getContext(), "DELETE_WORKORDERS_DISABLED").equals("1")) {

                    popup.getMenu().findItem(R.id.agenda_menu_delete).setVisible(false);
                } else{
                    popup.getMenu().findItem(R.id.agenda_menu_delete).setVisible(true);
                }
            }

            // History stays visible when DISABLE_HISTORY is missing or anything other than "1".
            popup.getMenu().findItem(R.id.agenda_menu_history).setVisible(Helper.getTabletSetting(view.getContext(), "DISABLE_HISTORY") == null || !Objects.equals(Helper.getTabletSetting(view.getContext(), "DISABLE_HISTORY"), "1"));

        }
        // Each item forwards the event id and administration to the callback. This relies on the
        // callback being set, which render checks before showing the icon.
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {

                    case R.id.agenda_menu_open: {
                        event.getCallback().openWorksheet(event.getId(), event.getAdministration());
                        break;
                    }
                    case R.id.agenda_menu_delete:{
                        event.getCallback().deleteWorksheet(event.getId(), event.getAdministration());
                        break;
                    }
                    case R.id.agenda_menu_bel:{
                        event.getCallback().callWorksheet(event.getId(), event.getAdministration());
                        break;
                    }
                    case R.id.agenda_menu_route:{
                        event.getCallback().routeWorksheet(event.getId(), event.getAdministration());
                        break;
                    }
                    case R.id.agenda_menu_internal_memo:{
                        event.getCallback().openInternalWorksheetDescription(event.getId(), event.getAdministration());
                        break;
                    }
                    case R.id.agenda_menu_back_to_adhoc:{
                        event.getCallback().setBackToAdhoc(event.getId(), event.getAdministration());
                        break;
                    }
                    case R.id.agenda_menu_workdescription:{
                        event.getCallback().openWorksheetDescription(event.getId(), event.getAdministration());
                        break;
                    }
                    case R.id.agenda_menu_notes:{
                        event.getCallback().openWorksheetNotes(event.getId(), event.getAdministration());
                        break;
                    }
                    case R.id.agenda_menu_documents: {
                        event.getCallback().openWorksheetDocuments(event.getId(), event.getAdministration());
                        break;
                    }

                    case R.id.agenda_menu_material: {
                        event.getCallback().showWorksheetMaterials(event.getId(), event.getAdministration());
                        break;
                    }
                    case R.id.agenda_menu_history: {
                        event.getCallback().openWorksheetHistory(event.getId(), event.getAdministration());
                        break;
                    }
                    default:
                }
                // True is returned for every item, unknown ids included, marking the click as
                // handled.
                return true;
            }
        });
        // edit is cleared before showing, so the loaded worksheet only serves the visibility
        // choices above. The click handlers work from the event's id instead.
        MainActivity.edit = null;
        popup.show();
    }

    @Override
    public int getEventLayout(){
        return R.layout.view_agenda_drawable_event;
    }
}
