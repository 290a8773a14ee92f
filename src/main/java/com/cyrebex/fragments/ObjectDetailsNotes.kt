/*
 * Shows the notes of one work order object, lets the user add a draft note on top of the list, and
 * swaps that draft for the saved note when it comes back. Notes are loaded by GetNotes, and
 * results reach the fragment as EventBus events. An ArrayList<Note> event fills the list, and a
 * Note event reports a save. The fragment registers on the bus in onViewCreated and again in
 * addNote. It unregisters after a load with no draft pending, after a successful save, or in
 * onDestroyView. The add controls are hidden for four specific status values of MainActivity.edit.
 */
package com.cyrebex.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.cyrebex.R
import com.cyrebex.activities.MainActivity
import com.cyrebex.activities.MultiPaneActivity
import com.cyrebex.activities.WorkflowDetailActivity
import com.cyrebex.adapters.NotesAdapter
import com.cyrebex.asynctasks.GetNotes
import com.cyrebex.custom.ToastHelper
import com.cyrebex.extensions.setSafeOnClickListener
import com.cyrebex.objects.Note
import com.cyrebex.objects.WorkorderObject
import com.cyrebex.workflow.MultiPaneWorkflowActivity
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class ObjectDetailsNotes : Fragment(), MultiPaneActivity.OnBackPressedListener {
    /**
     * Read from the "selectedItem" argument in onCreate; while it is null, addNote only shows a
     * toast.
     */
    var selectedItem: WorkorderObject? = null
    /**
     * True when the host is either workflow activity; set once in onCreate.
     */
    var isFlow = false
    var isMultiPane = false
    private var notesAdapter: NotesAdapter? = null
    /**
     * The unsaved draft shown at index 0; while it is non-null, addNote adds nothing, and a Note
     * event with an id replaces it.
     */
    var tempNote: Note? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val arguments = arguments
        if (arguments != null) {
            val serializable = arguments.getSerializable("selectedItem")
            if (serializable != null) {
                // The cast throws if the argument is some other Serializable type.
                selectedItem = serializable as WorkorderObject
            }
        }
        isFlow = activity is MultiPaneWorkflowActivity || activity is WorkflowDetailActivity
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.object_notes, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Without an edit in progress the host is finished and no loading, listeners or bus
        // registration happen.
        if (MainActivity.edit == null) {
            activity?.finish()
            return
        }
        isMultiPane = activity is MultiPaneActivity
        val note = Note(selectedItem)
        GetNotes(note).execute()
        // The guard avoids registering twice, which EventBus rejects; the load result is handled
        // by onMessageEvent(ArrayList).
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
        val button = requireView().findViewById<TextView>(R.id.objectNotesAdd)

        button.setSafeOnClickListener {


            addNote()
        }


        val addObjectNoteFloatingButton =
            requireView().findViewById<FloatingActionButton>(R.id.addObjectNoteFloatingButton)
        addObjectNoteFloatingButton.setSafeOnClickListener { addNote() }
        val back_button = requireView().findViewById<TextView>(R.id.objectsNoteBackButton)
        back_button.setSafeOnClickListener { activity?.onBackPressed() }
        val status = MainActivity.edit?.status
        // For these statuses both add controls disappear, but the notes still load and show.
        if (status == "Verzonden" || status == "Compleet" || status == "Nog te verzenden" || status == "Afgehandeld") {
            requireView().findViewById<TextView>(R.id.objectNotesAdd).visibility = View.GONE
            requireView().findViewById<FloatingActionButton>(R.id.addObjectNoteFloatingButton)
                .hide()
        }
    }

    /**
     * Builds a fresh Note for selectedItem, puts it first in the current list and rebinds a new
     * adapter instead of notifying the old one.
     */
    private fun addNote() {
        if (selectedItem != null) {
            if (tempNote == null) {
                // Reuses the loaded list so the draft goes in front of it; for example, 3 loaded
                // notes become 4 rows with the draft first, and before any load it starts a
                // one-element list.
                val notes = if (notesAdapter != null) {
                    notesAdapter!!.notes!!
                } else {
                    ArrayList(1)
                }
                val note = Note(selectedItem)
                tempNote = note
                notes.add(0, note)
                notesAdapter = NotesAdapter(context, R.layout.note_card, notes)
                requireView().findViewById<ListView>(R.id.notesContainer)
                    .adapter = notesAdapter
                // The list handler may already have unregistered, so this re-registers to receive
                // the save result.
                if (!EventBus.getDefault().isRegistered(this)) {
                    EventBus.getDefault().register(this)
                }
                // The list now holds at least the draft, so the empty view is hidden.
                requireView().findViewById<LinearLayout>(R.id.objectNotesEmptyView).visibility =
                    View.GONE
            }
        } else {
            ToastHelper.makeText(context, getString(R.string.no_customer_selected)).show()
        }
    }

    /**
     * Load result: replaces the adapter wholesale, keeping a pending draft on top, and stops
     * listening unless a draft is pending.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(notes: ArrayList<Note>?) {
        val draft = tempNote
        // With a draft and 2 loaded notes this gives 3 rows, draft first; a null list with a draft
        // gives just the draft; a null list without a draft is passed to the adapter as null.
        val shown = if (draft != null) (notes ?: ArrayList()).apply { add(0, draft) } else notes
        notesAdapter = NotesAdapter(context, R.layout.note_card, shown)
        requireView().findViewById<ListView>(R.id.notesContainer).adapter = notesAdapter
        // Keeps listening while a draft is pending so the later Note event is still received.
        if (draft == null) {
            EventBus.getDefault().unregister(this)
        }
        // Only a non-null empty list shows the empty view; a null list leaves it hidden.
        if (shown != null && shown.size == 0) {
            requireView().findViewById<LinearLayout>(R.id.objectNotesEmptyView).visibility =
                View.VISIBLE
        } else {
            requireView().findViewById<LinearLayout>(R.id.objectNotesEmptyView).visibility =
                View.GONE
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(note: Note) {
        // A Note with an id counts as saved; without one the draft and tempNote stay, so another
        // draft cannot be added and the subscription stays active.
        if (note.id != null) {
            val notes = notesAdapter!!.notes!!
            // For example, [draft, a, b] becomes [saved, a, b].
            notes.remove(tempNote)
            notes.add(0, note)
            notesAdapter = NotesAdapter(context, R.layout.note_card, notes)
            requireView().findViewById<ListView>(R.id.notesContainer)
                .adapter = notesAdapter
            tempNote = null
            EventBus.getDefault().unregister(this)
        } else {
            ToastHelper.makeText(context, getString(R.string.save_note_failed)).show()
        }
    }

    override fun onDestroyView() {
        // Leaves the bus with the view, so no handler calls requireView() after it is gone.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this)
        }
        super.onDestroyView()
    }

    override fun onBackPressed(): Boolean {
        return false
    }
}
