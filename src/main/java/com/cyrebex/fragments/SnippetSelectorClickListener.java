package com.cyrebex.fragments;

import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

/**
 * Opens the snippet picker for the Comment field. The picker reports back to the cyrebex fragment,
 * not to this listener.
 */
class SnippetSelectorClickListener implements View.OnClickListener {
    final CyrebexView cyrebexView;
    final ImageButton snippetSelector;
    final TextView definitiefCommentContent;

    SnippetSelectorClickListener(CyrebexView cyrebexView, ImageButton snippetSelector, TextView definitiefCommentContent){
        this.cyrebexView = cyrebexView;
        this.snippetSelector = snippetSelector;
        this.definitiefCommentContent = definitiefCommentContent;
    }

    @Override
    public void onClick(View view) {
        SnippetSelectorFragment ssf = new SnippetSelectorFragment();
        // The request code 0 is not read anywhere in this code.
        ssf.setTargetFragment(this.cyrebexView, 0);
        ssf.setField("Comment");
        ssf.show(this.cyrebexView.getFragmentManager(), "SnippetSelectorFragment");
    }
}
