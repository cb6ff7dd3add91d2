/*
 * Steps through any array by reflection, so elements of primitive arrays such as int[] come out
 * boxed.
 */
package cat.inspiracio.util;

import java.lang.reflect.Array;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Walks any array, primitive ones too, handing out its elements boxed.
 */
public class ArrayIterator<T> implements Iterator<T> {

  private final Object array;
  private int i = 0;

  public ArrayIterator(Object array, Class<?> type) {
    this.array = array;
  }

  public boolean hasNext() { return i < Array.getLength(array); }

  @SuppressWarnings("unchecked")
  public T next() {
    if ( !hasNext() ) throw new NoSuchElementException();
    // The cast is unchecked; a wrong T fails with ClassCastException in the caller.
    return (T)Array.get(array, i++);
  }
}
