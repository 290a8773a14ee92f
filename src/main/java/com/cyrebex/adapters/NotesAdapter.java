/*
 * Shows notes as cards, each either a read-only saved note or an editable new-note box. The
 * list-taking constructor sizes the static ViewHolder.newNote array to one more than the note
 * count and copies that length into notesCount. getView marks a position as new when its note
 * lacks a modified timestamp or a creator. New-note cards get a text watcher that writes to the
 * static tempContent. Their save button, when a network is connected, serialises the note with
 * Gson and passes it to AddNote. The static fields are shared by every instance of this adapter.
 */
package com.cyrebex.adapters;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.gson.Gson;
import com.cyrebex.R;
import com.cyrebex.asynctasks.AddNote;
import com.cyrebex.custom.ToastHelper;
import com.cyrebex.objects.Note;

import java.util.ArrayList;

public class NotesAdapter extends ArrayAdapter<Note> {

    /**
     * getNote and getNotes need the list-taking constructor; the two-argument constructor leaves
     * this field null.
     */
    ArrayList<Note> notes;
    /**
     * Static; holds the text typed last in any new-note box. Saving reads the pressed card's own
     * text.
     */
    static String tempContent;
    /**
     * Length of ViewHolder.newNote, which is the note count plus one; for five notes it is 6.
     */
    static int notesCount;

    public NotesAdapter(Context context, int resource) {
        super(context, resource);
    }

    public NotesAdapter(Context context, int resource, ArrayList<Note> notes) {
        super(context, resource, notes);
        this.notes = notes;
        //append 1, in order to implement new note box.
        ViewHolder.newNote = new boolean[this.notes.size()+1];
        notesCount = ViewHolder.newNote.length;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // getItem reads the ArrayAdapter's backing list, which is the list given to the
        // three-argument constructor.
        Note note = getItem(position);
        ViewHolder viewHolder;

        // The card is inflated and its views are looked up only once. Later binds fetch them from
        // the tag.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.note_card, null);

            viewHolder = new ViewHolder();
            viewHolder.noteTitle = convertView.findViewById(R.id.noteTitle);
            viewHolder.noteEdited = convertView.findViewById(R.id.noteEdited);
            viewHolder.noteCreator = convertView.findViewById(R.id.noteCreator);
            viewHolder.noteContentTV = convertView.findViewById(R.id.noteContentTextView);
            viewHolder.saveIcon = convertView.findViewById(R.id.saveImage);
            viewHolder.noteContentET = convertView.findViewById(R.id.noteContentEditText);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder)convertView.getTag();
        }

        if(note != null) {
            //checks if incoming note is new by checking date and creator of note.
            ViewHolder.newNote[position] = note.getTimestampModified() == null || note.getCreatedBy() == null;
            // In the read-only branch the date and creator are appended after their labels, and
            // the editor and save icon are hidden. This switches back a recycled card that was
            // last used as a new-note box.
            if (!ViewHolder.newNote[position]) {

                viewHolder.noteEdited.setText(getContext().getString(R.string.notitie_aangepast_datum) + " " + note.getTimestampModified());
                viewHolder.noteCreator.setText(getContext().getString(R.string.notitie_aangemaakt_door) + " " + note.getCreatedBy());
                //check for html entities
                viewHolder.noteContentTV.setText(Html.fromHtml(note.getContent()));
                viewHolder.saveIcon.setVisibility(View.GONE);
                viewHolder.noteContentET.setVisibility(View.GONE);
                viewHolder.noteContentTV.setVisibility(View.VISIBLE);

            } else {

                // The labels are set without values, so a recycled card does not keep a previous
                // note's date and creator.
                viewHolder.noteEdited.setText(getContext().getString(R.string.notitie_aangepast_datum));
                viewHolder.noteCreator.setText(getContext().getString(R.string.notitie_aangemaakt_door));
                viewHolder.saveIcon.setVisibility(View.VISIBLE);
                viewHolder.noteContentET.setVisibility(View.VISIBLE);
                viewHolder.noteContentTV.setVisibility(View.GONE);

                // Each bind replaces the view's previous listener; it writes to the static field.
                if (viewHolder.contentWatcher != null)
                    viewHolder.noteContentET.removeTextChangedListener(viewHolder.contentWatcher);
                viewHolder.contentWatcher = new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    }

                    @Override
                    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    }

                    @Override
                    public void afterTextChanged(Editable editable) {
                        // Overwritten on every edit, so after typing in two boxes it holds only
                        // the later box's text.
                        tempContent = editable.toString();
                    }
                };
                viewHolder.noteContentET.addTextChangedListener(viewHolder.contentWatcher);

                // The position is stored as the button's tag and read at click time, so a recycled
                // button acts on the position of its latest bind.
                viewHolder.saveIcon.setTag(position);
                final EditText contentET = viewHolder.noteContentET;
                viewHolder.saveIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // With no connected network nothing is sent and a failure toast appears;
                        // the typed text stays in the editor.
                        if (isNetworkAvailable()) {
                            int pos = (Integer)view.getTag();
                            Note tempNote = getItem(pos);
                            // The content is taken from this card's own editor.
                            tempNote.setContent(contentET.getText().toString());
                            Gson gson = new Gson();
                            // The Note object in the list was changed in place above, so the list
                            // holds the typed content whether or not AddNote succeeds.
                            new AddNote(getContext()).execute(gson.toJson(tempNote));
                        } else
                            ToastHelper.makeText(getContext(), getContext().getString(R.string.notitie_toevoegen_mislukt)).show();
                    }
                });
            }
        }

        return convertView;
    }

    public Note getNote(int position){
        return this.notes.get(position);
    }

    public ArrayList<Note> getNotes(){
        return this.notes;
    }

    /**
     * Per-card view cache, kept in the row's tag. newNote is static and indexed by list position,
     * so it is shared by every card and every adapter.
     */
    static class ViewHolder {
        TextView noteTitle, noteEdited, noteCreator, noteContentTV;
        static boolean[] newNote;
        TextWatcher contentWatcher;
        EditText noteContentET;
        ImageButton saveIcon;
    }

    /**
     * The network counts as available only when an active network exists and reports connected. A
     * null active network counts as offline.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

}
