package app.dns;

import java.util.AbstractList;
import java.util.List;

import markers.MappedMarker;

/**
 * size() always reports elementCount(), which subclasses supply.
 */
public abstract class IndexedList extends AbstractList implements List, MappedMarker {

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
