/*
 * Shows one class enrollment at a time from a list passed in the fragment arguments, with left and
 * right buttons to step through that list, and lets the user book the enrollment or add it to the
 * device calendar. onCreate turns the arguments into `enrollments` and `classIndex`, onCreateView
 * wires the views and the action bar share button, and onResume calls updateEnrollmentData, which
 * fills every view from `enrollments.get(classIndex)`. Booking runs from onBookButtonClick through
 * signUpToSingleClass to asyncAddClientsToClasses, and the listener built by
 * createAddClientsToEnrollmentListener closes the progress dialog and then shows a confirmation,
 * an error or the get-classes screen. Booking reads `credentialsManager`, which is only set in
 * onResume, so it can only run after a resume; onPause cancels a pending request.
 */
package com.weldaza.fma.views.fragments;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.ActionBar.LayoutParams;
import com.actionbarsherlock.app.SherlockFragment;
import com.weldaza.fma.Application;
import com.weldaza.fma.R;
import com.weldaza.fma.accounts.CredentialsManager;
import com.weldaza.fma.constants.ApplicationConstants;
import com.weldaza.fma.constants.LogConstants;
import com.weldaza.fma.model.AddClientsToEnrollmentsResponse;
import com.weldaza.fma.model.ClassDescription;
import com.weldaza.fma.model.ClassSchedule;
import com.weldaza.fma.model.Gym;
import com.weldaza.fma.model.GymSettings;
import com.weldaza.fma.model.Staff;
import com.weldaza.fma.server.AsyncServerRequestTask.ServerRequestTaskListener;
import com.weldaza.fma.server.api.xml.AsyncAddClientsToEnrollmentsRequest;
import com.weldaza.fma.util.CalendarHelper;
import com.weldaza.fma.util.CalendarHelper.CalendarData;
import com.weldaza.fma.util.DateFormatHelper;
import com.weldaza.fma.util.DialogHelper;
import com.weldaza.fma.util.HttpImageAsync;
import com.weldaza.fma.util.ImageDownloadObserver;
import com.weldaza.fma.util.NavigationActivityHelper;
import com.weldaza.fma.views.MainTabActivity;
import com.flurry.android.FlurryAgent;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class ScheduleEnrollmentDetail extends SherlockFragment {
    /**
     * Log tag; it is only used when LogConstants.DEBUG is on.
     */
    protected static final String TAG = ScheduleEnrollmentDetail.class.getSimpleName();
    /**
     * Argument key for a serializable ArrayList of ClassSchedule that the detail screen steps
     * through.
     */
    public static final String ARGS_CLASSES = "ScheduleEnrollmentDetail.ARGS_CLASSES";
    /**
     * Argument key for the starting position in the ARGS_CLASSES list; it is not range-checked.
     */
    public static final String ARGS_CLASS_INDEX = "ScheduleEnrollmentDetail.ARGS_CLASS_INDEX";
    /**
     * Argument key for a single ClassSchedule; when present it replaces the list and makes
     * onResume start a booking straight away.
     */
    public static final String ARG_ENROLLMENT = "ScheduleEnrollmentDetail.ARG_ENROLLMENT";
    
    /**
     * Request code passed to the login activity when an anonymous user tries to book.
     */
    public static final int LOGIN_REQUEST_CODE = 1;

    // UI references.
    private Button classButton;
    private TextView enrollmentTitle;
    private ViewGroup enrollmentDays;
    private TextView classDescription;
    private TextView instructorName;
    private ViewGroup instructorInfo;
    private TextView classDateRange;
    private ViewGroup staffDateInfo;
    private ViewGroup titleRow;
    
    private ImageView instructorPic;
    
    protected TextView controlTitle;
    protected Button leftControl;
    protected Button rightControl;
    
    /**
     * Entries shown by this screen; `classIndex` picks the current one, and the navigation buttons
     * keep it between 0 and size - 1.
     */
    private ArrayList<ClassSchedule> enrollments;
    private int classIndex;
    
    /**
     * Only a default: onCreate replaces it with DateFormatHelper's supported time formatter before
     * any view is filled.
     */
    private DateFormat timeFormatter = DateFormat.getTimeInstance(DateFormat.SHORT);
    /**
     * Formats the enrollment's start and end dates in the locale's short date style for the date
     * range label.
     */
    private final DateFormat dateFormatter = DateFormat.getDateInstance(DateFormat.SHORT);
    
    // Events
    private AsyncAddClientsToEnrollmentsRequest asyncAddClientsToEnrollmentRequest;
    
    /**
     * Set from the Application in onResume and read by onBookButtonClick to check for an anonymous
     * user.
     */
    private CredentialsManager credentialsManager;
    
    /**
     * Created in onCreate and used for the modal progress dialog while a booking request runs, and
     * for error alerts.
     */
    protected DialogHelper dialogHelper;
    
    /**
     * Set in onCreate when a single enrollment was passed in; onResume clears it before starting
     * the booking, so it fires once.
     */
    private boolean autoSignup = false;

    @Override
    public void onStart() {
        super.onStart();
        // Starts an analytics session with each fragment start; onStop ends it, so the two calls
        // stay paired.
        FlurryAgent.onStartSession(getSherlockActivity(), ApplicationConstants.FLURRY_API_KEY);
    }

    @Override
    public void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(getSherlockActivity());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The arguments must hold one of the two keys: onCreateView reads `enrollments.size()` and
        // would find no list otherwise.
        Bundle args = getArguments();
        if (args != null) {
            if (args.containsKey(ARGS_CLASSES)) {
                @SuppressWarnings("unchecked")
                ArrayList<ClassSchedule> classes =
                        (ArrayList<ClassSchedule>)args.getSerializable(ARGS_CLASSES);
                
                enrollments = classes;
                // Bundle.getInt gives 0 when the key is absent, so the list opens at its first
                // entry by default.
                classIndex = args.getInt(ARGS_CLASS_INDEX);
            }
            
            // This check runs after the list check, so when both keys are present the single
            // enrollment wins.
            if (args.containsKey(ARG_ENROLLMENT)) {
                enrollments = new ArrayList<ClassSchedule>();
                ClassSchedule classSchedule = (ClassSchedule) args.get(ARG_ENROLLMENT);
                // The key is removed from the arguments bundle, so a later onCreate with the same
                // bundle does not turn autoSignup on again; it finds the enrollment as a list.
                args.remove(ARG_ENROLLMENT);
                enrollments.add(classSchedule);
                // No index is stored with the rebuilt list, so on recreation the list branch reads
                // index 0, which matches this single entry.
                args.putSerializable(ARGS_CLASSES, enrollments);
                classIndex = 0;
                autoSignup = true;
            }
        }  
        
        dialogHelper = new DialogHelper(getSherlockActivity());
        
        // Replaces the short time instance set on the field, so every start and end time is shown
        // with this formatter.
        timeFormatter = DateFormatHelper.getSupportedTimeFormatter();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        if (LogConstants.DEBUG) Log.d(TAG, "onCreateView called...");
        
        View v = inflater.inflate(R.layout.fragment_schedule_enrollment_detail,
                container, false);
        
        // Set up the form.
        leftControl = (Button)v.findViewById(R.id.navigation_left);
        rightControl = (Button)v.findViewById(R.id.navigation_right);
        controlTitle  = (TextView)v.findViewById(R.id.title);
        
        float textSize = getResources().
        		getDimension(R.dimen.enrollment_detail_navigation_text);
        controlTitle.setTextSize(textSize);
        
        // Navigation is only offered for more than one entry; both buttons start visible whatever
        // the starting index.
        if (enrollments.size() > 1) {
            leftControl.setVisibility(View.VISIBLE);
            rightControl.setVisibility(View.VISIBLE);
            
            leftControl.setOnClickListener( new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Starting at index 0, a left tap gives -1, which is clamped back to 0 and
                    // hides the left button; the view is refreshed either way.
                    classIndex--;
                    rightControl.setVisibility(View.VISIBLE);
                    if (classIndex <= 0) {
                        classIndex = 0;
                        leftControl.setVisibility(View.GONE);
                    }
                    onEnrollmentSelectionChanged();
                }
            });
            
            rightControl.setOnClickListener( new OnClickListener() {
                @Override
                public void onClick(View v) {
                    classIndex++;
                    leftControl.setVisibility(View.VISIBLE);
                    // With three entries at index 1, a right tap gives 2, which equals size - 1,
                    // so the right button is hidden and 2 is kept.
                    if (classIndex >= enrollments.size()-1) {
                        classIndex = enrollments.size()-1;
                        rightControl.setVisibility(View.GONE);
                    }
                    onEnrollmentSelectionChanged();
                }
            });
        } else {
            leftControl.setVisibility(View.GONE);
            rightControl.setVisibility(View.GONE);
        }
        
        classDescription = (TextView)v.findViewById(R.id.class_detail);
        classButton = (Button)v.findViewById(R.id.class_button);
        titleRow = (ViewGroup)v.findViewById(R.id.title_row);
        enrollmentTitle = (TextView)v.findViewById(R.id.class_title);
        enrollmentDays = (ViewGroup)v.findViewById(R.id.enrollment_days);
        staffDateInfo = (ViewGroup)v.findViewById(R.id.profile_info);
        instructorInfo = (ViewGroup)v.findViewById(R.id.instructor_info);
        instructorName = (TextView)v.findViewById(R.id.class_instructor);
        instructorPic = (ImageView)v.findViewById(R.id.instructor_pic);
        classDateRange = (TextView)v.findViewById(R.id.enrollment_date_range);

        //Setup custom action view
        View customNav = LayoutInflater.from(getSherlockActivity()).inflate(R.layout.schedule_detail_custom_navigation, null);

        // The view was inflated without a parent, so its layout parameters are given here:
        // right-aligned, centred vertically, full bar height.
        LayoutParams params = new LayoutParams(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
        params.width = LayoutParams.WRAP_CONTENT;
        params.height = LayoutParams.MATCH_PARENT;
        getSherlockActivity().getSupportActionBar().setCustomView(customNav, params);

        ImageView shareButton = (ImageView)customNav.findViewById(R.id.schedule_share);
        shareButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The intent is built at tap time, so it always describes the entry at the current
                // `classIndex`; building it also copies the text to the clipboard.
                getSherlockActivity().startActivity(createShareIntent());
            }
        });
        return v;
    }
    
    @Override
    public void onResume() {
        super.onResume();
        
        Application app = (Application)getSherlockActivity().getApplication();
        // Must be set before onBookButtonClick runs, which is why the autoSignup booking below
        // comes after it.
        credentialsManager = app.getCredentialsManager();

        ActionBar actionBar = getSherlockActivity().getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowCustomEnabled(true);

        // Refreshing on every resume redraws the current entry when the user comes back from
        // login, staff info or another screen.
        updateEnrollmentData();
        
        if (autoSignup) {
            // Cleared before the call so a later resume does not book again.
            autoSignup = false;
            onBookButtonClick();
        }
    }
    
    @Override
    public void onPause() {
        super.onPause();
        ActionBar actionBar = getSherlockActivity().getSupportActionBar();
        // Cancels a booking still in flight so its listener does not run against a paused
        // fragment; the progress dialog is closed as well.
        if(asyncAddClientsToEnrollmentRequest != null) asyncAddClientsToEnrollmentRequest.cancel();
        dialogHelper.hideModalProgressDialog();
        // Hides the share button for whichever screen follows.
        actionBar.setDisplayShowCustomEnabled(false);
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState){
        super.onSaveInstanceState(outState);
    }
    
    @SuppressLint("ServiceCast")
	private Intent createShareIntent() {
        // Builds plain text of the form "name - duration, newline, day month date, year time",
        // copies it to the clipboard and logs it as a share event.
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");

        ClassSchedule data = enrollments.get(classIndex);
        // Html.fromHtml turns HTML markup and entities in the class name into plain text.
        String className = Html.fromHtml(data.getClassDescription().getName()).toString();
        long startMillis = 0;
        if (data.getStartTime() != null) {
            startMillis = data.getStartTime().getTime();
        }
        long endMillis = 0;
        if (data.getEndTime() != null) {
            endMillis = data.getEndTime().getTime();
        }

        // A 6:00 to 7:30 class gives 5,400,000 ms, divided by 60,000 to give 90 minutes; a missing
        // time counts as 0 ms.
        long diffMinutes = (endMillis - startMillis) / (60 * 1000);
        String classDuration = getString(R.string.class_duration_min, diffMinutes);
        String startDate = android.text.format.DateFormat.format("EEE MMM dd", data.getStartDate()).toString();
        // The year and the clock time are both taken from the start time value.
        String startTime = android.text.format.DateFormat.format("yyyy h:mm a", data.getStartTime()).toString();
        String shareString = String.format("%s - %s\n%s, %s", className, classDuration, startDate, startTime);
        shareIntent.putExtra(Intent.EXTRA_TEXT, shareString);

        // copy text to clipboard
        final int sdk = Build.VERSION.SDK_INT;
        // Devices below Honeycomb only have the older text clipboard; newer ones take a ClipData
        // with an empty label.
        if(sdk < Build.VERSION_CODES.HONEYCOMB) {
            android.text.ClipboardManager clipboard = (android.text.ClipboardManager) getSherlockActivity().getSystemService(Context.CLIPBOARD_SERVICE); 
            clipboard.setText(shareString);
        } else {
            android.content.ClipboardManager clipboard = (android.content.ClipboardManager) 
                    getSherlockActivity().getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("", shareString);
            clipboard.setPrimaryClip(clip);
            
        }
        Toast.makeText(getSherlockActivity(), R.string.share_text_copied_to_clipboard, Toast.LENGTH_SHORT).show();
        
        // The application's shared analytics parameters are used, with the share text added under
        // "Message".
        Map<String, String> parameters = ((Application)getSherlockActivity().getApplication()).getFlurryParameters();
        parameters.put("Message", shareString);
        FlurryAgent.logEvent("Share", parameters);
        
        return shareIntent;
    }
    
    /**
     * Overridable function to allow subclasses to handle selection of new data.
     * Here we just update the UI to the current schedule position.
     */
    protected void onEnrollmentSelectionChanged() {
        updateEnrollmentData();
    }
    
    /**
     * Update the enrollment data to reflect current position in array.
     */
    private void updateEnrollmentData() {
        // Gym settings decide whether the duration and the instructor are shown; the same settings
        // also drive the class button.
        CredentialsManager creds = CredentialsManager.getInstance(getSherlockActivity());
        GymSettings settings = creds.getGymInfo().getSettings();
        ClassSchedule data = enrollments.get(classIndex);

        final ClassDescription desc = data.getClassDescription();
        final Staff staff = data.getStaff();

        // A null availability counts as not available, which disables the controls at the end of
        // this method.
        boolean isAvailable = data.getIsAvailable() != null && data.getIsAvailable();

        // A missing start time shows the enrollment_time_tdb text and a missing end time shows
        // nothing, so the title ends in " - ".
        String startTime = data.getStartTime() != null ? timeFormatter.format(data.getStartTime()) :
                getString(R.string.enrollment_time_tdb);

        String endTime = data.getEndTime() != null ? timeFormatter.format(data.getEndTime()) :
                "";

        String title = String.format("%s - %s", startTime, endTime);
        controlTitle.setText(title);

        // Place things into the view.
        SpannableStringBuilder classDescriptionText = new SpannableStringBuilder();

        // With duration on, 9:00 to 10:15 gives 75 minutes; zero or negative results, for example
        // when the end time is missing, add no line.
        if (settings.isClassDurationAvailable()) {
            long startMillis = data.getStartTime() != null ? data.getStartTime().getTime() : 0;
            long endMillis = data.getEndTime() != null ? data.getEndTime().getTime() : 0;

            long diffMinutes = (endMillis - startMillis) / (60 * 1000);

            if (diffMinutes > 0) {
                String classDuration = getString(R.string.class_duration, diffMinutes);
                classDescriptionText.append(classDuration).append("\n");
            }
        }

        Application app = (Application) getSherlockActivity().getApplication();

        // Location is only listed when the app has more than one gym: the selected gym's non-empty
        // studio name is used, otherwise the schedule's location name.
        if (!app.hasOneGym()) {
            Gym selectedGym = app.getSelectedGym();
            String location = selectedGym != null && selectedGym.getStudio() != null && !"".equals(selectedGym.getStudio()) ?
                    selectedGym.getStudio() : data.getLocation().getName();
            classDescriptionText.append(getString(R.string.class_location, location)).append("\n");
        }

        // two new lines to separate the duration and location from description
        if (classDescriptionText.length() > 0) {
            classDescriptionText.append("\n");
        }

        if (desc != null) {
            enrollmentTitle.setText(desc.getName());
            // The description is HTML, and the link movement method makes links in it tappable
            // inside the TextView.
            classDescriptionText.append(Html.fromHtml(desc.getDescription()));
            // enable in-text HTML links
            classDescription.setMovementMethod(LinkMovementMethod.getInstance());
        } else {
            enrollmentTitle.setText("");
        }

        // make sure to do this after finishing the description construction above
        classDescription.setText(classDescriptionText);

        // The placeholder is set first so the previous entry's picture does not stay on screen
        // while a new one loads, or when there is no URL.
        instructorPic.setImageResource(R.drawable.cell_people);
        // The instructor block needs both a staff record and the gym setting; otherwise it is
        // hidden.
        if (staff != null && settings.isInstructorNameAvailable()) {
            instructorInfo.setVisibility (View.VISIBLE);
            String thumbUrl = staff.getImageUrl();
            if (thumbUrl != null) {
                HttpImageAsync req = new HttpImageAsync();
                req.addObserver(new ImageDownloadObserver(thumbUrl, instructorPic));
                instructorPic.setTag(thumbUrl);
                req.request(thumbUrl);
            }
            instructorName.setText(Html.fromHtml(staff.getName()));
            // Tapping the picture opens the staff info screen.
            instructorPic.setOnClickListener(new OnClickListener () {
                public void onClick(View v) {
                    showStaffInfo(staff);
                }
            });
        } else {
            instructorInfo.setVisibility(View.GONE);
            instructorName.setText(R.string.empty_message);
            // Clears the click handler so a hidden picture cannot open a previous entry's staff.
            instructorPic.setOnClickListener(null);
        }

        // updateClassButton enables the button from availability and enableUIElements then sets
        // the same value, so this order does not change the result.
        updateEnrollmentDays(data);
        updateClassDateLabels(data);
        updateClassButton(data);
        enableUIElements(isAvailable);
    }

	/**
	 * Removes the old pills first so stepping between entries does not pile them up; pills are
	 * added Monday to Sunday, using day indices 0 to 6.
	 */
	protected void updateEnrollmentDays(ClassSchedule data) {
        // Add days.
        enrollmentDays.removeAllViews();
        if (data.getDayMonday()) {
            enrollmentDays.addView(createDayPillView(DateFormatHelper.getShortDayName(0)));            
        }
        if (data.getDayTuesday()) {
            enrollmentDays.addView(createDayPillView(DateFormatHelper.getShortDayName(1)));            
        }
        if (data.getDayWednesday()) {
            enrollmentDays.addView(createDayPillView(DateFormatHelper.getShortDayName(2)));            
        }
        if (data.getDayThursday()) {
            enrollmentDays.addView(createDayPillView(DateFormatHelper.getShortDayName(3)));            
        }
        if (data.getDayFriday()) {
            enrollmentDays.addView(createDayPillView(DateFormatHelper.getShortDayName(4)));            
        }
        if (data.getDaySaturday()) {
            enrollmentDays.addView(createDayPillView(DateFormatHelper.getShortDayName(5)));            
        }
        if (data.getDaySunday()) {
            enrollmentDays.addView(createDayPillView(DateFormatHelper.getShortDayName(6)));            
        }
	}
	
	/**
	 * Builds one styled day label with a fixed width from resources, content height and a left
	 * margin that spaces the pills apart.
	 */
	private View createDayPillView(String dayString) {
	    Context context = getSherlockActivity();
        TextView datePill = new TextView(context);
        datePill.setBackgroundResource(R.drawable.day_pill);
        
        Resources res = context.getResources();
        datePill.setTextColor(res.getColor(R.color.schedule_enrollment_day_pill));
        datePill.setTextSize(res.getDimension(R.dimen.enrollment_day_pill_text));
        datePill.setText(dayString);
        datePill.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                (int)res.getDimension(R.dimen.enrollment_day_pill),
                android.widget.LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.leftMargin = (int) res.getDimension(R.dimen.enrollment_day_pill_margin);
        datePill.setLayoutParams(layoutParams);
        
        return datePill;
	}
    
    /**
     * Pushes the staff info screen for the current entry onto MainTabActivity's stack; the host
     * activity must be a MainTabActivity.
     */
    protected void showStaffInfo(Staff staff) {
    	// launch the staff info fragment
        ClassSchedule currentClass = enrollments.get(classIndex);
        ((MainTabActivity)getSherlockActivity()).addFragmentToStack(
        		NavigationActivityHelper.getScheduleStaffInfoFragment(getSherlockActivity(), currentClass.getStaff()));
    }
    
    /**
     * Greys out the main views of an unavailable enrollment instead of hiding them.
     */
    private void enableUIElements (boolean isAvailable) {
        staffDateInfo.setEnabled(isAvailable);
        titleRow.setEnabled(isAvailable);
        classDescription.setEnabled(isAvailable);
        classButton.setEnabled(isAvailable);
        controlTitle.setEnabled(isAvailable);
    }

    /**
     * Update the class start and end date labels.
     * @param classData
     */
    private void updateClassDateLabels(ClassSchedule classData) {
        // Shows the enrollment's first and last dates, both in the short date format.
        classDateRange.setText(String.format("%s - %s", 
                dateFormatter.format(classData.getStartDate()),
                dateFormatter.format(classData.getEndDate())));
    }
    
    /**
     * The workshop sign-up setting, with null read as false, decides whether the button books or
     * adds to the calendar.
     */
    private void updateClassButton(final ClassSchedule data) {
        CredentialsManager credentialsManager = CredentialsManager.getInstance(getSherlockActivity());
        GymSettings settings = credentialsManager.getGymInfo().getSettings();
        boolean allowMobileSignup = (settings.isAllowWorkshopsSignUp() != null && settings.isAllowWorkshopsSignUp());
        
        boolean isAvailable = data.getIsAvailable() != null && data.getIsAvailable();
        
        classButton.setEnabled(isAvailable);
        
        if (allowMobileSignup) {
            classButton.setText(R.string.enrollment_book_workshop);
            // A new listener is set on every refresh, so the button always acts on the entry being
            // shown.
            classButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBookButtonClick();
                }
            });
        } else {
            classButton.setText(R.string.class_add_to_calendar);
            classButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    onAddEnrollmentToCalendarClick(data);
                }
            });
        }
    }

    /**
     * Called when the add to calendar button is selected.  Subclasses should 
     * override to specialize behaviour.
     */
    protected void onAddEnrollmentToCalendarClick(ClassSchedule cData) {
        // The event start takes its day from the start date and its hour and minute from the start
        // time; a start date at midnight and a start time of 18:30 give 18:30 on that day.
        Calendar cal = Calendar.getInstance();
        cal.setTime(cData.getStartDate());

        if (cData.getStartTime() != null) {
            Calendar tmpCal = Calendar.getInstance();
            tmpCal.setTime(cData.getStartTime());
            cal.set(Calendar.HOUR_OF_DAY, tmpCal.get(Calendar.HOUR_OF_DAY));
            cal.set(Calendar.MINUTE, tmpCal.get(Calendar.MINUTE));
        }

        // The end is built from the end date, so a multi-week enrollment gives one event from its
        // first day to its last.
        Calendar calEnd = Calendar.getInstance();
        calEnd.setTime(cData.getEndDate());
        if (cData.getEndTime() != null) {
            Calendar tmpCalEnd = Calendar.getInstance();
            tmpCalEnd.setTime(cData.getEndTime());
            calEnd.set(Calendar.HOUR_OF_DAY, tmpCalEnd.get(Calendar.HOUR_OF_DAY));
            calEnd.set(Calendar.MINUTE, tmpCalEnd.get(Calendar.MINUTE));
        }

        CalendarData c = new CalendarData();
        c.setTitle(cData.getClassDescription().getName());
        c.setStartTime(cal.getTime());
        c.setEndTime(calEnd.getTime());

        // Address and address2 are joined with a comma into the event location.
        String location = String.format("%s, %s", cData.getLocation().getAddress(), cData.getLocation().getAddress2());
        c.setLocation(location);

        if (cData.getClassDescription() != null) {
            c.setDescription(Html.fromHtml(cData.getClassDescription().getDescription()).toString());
        }
        
        List<CalendarData> list = new ArrayList<CalendarHelper.CalendarData>();
        list.add(c);

        // After the calendar step the dialog callback pops this fragment off the stack.
        CalendarHelper.addClassesToCalendar(list, new android.content.DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ((MainTabActivity)getSherlockActivity()).popFragmentStack();
            }
        }, getSherlockActivity());
    }

    protected void onBookButtonClick() {
    	// Anonymous users go to login; booking is not started afterwards from this method.
    	if (credentialsManager.isAnonymousUser()) {
    		NavigationActivityHelper.startLoginActivityForResult(getSherlockActivity(), LOGIN_REQUEST_CODE);
    	} else {
            ClassSchedule data = enrollments.get(classIndex);

            Calendar calendarToday = Calendar.getInstance();
            Calendar calendarData = Calendar.getInstance();

            // Today's time is compared with the enrollment's start date to pick the forward date
            // sent to the server.
            calendarData.setTime(data.getStartDate());

            Date sendDate = calendarToday.getTime();
            // If the enrollment starts later than now, null is sent; if it has already started,
            // the current time is sent.
            if (calendarToday.before(calendarData)) {
                sendDate = null;
            }

            signUpToSingleClass(data, sendDate);
    	}
    }
    
    /**
     * Sign the user up for a single class.
     *
     * @param classSchedule the class schedule to sign up for
     * @param dateForward the forward date to book the class
     */
    protected void signUpToSingleClass(ClassSchedule classSchedule, Date dateForward) {
        // The request is asynchronous, so the dialog shown afterwards is still up when the
        // listener closes it.
        Application application = (Application) getSherlockActivity().getApplication();
        asyncAddClientsToClasses(application.getCredentialsManager(), classSchedule, dateForward);
        
        dialogHelper.showModalProgressDialog(R.string.progress_dialog_processing_message);
    }

    protected void asyncAddClientsToClasses(CredentialsManager credentialsManager,
                                            ClassSchedule classSchedule,
                                            Date dateForward) {
        // Kept in a field so onPause can cancel it; the task tag is "AddClientsToEnrollment".
        asyncAddClientsToEnrollmentRequest = new AsyncAddClientsToEnrollmentsRequest("AddClientsToEnrollment",
                credentialsManager, credentialsManager.getClientId(), classSchedule.getId(), dateForward);
        // The listener receives the client id and the requested schedule so that both can be
        // logged and used in the error path.
        asyncAddClientsToEnrollmentRequest.execute(
                createAddClientsToEnrollmentListener(credentialsManager.getClientId(), classSchedule));
    }

    private ServerRequestTaskListener<AddClientsToEnrollmentsResponse> createAddClientsToEnrollmentListener(
            final String clientId, final ClassSchedule classSchedule) {
        return new ServerRequestTaskListener<AddClientsToEnrollmentsResponse>() {
            @Override
            public void onServerRequestTaskComplete(AddClientsToEnrollmentsResponse response, String taskTag) {
                if (LogConstants.DEBUG) Log.d(TAG, "AddClientsToEnrollments response=" + response);
                // Closed first, so every outcome below starts with the progress dialog gone.
                dialogHelper.hideModalProgressDialog();
                
                Map<String, String> parameters = ((Application)getSherlockActivity().getApplication()).getFlurryParameters();
                parameters.put("clientID", clientId);
                parameters.put("classScheduleID", classSchedule.getId()+"");
                // The server status is logged for every response, success or failure.
                parameters.put("API response Status", response.getStatus());
                FlurryAgent.logEvent("AddClientsToEnrollments", parameters);
                
                // On success the first enrollment in the response supplies the class name, and the
                // user is asked whether to add it to the calendar.
                if (response.isSuccess()) {

                    // show specialized confirm if adding to calendar is an option
                    List<ClassSchedule> classes = response.getEnrollments();
                    final ClassSchedule classData = classes.get(0);
                    String message = getString(R.string.enrollment_booked_success, 
                            classData.getClassDescription().getName());
                    new AlertDialog.Builder(getSherlockActivity())
                        .setTitle(R.string.class_signup_add_event_calendar_title)
                        .setIcon(android.R.drawable.ic_popup_reminder)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // confirmed so add to calendar
                                onAddEnrollmentToCalendarClick(classData);
                            }
                        })
                        .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // user has opted not to save, so return to previous fragment on stack
                                ((MainTabActivity)getSherlockActivity()).popFragmentStack();
                            }
                        })
                        .show();
                } else {
                    // A mapped error resource picks one of three paths: redirect to payment, a
                    // specific error message, or the server's merged error text.
                    int responseId = response.getHumanizedMessageResource();
                    // With no payment options, the user is sent to the get-classes screen with
                    // this enrollment under GetClassesFragment.ARG_ENROLLMENT so it can be paid for.
                    if (responseId == R.string.class_error_no_payment_options) {
                        // display the get classes fragment listing the class for payment
                        Bundle args = new Bundle();
                        args.putSerializable(GetClassesFragment.ARG_ENROLLMENT, classSchedule);
                        ((MainTabActivity)getSherlockActivity()).switchToGetClassesFragment(args);
                    } else if (responseId != R.string.empty_message) {
                        dialogHelper.showAlertDialog(R.string.dialog_error_title, responseId);                    
                    } else {
                        dialogHelper.showAlertDialog(
                                getString(R.string.dialog_error_title),
                                getString(R.string.class_signup_error_message, 
                                        response.getMergedErrorMessages()));                                            
                    }
                }
            }

            @Override
            public void onServerRequestTaskError(Exception exception, String taskTag) {
                // Request failures, as distinct from server error responses, get the generic
                // connection error dialog once the progress dialog is closed.
                if (LogConstants.DEBUG) Log.d(TAG, "AddClientsToClasses error=" + exception);
                dialogHelper.hideModalProgressDialog();
                dialogHelper.showConnectionErrorDialog();
            }
        };
    }

}
