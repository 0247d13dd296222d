/*
 * Test on one input that Collect uses to find, filter or remove elements.
 */
package com.brimelia.util.collect;

public interface Predicate<T> {
  boolean apply(T input);

  boolean equals(Object obj);
}
