package app.dns;

import java.util.AbstractList;
import java.util.List;

import kotlin.jvm.internal.markers.KMappedMarker;

/**
 * size() always reports elementCount(), which subclasses supply.
 */
public abstract class IndexedList extends AbstractList implements List, KMappedMarker {

  public abstract int elementCount();
  public abstract Object elementAt(int index);

  @Override
  public final int size() {
    return elementCount();
  }

  @Override
  public final Object remove(int index) {
    return elementAt(index);
  }
}
