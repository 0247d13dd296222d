/*
 * Callback that turns two inputs into one result through apply.
 */
package com.brimelia.util.collect;

public interface BiFunction<F1, F2, T> {
  public T apply(F1 input1, F2 input2);

  boolean equals(Object obj);
}
