package com.weldaza.fma.util;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.weldaza.fma.model.Appointment;
import com.weldaza.fma.model.ClassData;
import com.weldaza.fma.model.ClassSchedule;
import com.weldaza.fma.model.Service;
import com.weldaza.fma.model.Staff;
import com.weldaza.fma.views.InitLocationActivity;
import com.weldaza.fma.views.LoginActivity;
import com.weldaza.fma.views.MainTabActivity;
import com.weldaza.fma.views.fragments.AppointmentDetailFragment;
import com.weldaza.fma.views.fragments.CheckoutFragment;
import com.weldaza.fma.views.fragments.ScheduleEnrollmentDetail;
import com.weldaza.fma.views.fragments.ShoppingCartFragment;
import com.weldaza.fma.views.fragments.StaffInfoFragment;

import java.util.ArrayList;

/**
 * Starts the app's screens and makes the fragments that the tabs stack, each with the arguments
 * that it reads.
 */
public class NavigationActivityHelper {

	public static void startInitLocationActivity(Activity activity) {
		activity.startActivity(new Intent(activity, InitLocationActivity.class));
	}

	/**
	 * The main tabs replace every screen of start-up, so going back leaves the app.
	 */
	public static void startMainTabActivity(Activity activity) {
		Intent intent = new Intent(activity, MainTabActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		activity.startActivity(intent);
	}

	/**
	 * The login screen that start-up shows replaces it; on success it opens the main tabs.
	 */
	public static void startLoginActivity(Activity activity) {
		Intent intent = new Intent(activity, LoginActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		activity.startActivity(intent);
	}

	/**
	 * The login screen answers RESULT_OK to the activity that asked, once the client signed in.
	 */
	public static void startLoginActivityForResult(Activity activity, int requestCode) {
		activity.startActivityForResult(new Intent(activity, LoginActivity.class), requestCode);
	}

	public static Fragment getShoppingCartFragment(ArrayList<Service> services, ArrayList<ClassData> classes,
			Appointment appointment, ClassSchedule enrollment, boolean isForWaitlist) {
		Bundle args = new Bundle();
		args.putSerializable(ShoppingCartFragment.ARG_SERVICES, services);
		args.putSerializable(ShoppingCartFragment.ARG_CLASSES, classes);
		args.putSerializable(ShoppingCartFragment.ARG_APPOINTMENT, appointment);
		args.putSerializable(ShoppingCartFragment.ARG_ENROLLMENT, enrollment);
		args.putBoolean(ShoppingCartFragment.ARG_IS_FOR_WAITLIST, isForWaitlist);
		Fragment fragment = new ShoppingCartFragment();
		fragment.setArguments(args);
		return fragment;
	}

	public static Fragment getCheckoutFragment(ArrayList<Service> services, boolean useAccountBalance,
			ArrayList<ClassData> classes, Appointment appointment, ClassSchedule enrollment) {
		Bundle args = new Bundle();
		args.putSerializable(CheckoutFragment.ARG_SERVICES, services);
		args.putBoolean(CheckoutFragment.ARG_USE_ACCOUNT_BALANCE, useAccountBalance);
		args.putSerializable(CheckoutFragment.ARG_CLASSES, classes);
		args.putSerializable(CheckoutFragment.ARG_APPOINTMENT, appointment);
		args.putSerializable(CheckoutFragment.ARG_CLASS_SCHEDULE, enrollment);
		Fragment fragment = new CheckoutFragment();
		fragment.setArguments(args);
		return fragment;
	}

	public static Fragment getAppointmentDetailFragment(Appointment appointment) {
		Bundle args = new Bundle();
		args.putSerializable(AppointmentDetailFragment.ARG_APPOINTMENT, appointment);
		Fragment fragment = new AppointmentDetailFragment();
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * The workshop detail given its enrollment books it when it shows.
	 */
	public static Fragment getEnrollmentDetailFragment(ClassSchedule enrollment) {
		Bundle args = new Bundle();
		args.putSerializable(ScheduleEnrollmentDetail.ARG_ENROLLMENT, enrollment);
		Fragment fragment = new ScheduleEnrollmentDetail();
		fragment.setArguments(args);
		return fragment;
	}

	public static Fragment getScheduleStaffInfoFragment(Activity activity, Staff staff) {
		Bundle args = new Bundle();
		args.putSerializable(StaffInfoFragment.ARG_STAFF, staff);
		Fragment fragment = new StaffInfoFragment();
		fragment.setArguments(args);
		return fragment;
	}
}
