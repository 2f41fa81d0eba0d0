/*
 * A date display that turns each date it is given into text in the chosen format and shows it as
 * the object's dynamic text. Changing the format reruns setDate so the text follows. While shown
 * and running, it refreshes itself from the controller clock.
 */
package com.welrator.tp.v1;

import com.welrator.tp.comp.TimeAbs;
import com.welrator.tp.ev.TpEventManager;

public class TpV1Date extends TpV1DateTime {
	public static final String PROP_DATE_FORMAT = "dateFormat";

	protected DateFormat dateFormat = DateFormat.DdMmYyyy;

	public DateFormat getDateFormat() {
		return dateFormat;
	}

	public void setDateFormat(DateFormat dateFormat) {
		DateFormat old = this.dateFormat;
		this.dateFormat = dateFormat;
		if (old != dateFormat) {
			firePropertyChange(PROP_DATE_FORMAT, old, dateFormat);
			invalidate();
			// The shown text is rebuilt in the new format.
			if (getDate() != null) {
				// Reapplies the current date so the text is rebuilt in the new format.
				setDate(getDate());
			}
		}
	}

	@Override
	public void setDate(TimeAbs date) {
		// The parent is updated first, so getDate already returns the new date while the text is
		// built.
		super.setDate(date);

		String text;
		// Fields are zero-padded to two digits, with four for the full year. Day 7 and month 9 in
		// DdMmYyyy begin "07/09/". The short forms keep only year % 100, so a year ending in 05
		// shows "05".
		switch (dateFormat) {
		case MmDdYyyy:
			text = String.format("%02d/%02d/%04d", date.getTimeMonth(), date
					.getTimeDay(), date.getTimeYear());
			break;

		case DdMmYyyy:
			text = String.format("%02d/%02d/%04d", date.getTimeDay(), date
					.getTimeMonth(), date.getTimeYear());
			break;

		case MmDdYy:
			text = String.format("%02d/%02d/%02d", date.getTimeMonth(), date
					.getTimeDay(), date.getTimeYear() % 100);
			break;

		case DdMmYy:
			text = String.format("%02d/%02d/%02d", date.getTimeDay(), date
					.getTimeMonth(), date.getTimeYear() % 100);
			break;

		case YyyyMmDd:
			text = String.format("%04d/%02d/%02d", date.getTimeYear(), date
					.getTimeMonth(), date.getTimeDay());
			break;

		default:
			text = String.format("%02d/%02d/%04d", date.getTimeDay(), date
					.getTimeMonth(), date.getTimeYear());
			break;
		}

		setDynamicText(text);
	}

	@Override
	protected void onUiShown() {
		super.onUiShown();

		// The first refresh runs after 1 s, then reschedules itself every 10 s. The loop stops
		// once the object is hidden or not running, and starts again on the next onUiShown.
		if (isRunning()) {
			// periodically refresh the shown date from the controller time
			TpEventManager.invokeLater(new Runnable() {

				@Override
				public void run() {
					if (isUiShown() && isRunning()) {
						TpV1Ctrl ctrl = getCtrl();
						if (ctrl != null) {
							setDate(ctrl.getCtrlTime());
						}
						TpEventManager.invokeLater(this, 10000);
					}
				}
			}, 1000);
		}
	}
}
