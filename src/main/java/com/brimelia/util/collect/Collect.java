/*
 * Static helpers over arrays, iterables, collections and maps. Varargs arrays become iterables and
 * list iterators through the nested ArrayIterator, which stores the caller's array rather than
 * copying it. The search, filter, transform, split and map helpers walk an input once and call a
 * Predicate or Function for each element. They add results to an output the caller supplies and
 * return that same output, so calls can be nested. A null output comes back as null without the
 * input being read, and a null input returns the output unchanged.
 */
package com.brimelia.util.collect;

import java.util.Collection;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.NoSuchElementException;

public class Collect {

  /**
   * Each call to iterator() starts a fresh ArrayIterator at position 0 over the same array, so the
   * iterable can be looped over more than once.
   */
  public static <F> Iterable<F> iterable(final F... objects) {
    return new Iterable<F>() {
      public Iterator<F> iterator() {
        return new ArrayIterator<F>(objects);
      }
    };
  }

  /**
   * position is the index the first next() returns: for iterator(2, a, b, c), next() gives c and
   * hasPrevious() is true.
   */
  public static <E> ListIterator<E> iterator(int position, E... objects) {
    return new ArrayIterator<E>(objects, position);
  }

  public static <E> ListIterator<E> iterator(E... objects) {
    return new ArrayIterator<E>(objects);
  }

  /**
   * Returns null both for an empty input and for a leading null element, so null alone does not
   * mean empty.
   */
  public static <T> T first(Iterable<T> input) {
    Iterator<T> it = input.iterator();
    return it.hasNext() ? it.next() : null;
  }

  /**
   * Walks the whole iterable, so the cost is linear even for a list passed as an Iterable.
   */
  public static <T> T last(Iterable<T> input) {
    T value = null;
    for (T inputValue : input)
      value = inputValue;
    return value;
  }

  /**
   * Counts index down once per element and returns the element seen when it reaches zero. For [a,
   * b, c] and index 2, a leaves 1, b leaves 0, and c is returned. A negative index, or one past
   * the end, yields null.
   */
  public static <T> T get(Iterable<T> input, int index) {
    Iterator<T> iterator = input.iterator();
    while (iterator.hasNext()) {
      T value = iterator.next();
      if (index == 0) return value;
      --index;
    }
    return null;
  }

  public static <T> T first(List<T> input) {
    return input == null || input.size() == 0 ? null : input.get(0);
  }

  public static <T> T last(List<T> input) {
    T value = null;
    if (input != null) {
      int len = input.size();
      if (len != 0) value = input.get(len - 1);
    }
    return value;
  }

  public static <T> Collection<T> addAll(Collection<T> output, Iterable<T> input) {
    if (output == null) output = null;
    else for (T inputValue : input)
      output.add(inputValue);
    return output;
  }

  public static <T> Collection<T> addAll(Collection<T> output, T... values) {
    if (output == null) output = null;
    else for (T inputValue : values)
      output.add(inputValue);
    return output;
  }

  public static <T> Collection<T> concat(Collection<T> output, Iterable<T>... inputs) {
    if (output == null) output = null;
    else for (Iterable<T> input : inputs)
      for (T inputValue : input) {
    output.add(inputValue);
      }
    return output;
  }

  /**
   * Removes through the iterator, so it needs an iterator that supports remove; an iterable from
   * iterable() throws IllegalStateException at the first match.
   */
  public static <T> void removeFirst(Iterable<T> input, Predicate<? super T> predicate) {
    Iterator<T> it = input.iterator();
    while (it.hasNext()) {
      T inputValue = it.next();
      if (predicate.apply(inputValue)) {
        it.remove();
        break;
      }
    }
  }

  public static <T> void removeAll(Iterable<T> input, Predicate<? super T> predicate) {
    Iterator<T> it = input.iterator();
    while (it.hasNext()) {
      T inputValue = it.next();
      if (predicate.apply(inputValue))
        it.remove();
    }
  }

  /**
   * A null input gives false, but an empty input gives true because the loop ends without any
   * failing element.
   */
  public static <T> boolean all(Iterable<T> input, Predicate<? super T> predicate) {
    boolean result = false;
    if (input != null) {
      assert predicate != null;
      Iterator<T> iterator = input.iterator();
      for (;;) {
        if (!iterator.hasNext()) break;
        T inputValue = iterator.next();
        if (!predicate.apply(inputValue)) return false;
      }
      result = true;
    }
    return result;
  }

  /**
   * Stops at the first accepted element; a null or empty input gives false.
   */
  public static <T> boolean any(Iterable<T> input, Predicate<? super T> predicate) {
    boolean result = false;
    if (input != null) {
      assert predicate != null;
      Iterator<T> iterator = input.iterator();
      for (;;) {
        if (!iterator.hasNext()) break;
        T inputValue = iterator.next();
        if (predicate.apply(inputValue)) return true;
      }
    }
    return result;
  }

  /**
   * Positions are counted from 0 in iteration order; -1 means no match or a null input.
   */
  public static <T> int indexOf(Iterable<T> input, Predicate<? super T> predicate) {
    if (input != null) {
      assert predicate != null;
      int index = 0;
      for (T inputValue : input) {
        if (predicate.apply(inputValue))
          return index;
        ++index;
      }
    }
    return -1;
  }

