/*
 * Adapts a LinkedHashMap to an Android list or drop-down in insertion order: each row shows an
 * entry's value, and a Filter narrows the entries by prefix. Two maps are kept. mMapData is what
 * is shown, counted and read by get. mOriginalMapData is the full master copy, made on the first
 * filter run. Until that run, put, remove and clear change the shown map. After it, they change
 * only the master, and the shown map catches up only when the next filter result is published. Bit
 * flags choose whether keys, values or both are matched, and whether a chosen suggestion becomes
 * its key or its value text.
 */
package com.cyrebex.custom;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import androidx.annotation.NonNull;

import java.util.LinkedHashMap;
import java.util.Map;

public class LinkedHashMapAdapter<K,V> extends BaseAdapter implements Filterable
{
    @SuppressWarnings("WeakerAccess")
    public static final int FLAG_FILTER_ON_KEY = 0x01;

    @SuppressWarnings("WeakerAccess")
    public static final int FLAG_FILTER_ON_VALUE = 0x02;

    @SuppressWarnings("WeakerAccess")
    public static final int FLAG_FILTER_RESULT_USE_VALUE = 0x04;

    private Context mContext;
    private int mDropDownResource;
    private int mResource;
    /**
     * A value of 0 means the whole inflated layout is itself the TextView.
     */
    private int mFieldId = 0;
    private LayoutInflater mInflater;
    private LinkedHashMap<K,V> mMapData;
    private LinkedHashMap<K,V> mOriginalMapData;
    /**
     * notifyDataSetChanged sets this back to true. A false value from setNotifyOnChange therefore
     * lasts only until the next notification.
     */
    private boolean mNotifyOnChange = true;
    private int mFlags = FLAG_FILTER_ON_KEY;
    private LinkedHashMapAdapter<K,V>.MapFilter mFilter;
    /**
     * This lock guards access to both maps and their copying, which the filter does off the main
     * thread.
     */
    private final Object mLock = new Object();

    public LinkedHashMapAdapter(Context context, int resource)
    {
        init(context, resource, 0, new LinkedHashMap<>(), FLAG_FILTER_ON_KEY);
    }

    public LinkedHashMapAdapter(Context context, int resource, LinkedHashMap<K,V> objects)
    {
        init(context, resource, 0, objects, FLAG_FILTER_ON_KEY);
    }

    public LinkedHashMapAdapter(Context context, int resource, int filterFields)
    {
        init(context, resource, 0, new LinkedHashMap<>(), filterFields);
    }

    public LinkedHashMapAdapter(Context context, int resource, LinkedHashMap<K,V> objects, int filterFields)
    {
        init(context, resource, 0, objects, filterFields);
    }

    //textViewResourceId is identical to fieldId
    public LinkedHashMapAdapter(Context context, int resource, int textViewResourceId, int filterFields)
    {
        init(context, resource, textViewResourceId, new LinkedHashMap<>(), filterFields);
    }

    public LinkedHashMapAdapter(Context context, int resource, int textViewResourceId, LinkedHashMap<K,V> objects)
    {
        init(context, resource, textViewResourceId, objects, FLAG_FILTER_ON_KEY);
    }

    public LinkedHashMapAdapter(Context context, int resource, int textViewResourceId, LinkedHashMap<K,V> objects, int filterFields)
    {
        init(context, resource, textViewResourceId, objects, filterFields);
    }

    private void init(Context context, int resource, int textViewResourceId, LinkedHashMap<K,V> objects, int filterFields)
    {
        mContext = context;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The drop-down layout starts out the same as the row layout, until
        // setDropDownViewResource changes it.
        mResource = mDropDownResource = resource;
        // The caller's map is used as is for display, and the filter master is copied from it on
        // the first filter run.
        mMapData = objects;
        mOriginalMapData = null;
        mFieldId = textViewResourceId;
        mFlags = filterFields;
    }

    public V put(K key, V value)
    {
        V oldValue;
        synchronized (mLock)
        {
            // Once filtering has created a master copy, edits go there. The rows shown stay the
            // same until a new filter result is published, even though observers are still
            // notified.
            if (mOriginalMapData != null)
            {
                oldValue = mOriginalMapData.put(key, value);
            }
            else
            {
                oldValue = mMapData.put(key, value);
            }
        }
        if (mNotifyOnChange)
        {
            notifyDataSetChanged();
        }
        // As with Map.put, this returns the previous value for the key, or null if the key was
        // new.
        return oldValue;
    }

