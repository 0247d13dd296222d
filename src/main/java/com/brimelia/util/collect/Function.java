/*
 * One-argument callback whose apply maps an input to a result.
 */
package com.brimelia.util.collect;

public interface Function<F, T> {
  T apply(F input);

  boolean equals(Object obj);
}
