/*
 * Shows a customer's notes in a list and lets the user add one unsaved note at the top.
 * onViewCreated reads the customer from the arguments, starts GetNotes and registers on EventBus.
 * The list handler and the Note handler each rebuild the adapter around the shared notes list.
 * Both keep tempNote, the pending placeholder, first in that list.
 */
package com.cyrebex.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import androidx.fragment.app.Fragment
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.cyrebex.R
import com.cyrebex.adapters.NotesAdapter
import com.cyrebex.asynctasks.GetNotes
import com.cyrebex.custom.ToastHelper
import com.cyrebex.extensions.setSafeOnClickListener
import com.cyrebex.objects.CustomerClient
import com.cyrebex.objects.Note
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class ClientDetailsNotesFragment : Fragment() {
    private var customer:CustomerClient? = null
    private var notesAdapter:NotesAdapter? = null
    /**
     * A non-null value means an add is pending, which blocks another add until a saved Note
     * arrives.
     */
    private var tempNote:Note? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Needed so onCreateOptionsMenu is called, where the menu is emptied.
        setHasOptionsMenu(true)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_details_notes, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The argument must be present, because the non-null cast throws if it is missing.
        customer = requireArguments().getSerializable("selectedClient") as CustomerClient
        customer?.let { customer ->
            val note = Note(customer)
            GetNotes(note).execute()
            // Guarded because EventBus throws when a subscriber registers twice.
            if (!EventBus.getDefault().isRegistered(this)) {
                EventBus.getDefault().register(this)
            }
        }
        val btnAddNote = requireView().findViewById<FloatingActionButton>(R.id.btnAddNote)
        btnAddNote.setSafeOnClickListener {
            addNote()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        menu.clear()
    }

    override fun onDestroyView() {
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this)
        }
        super.onDestroyView()
    }

    private fun addNote(){
        if (customer != null) {
            if (tempNote == null) {
                // Before any adapter exists, this starts from an empty list so the placeholder can
                // still be shown.
                val notes: ArrayList<Note> = notesAdapter?.notes ?: ArrayList(1)
                tempNote = Note(customer!!)
                notes.add(0, tempNote!!)
                // A new adapter is set rather than notifying the old one, so the ListView shows
                // the changed list.
                notesAdapter = NotesAdapter(context, R.layout.note_card, notes)
                requireView().findViewById<ListView>(R.id.notesList).adapter = notesAdapter
                // The list handler may have unregistered already, so the subscription is restored
                // to receive the saved Note.
                if (!EventBus.getDefault().isRegistered(this)) {
                    EventBus.getDefault().register(this)
                }
            }
        }else{
            ToastHelper.makeText(context, getString(R.string.no_customer_selected)).show()
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(note: Note) {
        // A note with an id counts as saved. One without an id is reported as failed, and the
        // placeholder stays.
        if (note.id != null) {
            val notes = notesAdapter!!.notes
            // The saved note replaces the placeholder at the top, so [temp, a, b] becomes [saved,
            // a, b].
            notes.remove(tempNote)
            notes.add(0, note)
            notesAdapter = NotesAdapter(context, R.layout.note_card, notes)
            requireView().findViewById<ListView>(R.id.notesList).adapter = notesAdapter
            tempNote = null
            // Nothing more is awaited, so the subscription ends. addNote registers again for the
            // next note.
            EventBus.getDefault().unregister(this)
        }else{
            ToastHelper.makeText(context, getString(R.string.save_note_failed)).show()
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(notes: ArrayList<Note>) {
        // A note added before the list arrived is put first in the loaded list.
        tempNote?.let { notes.add(0, it) }
        notesAdapter = NotesAdapter(context, R.layout.note_card, notes)
        requireView().findViewById<ListView>(R.id.notesList).adapter = notesAdapter
        // An unsaved note keeps its place first and the subscription stays for its Note event.
        // Otherwise this unregisters, and addNote registers again when needed.
        if (tempNote == null) {
            EventBus.getDefault().unregister(this)
        }
    }
}
