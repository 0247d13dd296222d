/*
 * Builds a read-only list view that presents a front array, then a backing list, then a rear array
 * as one sequence. The view stores the arrays and the list without copying them, so later changes
 * to them show through. Its size is recomputed on every call.
 */
package com.brimelia.util.collect;

import java.util.AbstractList;
import java.util.List;

public final class Lists {

  private Lists() {}

  public static <T> List<T> flankedList(T[] frontObjects, List<T> list, T[] rearObjects) {
    assert list != null;
    return new FlankedList<T>(frontObjects, list, rearObjects);
  }


  /**
   * Only get and size are defined, so AbstractList's add and set throw
   * UnsupportedOperationException.
   */
  private static class FlankedList<T> extends AbstractList<T> {
    final T[] mFrontObjects;
    final List<T> mList;
    final T[] mRearObjects;

    FlankedList(T[] frontObjects, List<T> list, T[] rearObjects) {
      mFrontObjects = frontObjects;
      mList = list;
      mRearObjects = rearObjects;
    }

    @Override
    public T get(int location) {
      if (location < 0) throw new IndexOutOfBoundsException("location: " + location);
      T value;
      // A null array counts as empty. With 2 front items, a list of 3 and 1 rear item, location 5
      // becomes 3 after the front and 0 after the list, so the rear item is returned.
      if (mFrontObjects != null) {
        if (location < mFrontObjects.length) return mFrontObjects[location];
        location -= mFrontObjects.length;
      }
      if (location < mList.size())
        value = mList.get(location);
      else {
        location -= mList.size();
        if (mRearObjects == null || location >= mRearObjects.length)
          throw new IndexOutOfBoundsException("location: " + location + ", size: " + size());
        value = mRearObjects[location];
      }
      return value;
    }

    @Override
    public int size() {
      int count = 0;
      if (mFrontObjects != null) count += mFrontObjects.length;
      count += mList.size();
      if (mRearObjects != null) count += mRearObjects.length;
      return count;
    }
  }
}
