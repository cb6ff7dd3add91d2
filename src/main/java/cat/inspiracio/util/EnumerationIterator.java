/*
 * Adapts an Enumeration to Iterator by delegation; remove keeps Iterator's default, which throws
 * UnsupportedOperationException.
 */
package cat.inspiracio.util;

import java.util.Enumeration;
import java.util.Iterator;

public class EnumerationIterator<T> implements Iterator<T> {

  private final Enumeration<? extends T> enumeration;

  public EnumerationIterator(Enumeration<? extends T> enumeration) {
    this.enumeration = enumeration;
  }

  public boolean hasNext() { return enumeration.hasMoreElements(); }
  public T next() { return enumeration.nextElement(); }
}
