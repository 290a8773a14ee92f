/*
 * Lists the notes of one work-order object and supports adding a note through a placeholder entry.
 * onViewCreated starts GetNotes and registers with EventBus. Results come back as events on the
 * main thread: an ArrayList<Note?> fills the list, and a single Note reports a save. addNote puts
 * an unsaved placeholder (tempNote) at the top of the list, and a saved Note event with an id
 * replaces it. Each event handler unregisters from EventBus after a success, and addNote registers
 * again, so registration only lasts while a result is awaited. onDestroyView also unregisters.
 */
package com.cyrebex.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ListView

import androidx.fragment.app.Fragment

import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.cyrebex.R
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

class ClientObjectDetailsNotes : Fragment(), MultiPaneActivity.OnBackPressedListener {
    private var notesAdapter: NotesAdapter? = null
    var selectedItem: WorkorderObject? = null
    var tempNote: Note? = null
    var isFlow: Boolean = false
    var isMultiPane: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            val mBundle = arguments
            (mBundle?.getSerializable("selectedItem") as WorkorderObject?)?.let { selectedItem = it }
        }

        // isFlow is true when the host is either workflow activity.
        isFlow = activity is MultiPaneWorkflowActivity || activity is WorkflowDetailActivity
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        return inflater.inflate(R.layout.client_object_notes, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        isMultiPane = activity is MultiPaneActivity

        val note = Note(selectedItem)
        // The loaded notes are not returned here. They arrive later through
        // onMessageEvent(ArrayList).
        GetNotes(note).execute()

        // The guard prevents a second registration, which EventBus rejects by throwing.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }

        // Click listeners
        requireView().findViewById<FloatingActionButton>(R.id.addObjectNoteFloatingButton)
            .setSafeOnClickListener {
                addNote()
            }

        requireView().findViewById<Button>(R.id.clientNotesBack).setSafeOnClickListener {
            goBackToOverview()
        }

        // The add button is hidden right after its listener is attached, so addNote can't be
        // reached from it until something shows it again.
        requireView().findViewById<FloatingActionButton>(R.id.addObjectNoteFloatingButton).hide()
    }

    override fun onDestroyView() {
        EventBus.getDefault().unregister(this)
        super.onDestroyView()
    }

    private fun addNote() {
        if (selectedItem != null) {
            // Only one unsaved placeholder may exist at a time. Further taps do nothing until the
            // save result clears tempNote.
            if (tempNote != null) {
                return
            }
            // Add temp note with only workorder
            var noteObjects: ArrayList<Note> =
                if (notesAdapter != null) notesAdapter!!.getNotes() else ArrayList(1)

            tempNote = Note(selectedItem)
            noteObjects.add(0, tempNote!!)

            notesAdapter = NotesAdapter(
                context,
                R.layout.note_card,
                noteObjects,
            )

            // A new adapter is set on the ListView each time instead of notifying the old one.
            requireView().findViewById<ListView>(R.id.notesContainer).adapter = notesAdapter

            // The notes-list handler unregistered after loading, so registering again here lets
            // the save result reach onMessageEvent(Note).
            if (!EventBus.getDefault().isRegistered(this)) {
                EventBus.getDefault().register(this)
            }

            // The list now holds at least the placeholder, so the empty view is hidden.
            requireView().findViewById<LinearLayout>(R.id.objectNotesEmptyView).visibility =
                View.GONE
        } else {
            ToastHelper
                .makeText(
                    context,
                    getString(R.string.no_customer_selected),
                )
                .show()
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(notes: ArrayList<Note?>?) {
        // The adapter and the ListView are replaced with the received list.
        notesAdapter = NotesAdapter(
            context,
            R.layout.note_card,
            notes,
        )

        requireView().findViewById<ListView>(R.id.notesContainer).adapter = notesAdapter

        // The empty view appears only for a list of size 0. A null list gives a null size, which
        // is not 0, so the empty view is hidden.
        if (notes?.size == 0)
            requireView().findViewById<LinearLayout>(R.id.objectNotesEmptyView).visibility =
                View.VISIBLE
        else
            requireView().findViewById<LinearLayout>(R.id.objectNotesEmptyView).visibility =
                View.GONE

        // Unregister Eventbus
        EventBus.getDefault().unregister(this)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(note: Note) {
        // A non-null id means the note was saved. Otherwise only a toast is shown, tempNote stays
        // set and the registration is kept.
        if (note.id != null) {
            val notes = notesAdapter!!.getNotes()

            // The placeholder is removed by equality and the saved note takes the top position.
            // For example, [temp, A, B] becomes [saved, A, B].
            notes.remove(tempNote)
            notes.add(0, note)

            notesAdapter = NotesAdapter(
                context,
                R.layout.note_card,
                notes,
            )

            requireView().findViewById<ListView>(R.id.notesContainer).adapter = notesAdapter
            // Clearing tempNote lets addNote insert a new placeholder.
            tempNote = null

            // Unregister Eventbus
            EventBus.getDefault().unregister(this)
        } else {
            ToastHelper.makeText(
                context,
                getString(R.string.save_note_failed),
            )
                .show()
        }
    }

    private fun goBackToOverview() {
        val overviewFragment = ClientDetailsObjectsOverviewFragment()
        // The same arguments are forwarded so the overview keeps the selected item.
        overviewFragment.arguments = this.arguments

        activity!!.supportFragmentManager.beginTransaction()
            .setCustomAnimations(
                R.anim.enter_from_left,
                R.anim.exit_to_right,
            )
            .replace(
                R.id.clientObjectsRootContainer,
                overviewFragment,
                "findThisFragment",
            )
            .commit()
    }

    override fun onBackPressed(): Boolean {
        return false
    }
}