    @SuppressWarnings("unused")
    public V remove(K key)
    {
        V oldValue;
        synchronized (mLock)
        {
            if (mOriginalMapData != null)
            {
                oldValue = mOriginalMapData.remove(key);
            }
            else
            {
                oldValue = mMapData.remove(key);
            }
        }
        if (mNotifyOnChange)
        {
            notifyDataSetChanged();
        }
        return oldValue;
    }

    public V get(K key)
    {
        synchronized (mLock)
        {
            // This reads the shown map. After filtering, a key that exists in the master but was
            // filtered out returns null.
            return mMapData.get(key);
        }
    }

    @SuppressWarnings("unused")
    public boolean containsValue(V value)
    {
        synchronized (mLock)
        {
            // Like get, this checks only the currently shown, possibly filtered, entries.
            return mMapData.containsValue(value);
        }
    }

    public void clear()
    {
        synchronized (mLock)
        {
            if (mOriginalMapData != null)
            {
                mOriginalMapData.clear();
            }
            else
            {
                mMapData.clear();
            }
        }
        if (mNotifyOnChange)
        {
            notifyDataSetChanged();
        }
    }

    @Override
    public void notifyDataSetChanged()
    {
        super.notifyDataSetChanged();
        mNotifyOnChange = true;
    }

    @SuppressWarnings("unused")
    public void setNotifyOnChange(boolean notifyOnChange)
    {
        mNotifyOnChange = notifyOnChange;
    }

    public Context getContext()
    {
        return mContext;
    }

    public int getCount()
    {
        // This is the size of the shown map, so after filtering it is the number of matching
        // entries.
        return mMapData.entrySet().size();
    }

    @Override
    public Map.Entry<K,V> getItem(int position)
    {
        // The entry is found by walking the map in insertion order, so the cost grows with the
        // position. For {a, b, c}, position 2 stops at c. A position past the end returns null.
        int i = 0;
        Map.Entry<K,V> returnValue = null;
        for (Map.Entry<K,V> entry : mMapData.entrySet())
        {
            if (i++ == position)
            {
                returnValue = entry;
                break;
            }
        }
        return returnValue;
    }

    @Override
    public long getItemId(int position)
    {
        Map.Entry<K,V> item = getItem(position);
        // By the Map.Entry contract, an entry's hash is its key's hash XOR its value's hash. A
        // missing item gives 0.
        return item == null ? 0 : item.hashCode();
    }

    @Override
    @NonNull
    public View getView(int position, View convertView, @NonNull ViewGroup parent)
    {
        return createViewFromResource(position, convertView, parent, mResource);
    }

    private View createViewFromResource(int position, View convertView, ViewGroup parent, int resource)
    {
        View view;
        TextView text;
        // A recycled view is reused as is. Only a missing view is inflated from the given layout.
        if (convertView == null)
        {
            view = mInflater.inflate(resource, parent, false);
        }
        else
        {
            view = convertView;
        }
        try
        {
            // With no field id, the whole view is cast to a TextView. A layout that is not a
            // TextView then ends up in the IllegalStateException below.
            if (mFieldId == 0)
            {
                text = (TextView) view;
            }
            else
            {
                text = view.findViewById(mFieldId);
            }
        }
        catch (ClassCastException e)
        {
            Log.e("ArrayAdapter", "You must supply a resource ID for a TextView");
            throw new IllegalStateException(
                "ArrayAdapter requires the resource ID to be a TextView", e);
        }
        Map.Entry<K,V> item = getItem(position);
        // A CharSequence value is shown as is, and any other value through its toString(). A null
        // value or an out-of-range item throws here.
        if (item.getValue() instanceof CharSequence)
        {
            text.setText((CharSequence) item.getValue());
        }
        else
        {
            text.setText(item.getValue().toString());
        }

        return view;
    }

    public void setDropDownViewResource(int resource)
    {
        mDropDownResource = resource;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent)
    {
        // Drop-down rows use the same binding as list rows, differing only in the layout resource.
        return createViewFromResource(position, convertView, parent, mDropDownResource);
    }

    @Override
    @NonNull
    public Filter getFilter()
    {
        // One filter is created lazily and then reused for every later call.
        if (mFilter == null)
        {
            mFilter = new MapFilter();
        }
        return mFilter;
    }

    public void setFlags(int flags)
    {
        // New flags apply to later filter runs and conversions. The entries already shown are not
        // re-filtered.
        mFlags = flags;
    }

