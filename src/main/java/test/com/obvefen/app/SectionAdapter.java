/*
 * Base adapter that flattens sections into one list, where each section may start with a header
 * followed by its rows. locate() walks the sections on every call to turn a list position into a
 * section and row, so getItem, getView, view types, enabling and taps share one mapping, and
 * getCount uses the same header-plus-rows sum.
 */
package test.com.obvefen.app;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

/**
 * A list adapter of sections, each an optional header view followed by its rows. List positions
 * are mapped to (section, row); a tap on a row calls onRowItemClick (headers are not clickable).
 */
public abstract class SectionAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {

  /** Marks a header position in the row slot of locate()'s result. */
  private static final int HEADER = -1;

  public abstract int numberOfSections();

  public abstract int numberOfRows(int section);

  public abstract Object getRowItem(int section, int row);

  public abstract boolean hasSectionHeaderView(int section);

  public abstract View getRowView(int section, int row, View convertView, ViewGroup parent);

  public abstract int getSectionHeaderViewTypeCount();

  /** A type in 0 .. getSectionHeaderViewTypeCount() - 1. */
  public abstract int getSectionHeaderItemViewType(int section);

  public abstract View getSectionHeaderView(int section, View convertView, ViewGroup parent);

  /** Called for a tap on a row; does nothing here. */
  public void onRowItemClick(AdapterView<?> parent, View view, int section, int row, long id) {
  }

  /** {section, row} of a list position, row HEADER for a header; null past the end. */
  private int[] locate(int position) {
    // Each section subtracts its header and its rows from position until the position falls inside
    // one. Example: sections of header plus 2 rows and header plus 3 rows; position 4 passes
    // section 0's three slots, leaving 1, then passes section 1's header and lands on row 0.
    int sections = numberOfSections();
    for (int section = 0; section < sections; section++) {
      if (hasSectionHeaderView(section)) {
        if (position == 0) {
          return new int[] {section, HEADER};
        }
        position--;
      }
      int rows = numberOfRows(section);
      if (position < rows) {
        return new int[] {section, position};
      }
      position -= rows;
    }
    return null;
  }

  @Override
  public int getCount() {
    int count = 0;
    int sections = numberOfSections();
    for (int section = 0; section < sections; section++) {
      if (hasSectionHeaderView(section)) {
        count++;
      }
      count += numberOfRows(section);
    }
    return count;
  }

  @Override
  public Object getItem(int position) {
    int[] at = locate(position);
    // Headers and positions past the end have no item.
    if (at == null || at[1] == HEADER) {
      return null;
    }
    return getRowItem(at[0], at[1]);
  }

  @Override
  public long getItemId(int position) {
    // The position doubles as the ID, so an ID changes when sections change.
    return position;
  }

  /** Header types first, then one type for all rows. */
  @Override
  public int getViewTypeCount() {
    // All rows share one type numbered after the header types, e.g. two header types get 0 and 1
    // and rows get 2.
    return getSectionHeaderViewTypeCount() + 1;
  }

  @Override
  public int getItemViewType(int position) {
    int[] at = locate(position);
    if (at != null && at[1] == HEADER) {
      return getSectionHeaderItemViewType(at[0]);
    }
    // The row type, also given to positions past the end.
    return getSectionHeaderViewTypeCount();
  }

  @Override
  public boolean areAllItemsEnabled() {
    // False makes the list ask isEnabled for each position, which turns headers off so they cannot
    // be selected or clicked.
    return false;
  }

  @Override
  public boolean isEnabled(int position) {
    int[] at = locate(position);
    return at != null && at[1] != HEADER;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    int[] at = locate(position);
    if (at[1] == HEADER) {
      return getSectionHeaderView(at[0], convertView, parent);
    }
    return getRowView(at[0], at[1], convertView, parent);
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    int[] at = locate(position);
    // Headers, and positions that locate cannot place, are ignored.
    if (at != null && at[1] != HEADER) {
      onRowItemClick(parent, view, at[0], at[1], id);
    }
  }
}
