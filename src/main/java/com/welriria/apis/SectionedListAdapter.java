/*
 * Flattens a BaseListFragment's sections into one RecyclerView position range: an optional
 * table-header slot, then for each section an optional header slot, its rows and an optional
 * footer slot. recomputeCounts caches the row counts and total, and positionOf and indexPathAt
 * translate between positions and index paths from that cache. getItemViewType turns header and
 * footer slots into negative view types that onCreateViewHolder maps to holders, while content
 * rows get the controller's own types.
 */
package com.welriria.apis;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.welriria.SNOWKING.R;

public final class SectionedListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	public final BaseListFragment controller;
	
	public int sectionHeaderSpace;
	public int sectionFooterSpace;
	/**
	 * Reused by every indexPathAt call, so a returned path is overwritten by the next call.
	 */
	public final IndexPath indexPath = new IndexPath();
	public int totalCount;
	public int leadingOffset;
	public Integer[] rowCounts;
	
	public SectionedListAdapter(BaseListFragment controller) {
		super();
		this.controller = controller;
		recomputeCounts();
		notifyDataSetChanged();
	}
	
	// adapter overrides
    
    @Override
	public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type)
    {
        BaseListFragment ctrl = controller;
        RecyclerView.ViewHolder result = null;
        
        // Type ranges: 0 and up are the controller's row types, -1 to -50 its custom section
        // headers, -102 to -105 titled or empty headers and footers, -106 the table header.
        if(type >= 0)
            result = ctrl.holderForType(type);
        else if(type >= -50)
        	result = ctrl.headerForType(type);		        
        else if(type == -102) {
			View headerView = ctrl.vInflater.inflate(ctrl.isGrouped ? R.layout.listheader_sectioned_grouped : R.layout.listheader_sectioned, ctrl.recyclerView, false);
			result = new TextCellHolder(this, (TextView) headerView, 1);
		}
        else if(type == -103) {
			View headerView = ctrl.vInflater.inflate(R.layout.listheader_empty, ctrl.recyclerView, false);
			result = new TextCellHolder(this, (TextView) headerView, 1);
        }
		else if(type == -104) {		
			View footerView = ctrl.vInflater.inflate(ctrl.isGrouped ? R.layout.listfooter_sectioned_grouped : R.layout.listfooter_sectioned, ctrl.recyclerView, false);
			result = new TextCellHolder(this, (TextView) footerView, 0);
		}
		else if(type == -105) {
			View footerView = ctrl.vInflater.inflate(R.layout.listheader_empty, ctrl.recyclerView, false);
			result = new TextCellHolder(this, (TextView) footerView, 0);
		}
		else if(type == -106)
			result = new SectionRowHolder(this);
        
        return result;
    }
    
    @Override
	public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
    {
        IndexPath indexPath = indexPathAt(position);
        BaseRowHolder row = (BaseRowHolder) holder;
        row.bind(indexPath);
    }
    
    @Override
	public final int getItemCount()
    {
        return totalCount;
    }
    
    @Override
	public final long getItemId(int position)
    {
        // Ids are positions, so they change whenever rows are inserted above.
        return position;
    }
    
    @Override
	public final int getItemViewType(int position)
    {
        IndexPath indexPath = indexPathAt(position);
        int viewType = indexPath.row;
        if(viewType >= 0) // header-types < 0; content-types start at 0
            viewType = controller.viewTypeAt(indexPath);
        return viewType;
    }
    
    // internals
    
	public final void recomputeCounts() {
		// getItemCount and both index mappings read the counts cached here, so they stay stale
		// until this runs again after the controller's data changes.
		BaseListFragment ctrl = controller;

		leadingOffset = BaseListFragment.isTableHeaderEnabled(ctrl) ? 1 : 0;
		sectionHeaderSpace = BaseListFragment.isHeadersEnabled(ctrl) ? 1 : 0;
		sectionFooterSpace = BaseListFragment.isFootersEnabled(ctrl) ? 1 : 0;
        
		totalCount = leadingOffset; 
		rowCounts = new Integer[ctrl.numberOfSections()];

		for(int sect = 0; sect < rowCounts.length; ++sect) {
			rowCounts[sect] = ctrl.numberOfRowsInSection(sect);
			// With headers and footers on, no table header and rows [2, 3], the total is (2+1+1) +
			// (3+1+1) = 9.
			totalCount += rowCounts[sect] + sectionHeaderSpace + sectionFooterSpace; // header + rows + footer
		}
	}
	
	public final int positionOf(IndexPath indexPath) {
		// Starts at section 0's first row and skips each earlier section's rows, footer and next
		// header; for rows [2, 3] with headers and footers, section 1 row 1 is 1 + 4 + 1 = 6, and
		// a negative row gives its header at 5 - 1 = 4.
		int position = (leadingOffset + sectionHeaderSpace), section;
		
		for(section = 0; section < rowCounts.length; ++section) {
			if(section == indexPath.section) {
				if(indexPath.row >= 0) {
					if(rowCounts[section] > indexPath.row) {
						position += indexPath.row;
						return position;
					}
					break;
				}
				else
					return (position - 1); // section header sits just before the first row
			}
			position += rowCounts[section] + sectionFooterSpace + sectionHeaderSpace;
		}
		
		// Reached for a section past the end or a row beyond its section's count.
		throw new ArrayIndexOutOfBoundsException(position);
	}
	
	public final IndexPath indexPathAt(int position) {
		IndexPath tp = indexPath;
		tp.section = 0;
		int offset = 0, row = -1, section;

		if(position == 0 && leadingOffset > 0) {
			tp.row = -106;
			return tp;
		}
		else {
			offset += leadingOffset;
		}

		while(tp.section < rowCounts.length) {
			section = tp.section;
			
			if(sectionHeaderSpace > 0) {
				if(offset == position) {
					int sectionType = controller.headerTypeForSection(section); // -101 or custom
					if(sectionType == -101) { // header
						String title = controller.titleForHeaderInSection(tp.section);
						// A null title gives the empty header; in section 0 an empty title does
						// too unless showFirstHeader is set.
						if((title != null) && (tp.section != 0 || controller.showFirstHeader || title.length() != 0))
							tp.row = -102;
						else
							tp.row = -103;
					}
					else
						tp.row = sectionType;
					return tp;
				}
				else
					offset += sectionHeaderSpace;
			}

			// In the [2, 3] example, position 6 passes section 0 (offset 4) and section 1's header
			// (offset 5), landing on row 6 - 5 = 1.
			if((offset + rowCounts[section]) > position) {
				row = (position - offset);
				tp.row = row;
				return tp;
			}
			else
				offset += rowCounts[tp.section];

			if(sectionFooterSpace > 0) {
				if(offset == position) {
					if(controller.titleForFooterInSection(tp.section) == null)
						tp.row = -105;
					else
						tp.row = -104; // footer row
					return tp;
				}
				else
					offset += sectionFooterSpace;
			}
			++tp.section;
		}
		
		// Positions at or past the total count end here.
		throw new ArrayIndexOutOfBoundsException(offset);
	}
}
