// Stand-in for the androidx.databinding runtime (ObservableArrayList), written from the app's calls.
package androidx.databinding;

import java.util.ArrayList;
import java.util.Collection;

public class ObservableArrayList<T> extends ArrayList<T> implements ObservableList<T> {
    private static final int CHANGED = 0, INSERTED = 1, MOVED = 2, REMOVED = 3;
    private transient CallbackRegistry<OnListChangedCallback, ObservableList, int[]> listeners;

    @Override
    public void addOnListChangedCallback(OnListChangedCallback<? extends ObservableList<T>> listener) {
        if (listeners == null) listeners = new CallbackRegistry<>(new CallbackRegistry.NotifierCallback<OnListChangedCallback, ObservableList, int[]>() {
            @SuppressWarnings("unchecked")
            @Override
            public void onNotifyCallback(OnListChangedCallback callback, ObservableList sender, int type, int[] a) {
                switch (type) {
                    case CHANGED: if (a == null) callback.onChanged(sender); else callback.onItemRangeChanged(sender, a[0], a[1]); break;
                    case INSERTED: callback.onItemRangeInserted(sender, a[0], a[1]); break;
                    case MOVED: callback.onItemRangeMoved(sender, a[0], a[1], a[2]); break;
                    case REMOVED: callback.onItemRangeRemoved(sender, a[0], a[1]); break;
                }
            }
        });
        listeners.add(listener);
    }

    @Override
    public void removeOnListChangedCallback(OnListChangedCallback<? extends ObservableList<T>> listener) {
        if (listeners != null) listeners.remove(listener);
    }

    @Override
    public boolean add(T object) {
        super.add(object);
        notifyListeners(INSERTED, size() - 1, 1);
        return true;
    }

    @Override
    public void add(int index, T object) {
        super.add(index, object);
        notifyListeners(INSERTED, index, 1);
    }

    @Override
    public boolean addAll(Collection<? extends T> collection) {
        int start = size();
        boolean added = super.addAll(collection);
        if (added) notifyListeners(INSERTED, start, size() - start);
        return added;
    }

    @Override
    public boolean addAll(int index, Collection<? extends T> collection) {
        boolean added = super.addAll(index, collection);
        if (added) notifyListeners(INSERTED, index, collection.size());
        return added;
    }

    @Override
    public void clear() {
        int oldSize = size();
        super.clear();
        if (oldSize != 0) notifyListeners(REMOVED, 0, oldSize);
    }

    @Override
    public T remove(int index) {
        T val = super.remove(index);
        notifyListeners(REMOVED, index, 1);
        return val;
    }

    @Override
    public boolean remove(Object object) {
        int index = indexOf(object);
        if (index < 0) return false;
        remove(index);
        return true;
    }

    @Override
    public T set(int index, T object) {
        T val = super.set(index, object);
        notifyListeners(CHANGED, index, 1);
        return val;
    }

    @Override
    protected void removeRange(int fromIndex, int toIndex) {
        super.removeRange(fromIndex, toIndex);
        notifyListeners(REMOVED, fromIndex, toIndex - fromIndex);
    }

    private void notifyListeners(int type, int start, int count) {
        if (listeners != null) listeners.notifyCallbacks(this, type, new int[]{start, count});
    }
}
