/*
 * Makes size() final and delegates it to elementCount(), which each concrete set subclass must
 * supply.
 */
package app.dns;

import java.util.AbstractSet;
import java.util.Set;

import kotlin.jvm.internal.markers.KMappedMarker;

public abstract class IndexedSet extends AbstractSet implements Set, KMappedMarker {

  public abstract int elementCount();

  @Override
  public final int size() {
    return elementCount();
  }
}
