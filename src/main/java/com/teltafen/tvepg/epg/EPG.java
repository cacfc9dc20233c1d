/*
 * Draws a channel guide grid and maps taps back to events. Each row is ROW_HEIGHT tall: the
 * channel's number and name are at the left, then its events sit side by side from CHANNEL_WIDTH.
 * onDraw and onTouchEvent walk the same widths, so a tapped x resolves to the event drawn there.
 */
package com.teltafen.tvepg.epg;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.teltafen.tvepg.domain.EPGChannel;
import com.teltafen.tvepg.domain.EPGEvent;
import com.teltafen.tvepg.misc.EPGUtil;

import java.util.List;

/**
 * The guide view: one row per channel of the EPGData (name on the left), its events after it, each
 * as wide as it lasts. A tap on an event goes to the EPGClickListener.
 */
public class EPG extends View {

	private static final int ROW_HEIGHT = 80;
	private static final int CHANNEL_WIDTH = 220;
	/** Width of one minute of an event. */
	private static final float MINUTE_WIDTH = 5f;

	private EPGData epgData = null;
	private EPGClickListener clickListener = null;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public EPG(Context context) {
		this(context, null);
	}

	public EPG(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setTextSize(24f);
	}

	public void setEPGData(EPGData epgData) {
		this.epgData = epgData;
		// requestLayout is needed because the measured height depends on the channel count, and
		// invalidate redraws the grid.
		requestLayout();
		invalidate();
	}

	public EPGData getEPGData() {
		return epgData;
	}

	public void setEPGClickListener(EPGClickListener listener) {
		this.clickListener = listener;
	}

	/**
	 * A 30-minute event (1,800,000 ms) is 30 × 5 = 150 px wide. Zero or negative durations still
	 * get one minute's 5 px.
	 */
	private static float width(EPGEvent event) {
		return Math.max(MINUTE_WIDTH, (event.getEndL() - event.getStartL()) / 60000f * MINUTE_WIDTH);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The height is one row per channel, or 0 without data. The width is whatever the parent
		// offers.
		int rows = (epgData == null) ? 0 : epgData.getChannelCount();
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
				resolveSize(rows * ROW_HEIGHT, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (epgData == null || !epgData.hasData()) {
			return;
		}
		for (int row = 0; row < epgData.getChannelCount(); row++) {
			int top = row * ROW_HEIGHT;
			EPGChannel channel = epgData.getChannel(row);
			paint.setColor(Color.WHITE);
			canvas.drawText(channel.getChannelID() + " " + channel.getName(), 8, top + ROW_HEIGHT / 2, paint);
			// Events are placed end to end by duration and not by start time, so gaps between
			// programs are not shown.
			float left = CHANNEL_WIDTH;
			for (EPGEvent event : epgData.getEvents(row)) {
				float right = left + width(event);
				paint.setColor(event.isCurrent() ? Color.DKGRAY : Color.BLACK);
				// The one-pixel inset leaves a seam between neighbouring cells.
				canvas.drawRect(left + 1, top + 1, right - 1, top + ROW_HEIGHT - 1, paint);
				paint.setColor(Color.WHITE);
				canvas.drawText(event.getTitle(), left + 8, top + ROW_HEIGHT / 2, paint);
				canvas.drawText(EPGUtil.getShortTime(event.getStartL()), left + 8, top + ROW_HEIGHT - 12, paint);
				left = right;
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent motionEvent) {
		if (motionEvent.getAction() == MotionEvent.ACTION_UP && clickListener != null && epgData != null) {
			// For example, y = 170 gives row 2. x is matched by summing the same widths onDraw
			// used, so any layout change must be made in both methods.
			int row = (int) (motionEvent.getY() / ROW_HEIGHT);
			if (row >= 0 && row < epgData.getChannelCount()) {
				float left = CHANNEL_WIDTH;
				List<EPGEvent> events = epgData.getEvents(row);
				for (int i = 0; i < events.size(); i++) {
					float right = left + width(events.get(i));
					if (motionEvent.getX() >= left && motionEvent.getX() < right) {
						clickListener.onEventClicked(row, i, events.get(i));
						return true;
					}
					left = right;
				}
			}
		}
		// Every touch is consumed, so the view keeps receiving the gesture through to ACTION_UP.
		return true;
	}

	/**
	 * Told which event of which channel row was tapped.
	 */
	public interface EPGClickListener {
		void onEventClicked(int channelPosition, int programPosition, EPGEvent epgEvent);
	}
}
