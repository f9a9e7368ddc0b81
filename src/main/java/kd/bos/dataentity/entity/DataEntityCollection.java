package kd.bos.dataentity.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The rows of a parent entity. Every way of adding a row goes through {@link #add(int, Object)},
 * and a row added takes the collection's parent as its own.
 */
public class DataEntityCollection<T> extends ArrayList<T> {

    private static final long serialVersionUID = 2954938946113587326L;

    protected Object parent;

    public DataEntityCollection() {
    }

    public DataEntityCollection(Object parent) {
        this.parent = parent;
    }

    /**
     * The rows are copied in before parent is assigned, so the loop below must run after it.
     */
    public DataEntityCollection(Object parent, List<T> list) {
        super(list);
        this.parent = parent;
        for (T item : this) {
            setItemParent(item);
        }
    }

    public Object getParent() {
        return parent;
    }

    private void setItemParent(T item) {
        // Items that are not entities are stored without a parent.
        if (item instanceof DataEntityBase) {
            ((DataEntityBase) item).setParent(parent);
        }
    }

    @Override
    public boolean add(T item) {
        // Routed through add(int, Object) so the parent is set in one place.
        add(size(), item);
        return true;
    }

    @Override
    public void add(int index, T item) {
        super.add(index, item);
        setItemParent(item);
    }

    @Override
    public boolean addAll(Collection<? extends T> c) {
        return addAll(size(), c);
    }

    @Override
    public boolean addAll(int index, Collection<? extends T> c) {
        int i = index;
        // Iterates a copy, so adding a collection to itself neither loops on its own growth nor
        // fails.
        for (T item : new ArrayList<T>(c)) {
            add(i++, item);
        }
        // True for any non-empty input, since every item is added.
        return !c.isEmpty();
    }
}
