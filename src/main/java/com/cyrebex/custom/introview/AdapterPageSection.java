/*
 * Supplies an intro pager with one PageFragment per title. getItem copies the attribute bundle
 * into each page's arguments and adds that page's title, text and drawable. The fragment reads
 * them back in onCreateView and builds a vertical title, text and image layout in code, taking
 * sizes, padding, colours and scale type from the attr_* keys.
 */
package com.cyrebex.custom.introview;

import android.content.res.ColorStateList;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.cyrebex.R;

/**
 * The pages of an IntroView: one page per title, each with its text and image, styled by the
 * view's attributes (the attr_* values of the bundle, absent when the view had no attributes).
 */
class AdapterPageSection extends FragmentStatePagerAdapter {
    private final Bundle attrs;
    private final String[] titles;
    private final String[] texts;
    private final int[] drawablesId;

    AdapterPageSection(FragmentManager fm, Bundle attrs, String[] titles, String[] texts, int[] drawablesId) {
        // With this behaviour only the page on screen reaches the resumed state; the others stay
        // started.
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        this.attrs = attrs;
        this.titles = titles;
        this.texts = texts;
        this.drawablesId = drawablesId;
    }

    @Override
    public Fragment getItem(int position) {
        // Each page gets its own copy, so adding the page keys never changes the shared attrs
        // bundle.
        Bundle args = attrs != null ? new Bundle(attrs) : new Bundle();
        args.putString("title", titles[position]);
        // The text and drawable arrays may be shorter than titles: a missing entry becomes an
        // empty text, or drawable 0, which leaves the image empty.
        args.putString("text", position < texts.length ? texts[position] : "");
        args.putInt("drawable", position < drawablesId.length ? drawablesId[position] : 0);
        PageFragment fragment = new PageFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public int getCount() {
        // The titles alone decide the page count.
        return titles.length;
    }

    /** One intro page: title, text and image, built in code. */
    public static class PageFragment extends Fragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            Bundle args = requireArguments();
            LinearLayout layout = new LinearLayout(requireContext());
            layout.setOrientation(LinearLayout.VERTICAL);
            layout.setGravity(Gravity.CENTER_HORIZONTAL);
            TextView title = text(args, R.id.page_title, args.getString("title"), "attr_title_", 32);
            TextView text = text(args, R.id.page_text, args.getString("text"), "attr_text_", 17);
            ImageView image = new ImageView(requireContext());
            image.setId(R.id.page_image);
            if (args.getInt("drawable") != 0) image.setImageResource(args.getInt("drawable"));
            // The stored scale-type index is capped at the last enum entry; an absent key gives
            // the first entry.
            image.setScaleType(ImageView.ScaleType.values()[Math.min(args.getInt("attr_scale_type", 0), ImageView.ScaleType.values().length - 1)]);
            layout.addView(title);
            layout.addView(text);
            // Height 0 with weight 1 lets the image take all the height left below the title and
            // text.
            layout.addView(image, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
            return layout;
        }

        private TextView text(Bundle args, int id, String value, String prefix, float defaultSize) {
            TextView view = new TextView(requireContext());
            view.setId(id);
            view.setText(value);
            view.setGravity(Gravity.CENTER);
            // Sizes are read as pixels, so the defaults are 32 px and 17 px; absent padding keys
            // read as 0.
            view.setTextSize(TypedValue.COMPLEX_UNIT_PX, args.getFloat(prefix + "size", defaultSize));
            view.setPadding((int) args.getFloat(prefix + "padding_left"), (int) args.getFloat(prefix + "padding_top"),
                    (int) args.getFloat(prefix + "padding_right"), (int) args.getFloat(prefix + "padding_bottom"));
            // Without a colour key, the text keeps the theme's colour.
            ColorStateList color = args.getParcelable(prefix + "color");
            if (color != null) view.setTextColor(color);
            return view;
        }
    }
}
