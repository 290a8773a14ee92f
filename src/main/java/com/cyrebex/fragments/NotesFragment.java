/*
 * Shows the notes of one worksheet in a full-screen dialog and lets the user add a placeholder
 * note at the top of the list. Loading and saving are asynchronous: the loaded list arrives as an
 * ArrayList of notes and a saved note arrives as a Note, both over EventBus on the main thread.
 * The fragment stays registered on the bus only while a result is still expected, and onDestroy
 * unregisters it if it still is.
 */
package com.cyrebex.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;

import com.cyrebex.R;
import com.cyrebex.adapters.NotesAdapter;
import com.cyrebex.asynctasks.GetNotes;
import com.cyrebex.custom.KeyboardUtils;
import com.cyrebex.custom.ToastHelper;
import com.cyrebex.objects.Note;
import com.cyrebex.objects.Worksheet;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class NotesFragment extends DialogFragment {

	Worksheet worksheet;
	Activity mContext;
	
	/**
	 * This is the only place worksheet is set. Without this call, the add button shows a toast
	 * instead of adding a note.
	 */
	public void setWorksheetOrderNr(String worksheetNr){
		this.worksheet = new Worksheet();
		this.worksheet.setOrderNr(worksheetNr);
	}
	
	@Override
	public void onDestroy() {
		// Unregistering here stops late bus events from reaching handlers that touch the views of
		// a destroyed fragment.
		if(EventBus.getDefault().isRegistered(this))
			EventBus.getDefault().unregister(this);
		super.onDestroy();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = getActivity();
		getActivity().supportInvalidateOptionsMenu();
		setHasOptionsMenu(true);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// creating the fullscreen dialog
		final Dialog dialog = super.onCreateDialog(savedInstanceState);
		// The feature must be requested before the dialog gets its content, which DialogFragment
		// sets after this method returns.
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

		return dialog;
	}

	@Override
	public void onStart() {
		super.onStart();
		
		
		Dialog dialog = getDialog();
		
		if (dialog != null) {
			int width = ViewGroup.LayoutParams.MATCH_PARENT;
			int height = ViewGroup.LayoutParams.MATCH_PARENT;
			// This runs after super.onStart() has shown the dialog and stretches its window to
			// fill the screen in both directions.
			dialog.getWindow().setLayout(width, height);
		}
	}

	private Button addNote;
	private ListView notesListView; 
	private LinearLayout noteContainer;
	private NotesAdapter notesAdapter;
	/**
	 * Unsaved note shown at the top of the list. While it is non-null, a save result is still
	 * awaited and no further note can be added.
	 */
	private Note tempNote;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {

		// The root of notes_detail_frame is cast to LinearLayout, so that layout's root must stay
		// a LinearLayout. Its children are then replaced by note_container.
		View myView = inflater.inflate(R.layout.notes_detail_frame, null, false);
		
		LinearLayout linearLayout = (LinearLayout) myView;
		linearLayout.removeAllViews();
		
		View childView = inflater.inflate(R.layout.note_container, null);
		notesListView = childView.findViewById(R.id.notes_listview);
		addNote = childView.findViewById(R.id.add_note_button);
		addNote.setOnClickListener(new AddNoteListener());
		
		linearLayout.addView(childView);

		// Starts loading the notes. The result is handled by onMessageEvent(ArrayList), which is
		// why the fragment registers on the bus just after this.
		Note note = new Note(worksheet);
		new GetNotes(note).execute();
		
		if(!EventBus.getDefault().isRegistered(this))
			EventBus.getDefault().register(this);
		
		return myView;
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onMessageEvent(Note n) {
		
		// A Note with an id counts as saved: it replaces the placeholder at the top, the adapter
		// is rebuilt, and the fragment leaves the bus. A Note without an id only shows a failure
		// toast, and the fragment stays registered.
		if(n.getId() != null){
			ArrayList<Note> notesList = notesAdapter.getNotes();
			notesList.remove(tempNote);
			notesList.add(0, n);
			notesAdapter = new NotesAdapter(this.getContext(), R.layout.note_card, notesList);
			notesListView.setAdapter(notesAdapter);
			tempNote = null;
			EventBus.getDefault().unregister(this);
		}else{
			ToastHelper.makeText(this.getContext(), this.getString(R.string.save_note_failed)).show();
		}
	}
	
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onMessageEvent(ArrayList<Note> notesList) {
		// The first list received replaces the adapter, keeping any unsaved placeholder on top. The
		// fragment stops listening unless a new note is still waiting to be saved.
		if(tempNote != null)
			notesList.add(0, tempNote);
		notesAdapter = new NotesAdapter(this.getContext(), R.layout.note_card, notesList);
		notesListView.setAdapter(notesAdapter);
		if(tempNote == null)
			EventBus.getDefault().unregister(this);
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onAttach(Context ctx) {
		super.onAttach(ctx);
	}

	private class AddNoteListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			KeyboardUtils.hideKeyboard(mContext);
			if(worksheet == null){
				ToastHelper.makeText(NotesFragment.this.getContext(), NotesFragment.this.getString(R.string.no_customer_selected)).show();
			}else {	
				
				// Only one placeholder can exist at a time; later clicks do nothing until its save
				// result arrives. If the list has not loaded yet, a new one-element list holds the
				// placeholder.
				if(tempNote==null){
					ArrayList<Note> notesList = null;
					
					if(notesAdapter != null)
						notesList = notesAdapter.getNotes();
					else
						notesList = new ArrayList<>(1);
							
					tempNote = new Note(worksheet);
					notesList.add(0, tempNote);
					notesAdapter = new NotesAdapter(NotesFragment.this.getContext(), R.layout.note_card, notesList);
					notesListView.setAdapter(notesAdapter);
					
					// The list handler may already have unregistered the fragment, so it registers
					// again here to receive the save result.
					if(!EventBus.getDefault().isRegistered(NotesFragment.this))
						EventBus.getDefault().register(NotesFragment.this);
				}
			}
		}
		
	}
}
