/*
 * Flattens sections into RecyclerView positions, giving each non-empty section one header position
 * followed by one position per element. Subclasses supply per-section counts through
 * getSectionCount and create and bind headers and items, while this class maps each position back
 * to a section and an item index. Header view types are offset by 1000 so they share one type
 * space with item types, which must stay below 1000. For counts [1, 3, 2], the rows are header 0
 * and its item, header 1 and three items, then header 2 and two items: nine positions in all.
 */
package com.talvevik.beep.ui.adapter;

import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public abstract class SectionItemAdapter extends RecyclerView.Adapter<SectionItemAdapter.ViewHolder> {
  public static final String TAG = SectionItemAdapter.class.getName();

  public static class ViewHolder extends RecyclerView.ViewHolder {
    public ViewHolder(View v) {
      super(v);
    }
  }

  private static final int SECTION_VIEW_TYPE_OFFSET = 1000;

  /**
   * Number of sections and how many elements on each section
   * Return null if data not ready
   */
  public abstract List<Integer> getSectionCount();

  @Override
  public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    // Undoes the offset added in getItemViewType, so header type 1001 reaches
    // onCreateSectionHolder as 1.
    if (viewType >= SECTION_VIEW_TYPE_OFFSET) {
      return onCreateSectionHolder(parent, viewType - SECTION_VIEW_TYPE_OFFSET);
    } else {
      return onCreateItemHolder(parent, viewType);
    }
  }

  private class SectionIndex {
    private int sectionIndex;
    // zero indicate section header, -1 of relativeIndex indicate item index
    private int relativeIndex;

    boolean isHeader() {
      return relativeIndex == 0;
    }
    int getItemIndex() {
      return relativeIndex - 1;  /* zero indicate section header */
    }
  }

  /**
   * Walks the sections, subtracting each header plus its elements from the position until the
   * position falls inside one. Empty sections take no positions and are skipped. For counts [1,
   * 3], position 4 passes section 0 (2 positions) and lands at relative index 2, the second item
   * of section 1. Returns null past the end, and needs getSectionCount to be non-null.
   */
  private SectionIndex getSectionIndex(int position) {
    SectionIndex p = new SectionIndex();
    int curPos = position;
    int sections = getSectionCount().size();
    for (int i = 0; i < sections; i++) {
      int items = getSectionCount().get(i);
      if (items > 0) {
        if ((curPos - (items + 1)) < 0) {
          /* header is available */
          p.sectionIndex = i;
          p.relativeIndex = curPos;
          return p;
        }
        curPos -= (items + 1);
      }
    }
    return null;
  }

  @Override
  public void onBindViewHolder(ViewHolder holder, int position) {
    SectionIndex p = getSectionIndex(position);
    // Positions beyond the last section are ignored.
    if (p == null) return;
    if (p.isHeader()) {
      Log.d(TAG, "onBind header, position=" + position + ", section=" + p.sectionIndex);
      onBindSectionViewHolder(holder, p.sectionIndex);
    } else {
      Log.d(TAG, "onBind item, position=" + position + ", section=" + p.sectionIndex
          + ", item=" + p.getItemIndex());
      onBindItemViewHolder(holder, p.sectionIndex, p.getItemIndex());
    }
  }

  @Override
  public int getItemViewType(int position) {
    SectionIndex p = getSectionIndex(position);
    // A position outside every section falls back to type 0.
    if (p == null) return 0;

    if (p.isHeader()) {
      return SECTION_VIEW_TYPE_OFFSET + getSectionViewType(p.sectionIndex);
    } else {
      return getItemViewType(p.sectionIndex, p.getItemIndex());
    }
  }

  @Override
  public int getItemCount() {
    List<Integer> sectionCounts = getSectionCount();
    // Null counts mean the data is not ready yet, so the list shows no rows.
    if (sectionCounts == null) return 0;

    int total = 0;
    for (int i = 0; i < sectionCounts.size(); i++) {
      int items = sectionCounts.get(i);
      if (items > 0) total += (items + 1); // plus section
    }
    return total;
  }

  protected abstract ViewHolder onCreateSectionHolder(ViewGroup parent, int viewType);
  protected abstract ViewHolder onCreateItemHolder(ViewGroup parent, int viewType);

  protected abstract void onBindSectionViewHolder(ViewHolder holder, int sectionIndex);
  protected abstract void onBindItemViewHolder(ViewHolder holder, int sectionIndex, int itemIndex);

  /**
   * Returns the view type of the section header; it is passed to
   * onCreateSectionHolder.
   */
  public abstract int getSectionViewType(int sectionIndex);
  /**
   * Returns the viewType, similar to {@link RecyclerView.Adapter#getItemViewType(int)}.
   * {@param sectionIndex} starts with 0
   * {@param itemIndex} starts with 0.
   */
  public abstract int getItemViewType(int sectionIndex, int itemIndex);
}
