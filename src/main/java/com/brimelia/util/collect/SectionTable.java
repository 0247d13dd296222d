/*
 * Groups row items under section items and keeps an order of sections, so rows can be addressed by
 * section and row index. mSectionItems holds the section order, and mRowItems maps each section to
 * its own row list. Every method that creates a section adds it to both, and removeSection removes
 * it from both, so a section is in the list exactly when it is a key in the map. Adding a row to
 * an unknown section creates that section at the end. Row lookups report positions as IndexPath
 * pairs, using the shared NOT_FOUND when nothing matches.
 */
package com.brimelia.util.collect;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SectionTable<S, R> {
  /**
   * indexPathOfRow returns this same instance, and IndexPath does not override equals, so callers
   * can test with == or with getSection() < 0.
   */
  public  static final IndexPath NOT_FOUND = new IndexPath(-1, -1);

  private List<S> mSectionItems = new ArrayList<S>();
  /**
   * Section lookups go through HashMap, so section items rely on equals and hashCode.
   */
  private Map<S, List<R>> mRowItems = new HashMap<S, List<R>>();

  public SectionTable() {
    // Empty
  }

  /**
   * Sections for which isRemovable returns false are left in place.
   */
  public void clear() {
    // Iterate over a copy, removeSection modifies mSectionItems
    for (S sectionItem : new ArrayList<S>(mSectionItems))
      removeSection(sectionItem);
  }

  /**
   * A section equal to an existing one is rejected with false, and the existing rows are left
   * untouched; a new section goes last.
   */
  public boolean addSection(S sectionItem) {
    assert sectionItem != null;
    boolean result = false;
    if (!mRowItems.containsKey(sectionItem)) {
      mSectionItems.add(sectionItem);
      mRowItems.put(sectionItem, new ArrayList<R>());
      result = true;
    }
    return result;
  }

  public boolean insertSection(int index, S sectionItem) {
    assert sectionItem != null;
    boolean result = false;
    if (!mRowItems.containsKey(sectionItem)) {
      // ArrayList.add throws for an index outside 0..size before the map is touched, so a bad
      // index leaves the table unchanged.
      mSectionItems.add(index, sectionItem);
      mRowItems.put(sectionItem, new ArrayList<R>());
      result = true;
    }
    return result;
  }

  public int indexOfSection(S sectionItem) {
    return mSectionItems.indexOf(sectionItem);
  }

  public boolean containsSection(S sectionItem) {
    return mRowItems.containsKey(sectionItem);
  }


  /*-- Remove operations --*/

  public List<R> removeSection(S sectionItem) {
    // Returns the removed section's row list, or null when the section is null, unknown or not
    // removable.
    List<R> rowItemsList = null;
    if (sectionItem != null && isRemovable(sectionItem)) {
      rowItemsList = mRowItems.get(sectionItem);
      if (rowItemsList != null) {
        mRowItems.remove(sectionItem);
        mSectionItems.remove(sectionItem);
      }
    }
    return rowItemsList;
  }

  public boolean isRemovable(S sectionItem) {
    // Every section is removable here; removeSection, and clear through it, ask before removing.
    return true;
  }


  /*-- Add row operations --*/

  public void addRows(Function<? super R, ? extends S> rowToSectionFun, Iterable<R> rowItems) {
    // The function picks each row's section, and new sections are created in the order they are
    // first seen.
    if (rowItems != null) {
      assert rowToSectionFun != null;
      for (R rowItem : rowItems) {
        S sectionItem = rowToSectionFun.apply(rowItem);
        addRowInSection(sectionItem, rowItem);
      }
    }
  }

  public void addRows(Function<? super R, ? extends S> rowToSectionFun, R... rowItems) {
    if (rowItems != null) {
      assert rowToSectionFun != null;
      for (R rowItem : rowItems) {
        S sectionItem = rowToSectionFun.apply(rowItem);
        addRowInSection(sectionItem, rowItem);
      }
    }
  }

  public void addRowsInSection(S sectionItem, Iterable<R> rowItems) {
    if (rowItems != null) {
      assert sectionItem != null;
      for (R rowItem : rowItems)
        addRowInSection(sectionItem, rowItem);
    }
  }

  public void addRowsInSection(S sectionItem, R... rowItems) {
    if (rowItems != null) {
      assert sectionItem != null;
      for (R rowItem : rowItems)
        addRowInSection(sectionItem, rowItem);
    }
  }

  /**
   * A missing section is created at the end of the section order before the row is appended. Rows
   * are not checked for duplicates, so the same row can appear twice.
   */
  public void addRowInSection(S sectionItem, R rowItem) {
    assert sectionItem != null;
    assert rowItem != null;
    List<R> rowItemsList = mRowItems.get(sectionItem);
    if (rowItemsList == null) {
      rowItemsList = new ArrayList<R>();
      mRowItems.put(sectionItem, rowItemsList);
      mSectionItems.add(sectionItem);
    }
    rowItemsList.add(rowItem);
  }

  public void insertRowInSection(S sectionItem, int row, R rowItem) {
    assert sectionItem != null;
    assert rowItem != null;
    List<R> rowItemsList = mRowItems.get(sectionItem);
    if (rowItemsList == null) {
      rowItemsList = new ArrayList<R>();
      mRowItems.put(sectionItem, rowItemsList);
      mSectionItems.add(sectionItem);
    }
    // For a section created by this call only row 0 is valid; any other index throws after the
    // empty section has already been added.
    rowItemsList.add(row, rowItem);
  }


  /*-- Remove row operations --*/

  public boolean removeRowFromSection(S sectionItem, R rowItem) {
    assert sectionItem != null;
    boolean result = false;
    List<R> rowItemsList = mRowItems.get(sectionItem);
    if (rowItemsList != null)
      result = rowItemsList.remove(rowItem);
    return result;
  }

  /**
   * For Integer rows, passing an int literal picks this index overload rather than removal by
   * value. A valid index returns true when the stored rows are non-null, and an invalid index
   * throws.
   */
  public boolean removeRowFromSection(S sectionItem, int row) {
    assert sectionItem != null;
    boolean result = false;
    List<R> rowItemsList = mRowItems.get(sectionItem);
    if (rowItemsList != null)
      result = rowItemsList.remove(row) != null;
    return result;
  }

  /**
   * Empties the section but keeps it in the section order, unlike removeSection.
   */
  public boolean removeRowsFromSection(S sectionItem) {
    boolean result = false;
    if (sectionItem != null) {
      List<R> rowItemsList = mRowItems.get(sectionItem);
      if (rowItemsList != null) {
        rowItemsList.clear();
        result = true;
      }
    }
    return result;
  }


  /*-- Lookup row operations --*/

  public IndexPath indexPathOfRow(R rowItem) {
    // Scans sections in order and rows within each, so a row stored twice reports its earliest
    // place. A row at position 1 of the first section gives (0, 1).
    IndexPath indexPath = NOT_FOUND;
    if (rowItem != null) {
      int sectionCount = mSectionItems.size();
      found:
      for (int section = 0; section < sectionCount; ++section) {
        S sectionItem = mSectionItems.get(section);
        List<R> rowItemsList = mRowItems.get(sectionItem);
        int rowCount = rowItemsList.size();
        for (int row = 0; row < rowCount; ++row) {
          R currentRow = rowItemsList.get(row);
          if (currentRow.equals(rowItem)) {
            indexPath = new IndexPath(section, row);
            // The labelled break leaves both loops at the first match.
            break found;
          }
        }
      }
    }
    return indexPath;
  }

  public int indexOfRowInSection(S sectionItem, R rowItem) {
    int index = -1;
    if (sectionItem != null) {
      List<R> rowItemsList = mRowItems.get(sectionItem);
      if (rowItemsList != null)
        index = rowItemsList.indexOf(rowItem);
    }
    return index;
  }

  public boolean containsRow(R rowItem) {
    boolean result = false;
    for (S sectionItem : mSectionItems) {
      List<R> rowItemsList = mRowItems.get(sectionItem);
      for (R item : rowItemsList) {
        if (item.equals(rowItem)) {
          result = true;
          break;
        }
      }
    }
    return result;
  }

  public boolean containsRowInSection(S sectionItem, R rowItem) {
    // A null or unknown section gives false rather than an error.
    List<R> rowItemsList = sectionItem != null ? mRowItems.get(sectionItem) : null;
    return rowItemsList != null && rowItemsList.contains(rowItem);
  }


  /*-- Iterate items --*/

  public S getSectionItem(int section) {
    // The index follows the current section order, including after sort.
    return mSectionItems.get(section);
  }

  public Iterable<S> getSectionItems() {
    // Returns the internal list itself, not a copy.
    return mSectionItems;
  }

  public Iterable<R> getRowsFromSection(S sectionItem) {
    // Returns the internal row list, or null for an unknown section.
    return mRowItems.get(sectionItem);
  }


  /*-- Sort operations --*/

  public void sort(Comparator<S> sectionComparator, Comparator<R> rowComparator) {
    // The section order and each section's rows are sorted separately, and rows never move between
    // sections; a null comparator skips its part.
    if (sectionComparator != null)
      Collections.sort(mSectionItems, sectionComparator);
    if (rowComparator != null) {
      Collection<List<R>> rowItemsCollection = mRowItems.values();
      for (List<R> rowItems : rowItemsCollection)
        Collections.sort(rowItems, rowComparator);
    }
  }

  public void sortSection(S sectionItem, Comparator<R> rowComparator) {
    // A null section, an unknown section or a null comparator leaves everything as it was.
    if (sectionItem != null) {
      List<R> rowItems = mRowItems.get(sectionItem);
      if (rowItems != null && rowComparator != null)
        Collections.sort(rowItems, rowComparator);
    }
  }



  /**
   * Wraps a two int IndexPath, holding the section and row indexes
   */
  public static class IndexPath {
    /**
     * Set only in the constructor and never changed, which lets the single NOT_FOUND instance be
     * shared.
     */
    private int mSection;
    private int mRow;

    /**
     * Create new IndexPath with specified section and row indexes
     * @param section Section index
     * @param row Row index
     */
    public IndexPath(int section, int row) {
      mSection = section;
      mRow = row;
    }

    /**
     * Gets the most significant index
     * @return a section index or -1 if no section is present
     */
    public int getSection() {
      return mSection;
    }

    /**
     * Gets the least significant index
     * @return a row index or -1 if no row is present
     */
    public int getRow() {
      return mRow;
    }
  }
}
