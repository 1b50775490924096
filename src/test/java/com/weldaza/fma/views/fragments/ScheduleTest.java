package com.weldaza.fma.views.fragments;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.weldaza.fma.FmaTestCase;
import com.weldaza.fma.R;
import com.weldaza.fma.model.ClassData;
import com.weldaza.fma.views.MainTabActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class ScheduleTest extends FmaTestCase {

	private MainTabActivity tabs;

	private Fragment top() {
		shadowOf(Looper.getMainLooper()).idle();
		return tabs.getSupportFragmentManager().findFragmentById(R.id.main_tab_container);
	}

	@Test
	public void explore() throws Exception {
		selectGym("101");
		signIn("alice", "alice123");
		tabs = Robolectric.setupActivity(MainTabActivity.class);
		final ScheduleFragment s = (ScheduleFragment) top();
		waitFor(() -> s.getListAdapter() != null);
		final ListAdapter today = s.getListAdapter();
		s.getView().findViewById(R.id.schedule_next_day).performClick();
		waitFor(() -> s.getListAdapter() != today);
		ListAdapter a = s.getListAdapter();
		for (int i = 0; i < a.getCount(); i++) {
			ClassData c = (ClassData) a.getItem(i);
			System.out.println("ROW " + i + " " + c.getClassDescription().getName() + " " + c.getStartDateTime() + " " + c.getClassState()
					+ " type=" + a.getItemViewType(i));
		}
		ListView lv = s.getListView();
		shadowOf(lv).performItemClick(3);
		Fragment f = top();
		System.out.println("TOP " + f);
		waitFor(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog) || !ShadowDialog.getLatestDialog().isShowing());
		f.getView().findViewById(R.id.class_reservation_single).performClick();
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog) && ShadowDialog.getLatestDialog().isShowing());
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		System.out.println("DIALOG " + shadowOf(d).getTitle() + " / " + shadowOf(d).getMessage());
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AlertDialog cal = waitDialog(d);
		System.out.println("DIALOG " + shadowOf(cal).getTitle() + " / " + shadowOf(cal).getMessage());
		cal.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AlertDialog done = waitDialog(cal);
		System.out.println("DIALOG " + shadowOf(done).getTitle() + " / " + shadowOf(done).getMessage());
		done.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		System.out.println("TOP " + top());
		final ScheduleFragment s2 = (ScheduleFragment) top();
		waitFor(() -> s2.getListAdapter() != null);
		System.out.println("DAY " + ((TextView) s2.getView().findViewById(R.id.schedule_day)).getText());
		ListAdapter a2 = s2.getListAdapter();
		for (int i = 0; i < a2.getCount(); i++) {
			ClassData c = (ClassData) a2.getItem(i);
			System.out.println("ROW " + i + " " + c.getClassDescription().getName() + " " + c.getStartDateTime() + " " + c.getClassState());
		}
	}

	private AlertDialog waitDialog(final Dialog previous) throws Exception {
		waitFor(() -> ShadowDialog.getLatestDialog() != previous && ShadowDialog.getLatestDialog() instanceof AlertDialog && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog) && ShadowDialog.getLatestDialog().isShowing());
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}
}
