package app.dns;

import java.util.AbstractList;
import java.util.Iterator;

import kotlin.jvm.internal.markers.KMappedMarker;

/**
 * Read-only list base: subclasses give elementCount() and get(index); size() reports the count and
 * iteration walks the indexes (WrappedIterator kind 0).
 */
public abstract class ReadOnlyList extends AbstractList implements KMappedMarker {

    public abstract int elementCount();

    @Override
    public final int size() {
        return elementCount();
    }

    @Override
    public Iterator iterator() {
        return new WrappedIterator(this);
    }
}
