/*
 * Iterates in one of three ways chosen by the constructor: over a ReadOnlyList by index, over an
 * array by index, or over a collection's iterator after skipping its first count elements.
 * position is the next index in the first two modes and the number of elements still to skip in
 * the third. remove always throws, so no mode can change its source.
 */
package app.dns;

import java.util.Iterator;
import java.util.NoSuchElementException;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.markers.KMappedMarker;

public class WrappedIterator implements Iterator, KMappedMarker {

    public final int kind;
    public final Object source;
    public int position;

    public WrappedIterator(Object[] backing) {
        this.kind = 1;
        Intrinsics.checkNotNullParameter(backing, "array");
        this.source = backing;
    }

    public WrappedIterator(ReadOnlyList source) {
        this.kind = 0;
        this.source = source;
    }

    @Override
    public final boolean hasNext() {
        switch (this.kind) {
            case 0:
                // elementCount is re-read on each call, so the iterator follows the list's current
                // size.
                return this.position < ((ReadOnlyList) this.source).elementCount();
            case 1:
                return this.position < ((Object[]) this.source).length;
            default:
                // Skipping is lazy. Example: with count 2 over a, b, c, the first call discards a
                // and b, leaving position 0, and next then returns c. A zero or negative count
                // skips nothing.
                while (true) {
                    int i = this.position;
                    if (i <= 0) {
                        break;
                    }
                    Iterator it = (Iterator) this.source;
                    if (!it.hasNext()) {
                        break;
                    }
                    it.next();
                    this.position--;
                }
                return ((Iterator) this.source).hasNext();
        }
    }

    @Override
    public final Object next() {
        switch (this.kind) {
            case 0:
                if (!hasNext()) {
                    throw new NoSuchElementException();
                }
                int i = this.position;
                this.position = i + 1;
                ReadOnlyList readOnlyList = (ReadOnlyList) this.source;
                return readOnlyList.get(i);
            case 1:
                try {
                    // position is advanced before the read; if the read is out of range, position
                    // is rolled back and the error is rethrown as NoSuchElementException, so a
                    // failed next leaves the iterator where it was.
                    int index = this.position;
                    this.position = index + 1;
                    return ((Object[]) this.source)[index];
                } catch (ArrayIndexOutOfBoundsException e) {
                    this.position--;
                    String message = e.getMessage();
                    NoSuchElementException noSuchElementException = new NoSuchElementException(message);
                    throw noSuchElementException;
                }
            default:
                while (true) {
                    int remaining = this.position;
                    if (remaining <= 0) {
                        break;
                    }
                    Iterator it = (Iterator) this.source;
                    if (!it.hasNext()) {
                        break;
                    }
                    it.next();
                    this.position--;
                }
                return ((Iterator) this.source).next();
        }
    }

    @Override
    public final void remove() {
        switch (this.kind) {
            case 0:
                throw new UnsupportedOperationException("Operation is not supported for read-only collection");
            case 1:
                throw new UnsupportedOperationException("Operation is not supported for read-only collection");
            default:
                throw new UnsupportedOperationException("Operation is not supported for read-only collection");
        }
    }

    public WrappedIterator(CountedCollection countedCollection) {
        this.kind = 2;
        this.source = countedCollection.collection.iterator();
        this.position = countedCollection.count;
    }
}
