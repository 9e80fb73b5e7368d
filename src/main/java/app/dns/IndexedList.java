package app.dns;

import java.util.AbstractList;
import java.util.List;

import kotlin.jvm.internal.markers.KMappedMarker;

/**
 * size() always reports elementCount() and remove(index) is removeAt(index), which subclasses supply.
 */
public abstract class IndexedList extends AbstractList implements List, KMappedMarker {

  public abstract int elementCount();
  public abstract Object removeAt(int index);

  @Override
  public final int size() {
    return elementCount();
  }

  @Override
  public final Object remove(int index) {
    return removeAt(index);
  }
}
