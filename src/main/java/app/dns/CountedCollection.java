package app.dns;

/**
 * A collection whose first count elements are skipped when it is iterated (WrappedIterator kind 2).
 */
public final class CountedCollection {
    public final Iterable collection;
    public final int count;

    public CountedCollection(Iterable collection, int count) {
        this.collection = collection;
        this.count = count;
    }
}
