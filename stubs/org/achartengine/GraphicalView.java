// Stand-in for org.achartengine.GraphicalView: a view that draws a pie chart (title on top, slices from the series) with Canvas arcs.
package org.achartengine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import org.achartengine.model.CategorySeries;
import org.achartengine.renderer.DefaultRenderer;

public class GraphicalView extends View {
	private final CategorySeries series;
	private final DefaultRenderer renderer;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF oval = new RectF();

	GraphicalView(Context context, CategorySeries series, DefaultRenderer renderer) {
		super(context);
		this.series = series;
		this.renderer = renderer;
	}

	/** Redraws the chart from the current series and renderer; callable from any thread. */
	public void repaint() {
		postInvalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float top = 0;
		String title = renderer.getChartTitle();
		if (title != null && title.length() > 0) {
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(Color.GRAY);
			paint.setTextSize(renderer.getChartTitleTextSize());
			paint.setTextAlign(Paint.Align.CENTER);
			top = renderer.getChartTitleTextSize() * 1.5f;
			canvas.drawText(title, getWidth() / 2f, renderer.getChartTitleTextSize(), paint);
		}
		synchronized (series) {
			int count = series.getItemCount();
			double total = 0;
			for (int i = 0; i < count; i++)
				total += series.getValue(i);
			int colors = renderer.getSeriesRendererCount();
			if (count == 0 || total <= 0 || colors == 0)
				return;
			float size = Math.min(getWidth(), getHeight() - top) * 0.9f;
			float left = (getWidth() - size) / 2f;
			float upper = top + (getHeight() - top - size) / 2f;
			oval.set(left, upper, left + size, upper + size);
			float angle = renderer.getStartAngle();
			paint.setStyle(Paint.Style.FILL);
			for (int i = 0; i < count; i++) {
				float sweep = (float) (series.getValue(i) / total * 360);
				// When there are fewer renderers than slices, colors wrap round: with 3 renderers,
				// slice 3 takes renderer 0's color, a mismatch the library would not accept.
				paint.setColor(renderer.getSeriesRendererAt(i % colors).getColor());
				canvas.drawArc(oval, angle, sweep, true, paint);
				angle += sweep;
			}
		}
	}
}
