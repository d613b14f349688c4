// Stand-in for org.achartengine.model.CategorySeries: named values, one per pie slice.
package org.achartengine.model;

import java.util.ArrayList;
import java.util.List;

public class CategorySeries {
	private final List<String> categories = new ArrayList<>();
	private final List<Double> values = new ArrayList<>();

	/** The title is not drawn by the stand-in chart. */
	public CategorySeries(String title) {
	}

	public synchronized void add(String category, double value) {
		categories.add(category);
		values.add(value);
	}

	public synchronized void clear() {
		categories.clear();
		values.clear();
	}

	public synchronized int getItemCount() {
		return values.size();
	}

	public synchronized double getValue(int index) {
		return values.get(index);
	}
}
