/*
 * Flattens titled sections into one list, where each section is one header row followed by its
 * adapter's rows. getItem, getItemViewType and getView find a row the same way. They walk the
 * sections, subtracting each section's count plus one for its header, until the position lands on
 * a header (0) or inside a section. Headers share view type 0 and are disabled. Each section's own
 * view types are shifted past those of earlier sections, so types from different adapters never
 * collide.
 */
package com.cinema.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

import ru.zenlaro.R;

/**
 * Sections one after another, each a header row with its title followed by its own adapter's rows.
 */
public class SeparatedListAdapter extends BaseAdapter {
	/**
	 * Headers always report type 0; section types start at 1.
	 */
	private static final int TYPE_HEADER = 0;

	private final ArrayAdapter<String> headers;
	private final List<Adapter> sections = new ArrayList<Adapter>();

	public SeparatedListAdapter(Context context) {
		headers = new ArrayAdapter<String>(context, R.layout.list_header, R.id.list_header_title);
	}

	/**
	 * Titles and adapters sit in parallel lists where header i belongs to section i, so both are
	 * always added together.
	 */
	public void addSection(String title, Adapter adapter) {
		headers.add(title);
		sections.add(adapter);
	}

	/**
	 * The header's title at a header position, otherwise the section adapter's item.
	 */
	public Object getItem(int position) {
		for (int i = 0; i < sections.size(); i++) {
			Adapter adapter = sections.get(i);
			if (position == 0) return headers.getItem(i);
			// Example: with sections of 2 and 3 rows, position 4 is not 0 and exceeds 2, so it
			// drops by 3 to 1, which is item 0 of the second section.
			if (position <= adapter.getCount()) return adapter.getItem(position - 1);
			position -= adapter.getCount() + 1;
		}
		// Positions past the last section return null.
		return null;
	}

	public int getCount() {
		int count = 0;
		for (Adapter adapter : sections) count += adapter.getCount() + 1;
		return count;
	}

	@Override
	public int getViewTypeCount() {
		// The 1 counts the view type shared by all headers.
		int count = 1;
		for (Adapter adapter : sections) count += adapter.getViewTypeCount();
		return count;
	}

	@Override
	public int getItemViewType(int position) {
		int type = 1;
		for (Adapter adapter : sections) {
			if (position == 0) return TYPE_HEADER;
			// Example: if the first section has 2 view types, the second section's type 0 is
			// reported as 1 + 2 = 3.
			if (position <= adapter.getCount()) return type + adapter.getItemViewType(position - 1);
			position -= adapter.getCount() + 1;
			type += adapter.getViewTypeCount();
		}
		return -1;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		// A position past the end gets type -1 and so counts as enabled.
		return getItemViewType(position) != TYPE_HEADER;
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		for (int i = 0; i < sections.size(); i++) {
			Adapter adapter = sections.get(i);
			// Because recycling follows getItemViewType, a recycled header view never reaches a
			// section adapter's getView.
			if (position == 0) return headers.getView(i, convertView, parent);
			if (position <= adapter.getCount()) return adapter.getView(position - 1, convertView, parent);
			position -= adapter.getCount() + 1;
		}
		return null;
	}
}
