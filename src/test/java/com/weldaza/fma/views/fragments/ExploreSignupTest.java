package com.weldaza.fma.views.fragments;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.weldaza.fma.FmaTestCase;
import com.weldaza.fma.R;
import com.weldaza.fma.model.ClassData;
import com.weldaza.fma.model.views.ReservationCellInfo;
import com.weldaza.fma.views.MainTabActivity;
import com.weldaza.fma.views.widgets.calendarview.CalendarDatePickerDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Calendar;

import kankan.wheel.widget.WheelView;

public class ExploreSignupTest extends FmaTestCase {

	private MainTabActivity tabs;

	private Fragment top() {
		shadowOf(Looper.getMainLooper()).idle();
		return tabs.getSupportFragmentManager().findFragmentById(R.id.main_tab_container);
	}

	private ScheduleClassSignupFragment open(String user, int row) throws Exception {
		selectGym("101");
		signIn(user, user + "123");
		tabs = Robolectric.setupActivity(MainTabActivity.class);
		final ScheduleFragment s = (ScheduleFragment) top();
		waitFor(() -> s.getListAdapter() != null);
		final ListAdapter today = s.getListAdapter();
		s.getView().findViewById(R.id.schedule_next_day).performClick();
		waitFor(() -> s.getListAdapter() != today);
		shadowOf(s.getListView()).performItemClick(row);
		waitFor(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog) || !ShadowDialog.getLatestDialog().isShowing());
		return (ScheduleClassSignupFragment) top();
	}

	private void dumpRows(ScheduleClassSignupFragment f) {
		ListView lv = (ListView) f.getView().findViewById(R.id.class_reservation_list);
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			ReservationCellInfo r = (ReservationCellInfo) lv.getAdapter().getItem(i);
			System.out.println("RES " + i + " " + r.getTitle() + " = " + r.getText());
		}
	}

	private Dialog latest() { shadowOf(Looper.getMainLooper()).idle(); return ShadowDialog.getLatestDialog(); }

	@Test
	public void recurring() throws Exception {
		ScheduleClassSignupFragment f = open("alice", 3);
		dumpRows(f);
		ListView lv = (ListView) f.getView().findViewById(R.id.class_reservation_list);
		shadowOf(lv).performItemClick(3);
		CalendarDatePickerDialog cal = (CalendarDatePickerDialog) latest();
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_MONTH, 15);
		cal.onDayPicked(cal.getCalendarView(), c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
		dumpRows(f);
		shadowOf(lv).performItemClick(1);
		AlertDialog days = (AlertDialog) latest();
		System.out.println("DAYS " + days.getListView().getCount() + " " + days.getListView().getAdapter().getItem(0));
		shadowOf(days.getListView()).performItemClick(0);
		days.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		dumpRows(f);
		shadowOf(lv).performItemClick(0);
		AlertDialog every = (AlertDialog) latest();
		ArrayList<View> wheels = new ArrayList<View>();
		find(every.getWindow().getDecorView(), wheels);
		System.out.println("WHEELS " + wheels.size());
		((WheelView) wheels.get(0)).setCurrentItem(1);
		every.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		dumpRows(f);
		f.getView().findViewById(R.id.class_reservation_recurring).performClick();
		waitFor(() -> latest() instanceof AlertDialog && !(latest() instanceof ProgressDialog) && latest().isShowing());
		AlertDialog d = (AlertDialog) latest();
		System.out.println("DIALOG " + shadowOf(d).getTitle() + " / " + shadowOf(d).getMessage());
	}

	private void find(View v, ArrayList<View> out) {
		if (v instanceof WheelView) out.add(v);
		if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) find(((ViewGroup) v).getChildAt(i), out);
	}

	@Test
	public void noPayment() throws Exception {
		ScheduleClassSignupFragment f = open("bob", 3);
		f.getView().findViewById(R.id.class_reservation_single).performClick();
		waitFor(() -> top() instanceof GetClassesFragment);
		System.out.println("TAB " + tabs.getSupportActionBar().getSelectedNavigationIndex() + " " + top().getArguments());
	}
}
