/*
 * Click listener that, on each click, creates a new ObjectFragment, gives it the WorkorderObject
 * passed at construction and shows it through the stored Fragment's fragment manager under the tag
 * "ObjectFragment".
 */
package com.cyrebex.custom;

import android.view.View;

import androidx.fragment.app.Fragment;

import com.cyrebex.fragments.ObjectFragment;
import com.cyrebex.objects.WorkorderObject;

public class NewObjectOnClickListener implements View.OnClickListener {

    WorkorderObject object;
    Fragment fragment;

    public NewObjectOnClickListener(WorkorderObject object, Fragment fragment) {
        this.object = object;
        this.fragment = fragment;
    }

    public void onClick(View view) {
        ObjectFragment objectFragment = new ObjectFragment(null);
        objectFragment.setWorkorderObject(object);
        objectFragment.show(fragment.getFragmentManager(), "ObjectFragment");
    }
}