  /**
   * A null result cannot be told apart from a matching null element.
   */
  public static <F> F find(Iterable<F> input, Predicate<? super F> predicate) {
    if (input != null) {
      assert predicate != null;
      Iterator<F> iterator = input.iterator();
      for (;;) {
        if (!iterator.hasNext())
          break;
        F inputValue = iterator.next();
        if (predicate.apply(inputValue))
          return inputValue;
      }
    }
    return null;
  }

  public static <F> Collection<F> filter(Iterable<F> input, Collection<F> output,
      Predicate<? super F> predicate) {
    if (input != null) {
      if (output == null) {
        output = null;
      } else {
        assert predicate != null;
        for (F inputValue : input) {
          if (predicate.apply(inputValue))
            output.add(inputValue);
        }
      }
    }
    return output;
  }

  public static <F, T> Collection<T> transform(Iterable<F> input, Collection<T> output,
      Function<? super F, ? extends T> function) {
    if (input != null) {
      if (output == null) {
        output = null;
      } else {
        assert function != null;
        for (F inputValue : input) {
          output.add(function.apply(inputValue));
        }
      }
    }
    return output;
  }

  /**
   * The factory is called with null for the first group and with each delimiter for every later
   * group, and this method never adds delimiters itself. For [1, 0, 2, 3] with 0 as the delimiter
   * and a factory that returns empty lists, the output is [[1], [2, 3]]. The output always gets at
   * least one group, even for an empty input.
   */
  public static <F> Collection<Collection<F>> split(Iterable<F> input,
          Collection<Collection<F>> splittedOutput,
          Function<? super F, ? extends Collection<F>> outputPartFactory,
          Predicate<? super F> isDelimiterPredicate) {
    if (input != null) {
      if (splittedOutput == null)
        splittedOutput = null;
      else {
        assert outputPartFactory != null;
        assert isDelimiterPredicate != null;
        Collection<F> outputPart = outputPartFactory.apply(null);
        for (F inputValue : input) {
          if (isDelimiterPredicate.apply(inputValue)) {
            splittedOutput.add(outputPart);
            outputPart = outputPartFactory.apply(inputValue);
          } else
            outputPart.add(inputValue);
        }
        // Adds the last group, which no delimiter closes.
        splittedOutput.add(outputPart);
        return splittedOutput;
      }
    }
    return splittedOutput;
  }

  /**
   * Each input becomes a value under the key the function computes; when two inputs give the same
   * key, Map.put keeps the later one.
   */
  public static <K, V> Map<K, V> mapValues(Iterable<V> input, Map<K, V> output,
      Function<? super V, ? extends K> function) {
    if (input != null) {
      if (output == null)
        output = null;
      else {
        assert function != null;
        for (V inputValue : input) {
          output.put(function.apply(inputValue), inputValue);
        }
      }
    }
    return output;
  }

  /**
   * Each input becomes a key mapped to its computed value; a repeated key keeps the value computed
   * last.
   */
  public static <K, V> Map<K, V> mapKeys(Iterable<K> input, Map<K, V> output,
      Function<? super K, ? extends V> function) {
    if (input != null) {
      if (output == null)
        output = null;
      else {
        assert function != null;
        for (K inputValue : input)
          output.put(inputValue, function.apply(inputValue));
      }
    }
    return output;
  }


  /**
   * cursor is the index next() will return, and lastRet is the index set() will write. Reads and
   * writes go straight to the caller's array.
   */
  private static class ArrayIterator<E> implements ListIterator<E> {

    /**
     * Stays -1 until next() or previous() returns an element, so set() throws before then.
     */
    int lastRet = -1;
    E[] elementData;
    int cursor;

    public ArrayIterator(E[] array, int index) {
      elementData = array;
      cursor = index;
    }

    public ArrayIterator(E[] array) {
      this(array, 0);
    }

    public boolean hasNext() {
      return cursor != elementData.length;
    }

    public E next() {
      int i = cursor;
      if (i >= elementData.length)
        throw new ConcurrentModificationException();
      cursor = i + 1;
      return elementData[lastRet = i];
    }

    /**
     * Both remove and add always throw IllegalStateException, so this iterator never changes the
     * array's length.
     */
    public void remove() {
      throw new IllegalStateException();
    }

    public boolean hasPrevious() {
      return cursor != 0;
    }

    public int nextIndex() {
      return cursor;
    }

    public int previousIndex() {
      return cursor - 1;
    }

    /**
     * Moves the cursor back and returns that element, so next() followed by previous() returns the
     * same element twice.
     */
    public E previous() {
      int i = cursor - 1;
      if (i < 0)
        throw new NoSuchElementException();
      if (i >= elementData.length)
        throw new ConcurrentModificationException();
      cursor = i;
      return elementData[lastRet = i];
    }

    public void set(E e) {
      if (lastRet < 0)
        throw new IllegalStateException();

      try {
        elementData[lastRet] = e;
      } catch (IndexOutOfBoundsException e1) {
        throw new ConcurrentModificationException();
      }
    }

    public void add(E e) {
      throw new IllegalStateException();
    }
  }
}