    private class MapFilter extends Filter
    {
        @NonNull
        @Override
        protected FilterResults performFiltering(CharSequence prefix)
        {
            FilterResults results = new FilterResults();

            // On the first run, the shown map is copied into the master. From then on, every
            // result is taken from that master and not from the last filtered result.
            if (mOriginalMapData == null)
            {
                synchronized (mLock)
                {
                    mOriginalMapData = new LinkedHashMap<>(mMapData);
                }
            }

            // A null or empty prefix returns a copy of the whole master, which undoes any earlier
            // narrowing.
            if (prefix == null || prefix.length() == 0)
            {
                LinkedHashMap<K,V> newValues;
                synchronized (mLock)
                {
                    newValues = new LinkedHashMap<>(mOriginalMapData);
                }
                results.values = newValues;
                results.count = newValues.size();
            }
            else
            {
                String prefixString = prefix.toString().toLowerCase();

                LinkedHashMap<K,V> values;
                synchronized (mLock)
                {
                    // The filter works on a copy, so a put or remove made during the loop cannot
                    // change the entries being iterated.
                    values = new LinkedHashMap<>(mOriginalMapData);
                }

                LinkedHashMap<K,V> newValues = new LinkedHashMap<>();

                for (Map.Entry<K,V> value : values.entrySet())
                {
                    K key = value.getKey();
                    String valueTextLower = key.toString().toLowerCase();
                    V valueValue = value.getValue();
                    String valueTextValue = valueValue.toString().toLowerCase();
                    boolean foundKey = false;

                    // A key matches if its lower-cased text starts with the prefix or if any
                    // space-separated word in it does. For example, key "Jan de Vries" with prefix
                    // "de" fails the first test but matches on the word "de".
                    if (((mFlags & FLAG_FILTER_ON_KEY) == FLAG_FILTER_ON_KEY) &&
                        (valueTextLower.startsWith(prefixString)))
                    {
                        foundKey = true;
                    }
                    else if (((mFlags & FLAG_FILTER_ON_KEY) == FLAG_FILTER_ON_KEY))
                    {
                        String[] words = valueTextLower.split(" ");
                        for (String word : words)
                        {
                            if (word.startsWith(prefixString))
                            {
                                foundKey = true;
                                break;
                            }
                        }
                    }

                    // Values are tested the same way, and a match on either the key or the value
                    // keeps the entry. If neither filter bit is set, no entry matches any
                    // non-empty prefix.
                    if (((mFlags & FLAG_FILTER_ON_VALUE) == FLAG_FILTER_ON_VALUE) &&
                        (valueTextValue.startsWith(prefixString)))
                    {
                        foundKey = true;
                    }
                    else if (((mFlags & FLAG_FILTER_ON_VALUE) == FLAG_FILTER_ON_VALUE))
                    {
                        String[] words = valueTextValue.split(" ");
                        for (String word : words)
                        {
                            if (word.startsWith(prefixString))
                            {
                                foundKey = true;
                                break;
                            }
                        }
                    }

                    if (foundKey)
                    {
                        newValues.put(key, valueValue);
                    }
                }

                results.values = newValues;
                results.count = newValues.size();
            }

            return results;
        }

        /**
         * With FLAG_FILTER_RESULT_USE_VALUE set, the chosen entry gives its value, and otherwise
         * its key. For example, flags 0x05 give the value text.
         */
        @SuppressWarnings("unchecked")
        @NonNull
        @Override
        public CharSequence convertResultToString(Object resultValue)
        {
            // A CharSequence key or value is returned as is, and any other through its toString().
            Object result = (mFlags & FLAG_FILTER_RESULT_USE_VALUE) == FLAG_FILTER_RESULT_USE_VALUE ?
                ((Map.Entry<K,V>) resultValue).getValue() :
                ((Map.Entry<K,V>) resultValue).getKey();
            return result instanceof CharSequence ? (CharSequence) result : String.valueOf(result);
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results)
        {
            // The shown map is replaced by the filtered copy, so getCount, getItem and get now see
            // only the matches.
            mMapData = (LinkedHashMap<K,V>) results.values;
            if (results.count > 0)
            {
                notifyDataSetChanged();
            }
            else
            {
                // An empty result invalidates the data instead of reporting a change. Unlike
                // notifyDataSetChanged, this does not reset mNotifyOnChange.
                notifyDataSetInvalidated();
            }
        }
    }
}
