/*
 * Abstract binding for the "fragment_scene_one" layout that exposes the device image and root
 * layout as final fields set by the constructor. Every `inflate` and `bind` overload ends in a
 * `ViewDataBinding` helper with that layout id. The overloads without a component argument pass
 * `DataBindingUtil`'s default component.
 */
package com.cyrebex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.cyrebex.R;

public abstract class FragmentSceneOneBinding extends ViewDataBinding {

    @NonNull
    public final ImageView deviceImage;

    @NonNull
    public final RelativeLayout root;

    /**
     * Subclasses supply the views already found in the inflated layout.
     */
    protected FragmentSceneOneBinding(Object _bindingComponent, View _root, int _localFieldCount,
        ImageView deviceImage, RelativeLayout root) {
        super(_bindingComponent, _root, _localFieldCount);
        this.deviceImage = deviceImage;
        this.root = root;
    }

    @NonNull
    public static FragmentSceneOneBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup root, boolean attachToRoot) {
        // Inflates with the default binding component, optionally attaching to the given parent.
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    @Deprecated
    public static FragmentSceneOneBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
        return ViewDataBinding.<FragmentSceneOneBinding>inflateInternal(inflater, R.layout.fragment_scene_one, root, attachToRoot, component);
    }

    @NonNull
    public static FragmentSceneOneBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    @Deprecated
    public static FragmentSceneOneBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable Object component) {
        // Inflates with no parent and without attaching, so the caller adds the root view itself.
        return ViewDataBinding.<FragmentSceneOneBinding>inflateInternal(inflater, R.layout.fragment_scene_one, null, false, component);
    }

    public static FragmentSceneOneBinding bind(@NonNull View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    public static FragmentSceneOneBinding bind(@NonNull View view, @Nullable Object component) {
        // Binds an already inflated view, checked against the "fragment_scene_one" layout id.
        return (FragmentSceneOneBinding)bind(component, view, R.layout.fragment_scene_one);
    }
}
