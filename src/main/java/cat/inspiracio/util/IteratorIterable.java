package cat.inspiracio.util;

import java.util.Iterator;

/**
 * Hands out the one Iterator it was given, so it can be walked once.
 */
public class IteratorIterable<T> implements Iterable<T> {

  private final Iterator<? extends T> iterator;

  public IteratorIterable(Iterator<? extends T> iterator) { this.iterator = iterator; }

  @SuppressWarnings("unchecked")
  public Iterator<T> iterator() { return (Iterator<T>)iterator; }
}
