/*
 * Maps this app's two data-binding layouts, activity_intro and fragment_scene_one, to their
 * binding classes. A layout resource id is first turned into a small local constant. The view's
 * tag is then checked against the expected tag string before a binding is built. Tag strings map
 * back to layout ids, local variable ids map back to names, and the base adapters mapper is listed
 * as a dependency.
 */
package com.cyrebex;

import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.cyrebex.databinding.ActivityIntroBindingImpl;
import com.cyrebex.databinding.FragmentSceneOneBindingImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DataBinderMapperImpl extends DataBinderMapper {
  private static final int LAYOUT_ACTIVITYINTRO = 1;

  private static final int LAYOUT_FRAGMENTSCENEONE = 2;

  /**
   * SparseIntArray gives 0 for a missing key, which both getDataBinder methods treat as a layout
   * they do not handle.
   */
  private static final SparseIntArray INTERNAL_LAYOUT_ID_LOOKUP = new SparseIntArray(2);

  static {
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.cyrebex.R.layout.activity_intro, LAYOUT_ACTIVITYINTRO);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.cyrebex.R.layout.fragment_scene_one, LAYOUT_FRAGMENTSCENEONE);
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    // A value of 0 means the layout is not one of the two listed above, so control falls through
    // to return null.
    if(localizedLayoutId > 0) {
      final Object tag = view.getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      switch(localizedLayoutId) {
        case  LAYOUT_ACTIVITYINTRO: {
          // The tag must match exactly. An activity_intro view whose tag has any other suffix than
          // _0 throws instead of being bound.
          if ("layout/activity_intro_0".equals(tag)) {
            return new ActivityIntroBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_intro is invalid. Received: " + tag);
        }
        case  LAYOUT_FRAGMENTSCENEONE: {
          if ("layout/fragment_scene_one_0".equals(tag)) {
            return new FragmentSceneOneBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_scene_one is invalid. Received: " + tag);
        }
      }
    }
    return null;
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
    if(views == null || views.length == 0) {
      return null;
    }
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    // Only the first view's tag is checked here, and no layout has a case. A known layout with a
    // tagged first view still returns null.
    if(localizedLayoutId > 0) {
      final Object tag = views[0].getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
    }
    return null;
  }

  @Override
  public int getLayoutId(String tag) {
    if (tag == null) {
      return 0;
    }
    // A tag that is not listed gives 0, the same no-layout value the lookups above use.
    Integer tmpVal = InnerLayoutIdLookup.sKeys.get(tag);
    return tmpVal == null ? 0 : tmpVal;
  }

  @Override
  public String convertBrIdToString(int localId) {
    // Only id 0 is registered, so any other id returns null.
    String tmpVal = InnerBrLookup.sKeys.get(localId);
    return tmpVal;
  }

  @Override
  public List<DataBinderMapper> collectDependencies() {
    ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(1);
    result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
    return result;
  }

  private static class InnerBrLookup {
    static final SparseArray<String> sKeys = new SparseArray<String>(1);

    static {
      sKeys.put(0, "_all");
    }
  }

  private static class InnerLayoutIdLookup {
    static final HashMap<String, Integer> sKeys = new HashMap<String, Integer>(2);

    static {
      sKeys.put("layout/activity_intro_0", com.cyrebex.R.layout.activity_intro);
      sKeys.put("layout/fragment_scene_one_0", com.cyrebex.R.layout.fragment_scene_one);
    }
  }
}
