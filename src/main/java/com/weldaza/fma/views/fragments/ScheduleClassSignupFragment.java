/*
 * Shows the details of one class passed in through the fragment arguments and books the signed-in
 * client into it, either once or on a recurring pattern. onCreateView fills the header from the
 * class and the gym settings and, when the gym allows recurring reservations, builds a list of
 * rows (every, days of week, start date, end date, then the reservation count at index 4). Tapping
 * a row opens a dialog whose listener writes back into the shared fields startDate, endDate,
 * everyAmountValue, everyKindValue and the two day arrays. getRecurringDates turns those fields
 * into midnight dates; a recurring booking fetches classes with the same description in the range,
 * keeps those falling on the dates and sends their IDs to the add-client request. A successful
 * booking updates the local class, offers to add selectedClasses to the device calendar and then
 * pops the fragment.
 */
package com.weldaza.fma.views.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.weldaza.fma.Application;
import com.weldaza.fma.R;
import com.weldaza.fma.accounts.CredentialsManager;
import com.weldaza.fma.constants.ApplicationConstants;
import com.weldaza.fma.constants.LogConstants;
import com.weldaza.fma.model.AddClientsToClassesResponse;
import com.weldaza.fma.model.ClassData;
import com.weldaza.fma.model.ClassDescription;
import com.weldaza.fma.model.ClassSchedule;
import com.weldaza.fma.model.GetClassScheduleResponse;
import com.weldaza.fma.model.GetClassesResponse;
import com.weldaza.fma.model.GymSettings;
import com.weldaza.fma.model.Staff;
import com.weldaza.fma.model.Visit;
import com.weldaza.fma.model.views.ReservationCellInfo;
import com.weldaza.fma.server.AsyncServerRequestTask;
import com.weldaza.fma.server.api.xml.AsyncAddClientsToClassesRequest;
import com.weldaza.fma.server.api.xml.AsyncGetClassScheduleRequest;
import com.weldaza.fma.server.api.xml.AsyncGetClassesRequest;
import com.weldaza.fma.util.CalendarHelper;
import com.weldaza.fma.util.DialogHelper;
import com.weldaza.fma.util.HttpImageAsync;
import com.weldaza.fma.util.ImageDownloadObserver;
import com.weldaza.fma.util.StringUtil;
import com.weldaza.fma.views.MainTabActivity;
import com.weldaza.fma.views.fragments.adapters.ReservationArrayAdapter;
import com.weldaza.fma.views.fragments.dialogs.CalendarFragmentDialog;
import com.weldaza.fma.views.fragments.dialogs.EveryMonthWeekWheelDialogFragment;
import com.weldaza.fma.views.fragments.dialogs.MultipleStringItemsFragmentDialog;
import com.weldaza.fma.views.widgets.calendarview.CalendarDatePickerDialog;
import com.weldaza.fma.views.widgets.calendarview.CalendarView;
import com.flurry.android.FlurryAgent;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kankan.wheel.widget.WheelView;

/**
 * The ScheduleClassSignupFragment displays a details screen for the selected ClassData and
 * provides options to reserve the class in different ways.
 * <p/>
 * If the gym allows recurring reservations the screen
 * will be drawn accordingly, otherwise, the single class reservation
 * option will be shown.
 * <p/>
 * On reservation success, the user will be given the
 * option to add it to the device calendar.
 */
public class ScheduleClassSignupFragment extends SherlockFragment implements AdapterView.OnItemClickListener {
    /**
     * Argument key under which the caller must put a Serializable ClassData; onCreate casts it
     * without a null check, so the fragment needs this argument.
     */
    public static final String ARG_CLASS = "ScheduleClassSignupFragment.ARG_CLASS";
    protected static final String TAG = ScheduleClassSignupFragment.class.getSimpleName();
    public static final String DATE_FORMAT_DOW = "EEE";
    public static final String DATE_FORMAT_DOW_TIME = "EEEE MM/d";
    /**
     * Per-instance formatters in the default locale: formatterDOW gives the short day name used as
     * a day-of-week label, formatterDOWTime gives the full day name with month and day shown in
     * the start and end rows.
     */
    private final SimpleDateFormat formatterDOW = new SimpleDateFormat(DATE_FORMAT_DOW, Locale.getDefault());
    private final SimpleDateFormat formatterDOWTime = new SimpleDateFormat(DATE_FORMAT_DOW_TIME, Locale.getDefault());
    private ClassData mClassData;
    private AsyncAddClientsToClassesRequest asyncAddClientsToClassesRequest;
    private AsyncGetClassesRequest asyncGetClassesRequest;
    private AsyncGetClassScheduleRequest asyncGetClassScheduleRequest;
    private DialogHelper dialogHelper;
    private Button classSingleReservationButton;
    private Button classRecurringReservationButton;
    private ListView recurringReservationListView;
    private TextView classTitle;
    private TextView instructorName;
    private ViewGroup instructorInfo;
    private ImageView instructorPic;
    private TextView classTotalBooked;
    private TextView classDateDay;
    private TextView classDateMonth;
    private TextView classDateDayOfWeek;
    private TextView classDateYear;
    /**
     * Start and end of the recurring range; both begin at the class start time and are later set
     * to local midnight by the date pickers.
     */
    private Date startDate;
    private Date endDate;
    /**
     * Interval count chosen in the "every" wheel; getRecurringDates parses it with
     * Integer.parseInt, so it has to hold a decimal integer.
     */
    private String everyAmountValue;
    /**
     * Interval unit chosen in the "every" wheel; only a value equal to the class_signup_weeks
     * string means weeks, any other value counts as four-week months.
     */
    private String everyKindValue;
    /**
     * Parallel arrays: day names and whether each is selected; getRecurringDates reads both by the
     * same index, so they must have equal length.
     */
    private String[] daysOfWeekArray;
    private boolean[] daysOfWeekSelectionArray;
    private ReservationArrayAdapter listAdapter;
    /**
     * Rows of the recurring list, indexed by the *_DIALOG_ID constants plus the count row at index
     * 4; it is only built when recurring reservations are enabled.
     */
    private List<ReservationCellInfo> reservationList;
    /**
     * Classes offered to the device calendar after a successful booking; replaced by the single
     * class or by the filtered recurring set before each add request.
     */
    private List<ClassData> selectedClasses;
    /**
     * Remembers which date dialog was opened last, so the shared mDateSetListener knows whether a
     * picked date is the start or the end.
     */
    private int datePickerIndex;
    /**
     * The every and days-of-week dialogs are created once and reused; the two date dialogs are
     * rebuilt on each open so they show the current dates.
     */
    private DialogFragment everyMonthWeekDialog;
    private DialogFragment daysOfWeekDialog;
    private DialogFragment endDateDialog;
    private DialogFragment startDateDialog;
    /**
     * One listener serves both date pickers; getDialogFragment sets datePickerIndex just before
     * the dialog is shown, and that value selects the branch here.
     */
    private CalendarDatePickerDialog.OnDateSetListener mDateSetListener = new CalendarDatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(CalendarView view, int year, int monthOfYear, int dayOfMonth) {
            // Returning after the start branch keeps a start pick from also being treated as an
            // end pick.
            if (datePickerIndex == STARTDATE_DIALOG_ID) {
                changeStartDate(dayOfMonth, monthOfYear, year);
                return;
            }
            if (datePickerIndex == ENDDATE_DIALOG_ID) {
                changeEndDate(dayOfMonth, monthOfYear, year);

            }
        }
    };
    /**
     * Receives the wheel's unit and amount, stores them, rewrites the "every" row text and
     * recounts the reservations before refreshing the list.
     */
    private EveryMonthWeekWheelDialogFragment.OnEveryMonthWeekValueWheelChangedListener everyMonthWeekValueChangeListener = new EveryMonthWeekWheelDialogFragment.OnEveryMonthWeekValueWheelChangedListener() {
        @Override
        public void onSingleValueChanged(WheelView wheel, String kind, String value) {
            everyAmountValue = value;
            everyKindValue = kind;
            String text = getString(R.string.reservation_weeks_row, everyAmountValue, everyKindValue);
            // The row at EVERY_DIALOG_ID (0) is the "every" row; this index must match the order
            // of R.array.reservation_items.
            ReservationCellInfo info = reservationList.get(EVERY_DIALOG_ID);
            info.setText(text);
            updateAmountOfReservations();
            listAdapter.notifyDataSetChanged();

        }
    };
    /**
     * Applies the days chosen in the multi-select dialog: joins the selected names into the row
     * text, stores the new selection flags and recounts the reservations.
     */
    private MultipleStringItemsFragmentDialog.OnMultipleStringItemsFragmentDialogListener daysOfWeekDialogListener = new MultipleStringItemsFragmentDialog.OnMultipleStringItemsFragmentDialogListener() {
        @Override
        public void onPositiveClickFragmentDialog(String[] items, boolean[] selectedPositions) {

            // Packs the selected names to the front; for example items [Mon, Wed, Fri] with flags
            // [true, false, true] give [Mon, Fri, null] and j = 2.
            String[] tempSelection = new String[items.length];
            int j = 0;
            for (int i = 0; i < items.length; i++) {
                if (selectedPositions[i] == true) {
                    tempSelection[j] = items[i];
                    j++;
                }
            }

            // Copies only the first j names so the join has no trailing nulls; in the example the
            // row shows "Mon - Fri".
            String[] selectedDaysArray = new String[j];
            for (int i = 0; i < selectedDaysArray.length; i++) {
                selectedDaysArray[i] = tempSelection[i];
            }


            // Only the flags are replaced; daysOfWeekArray keeps its names, so the dialog's items
            // must be the same array in the same order.
            daysOfWeekSelectionArray = selectedPositions;

            ReservationCellInfo info = reservationList.get(DAYS_OF_WEEK_DIALOG_ID);
            info.setText(StringUtil.join(selectedDaysArray, " - "));

            updateAmountOfReservations();
            listAdapter.notifyDataSetChanged();
        }
    };
    /**
     * Positions of the recurring list rows; they double as dialog IDs in getDialogFragment and as
     * indexes into reservationList.
     */
    protected static final int EVERY_DIALOG_ID = 0;
    protected static final int DAYS_OF_WEEK_DIALOG_ID = 1;
    protected static final int STARTDATE_DIALOG_ID = 2;
    protected static final int ENDDATE_DIALOG_ID = 3;

    @Override
    public void onStart() {
        super.onStart();
        // Opens an analytics session for the hosting activity while the fragment is started;
        // onStop ends it, so the two calls stay paired.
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
        // Load the ClassData argument
        mClassData = (ClassData) getArguments().getSerializable(ARG_CLASS);
        // The helper shows modal progress, alerts and connection errors for all requests started
        // from this fragment.
        dialogHelper = new DialogHelper(getSherlockActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Get the gym feature settings
        CredentialsManager credentialsManager = CredentialsManager.getInstance(getSherlockActivity());
        // The gym settings decide whether the instructor is shown and whether recurring
        // reservations are offered.
        GymSettings settings = credentialsManager.getGymInfo().getSettings();

        View v = inflater.inflate(R.layout.fragment_schedule_class_signup, null);
        classSingleReservationButton = (Button) v.findViewById(R.id.class_reservation_single);
        classRecurringReservationButton = (Button) v.findViewById(R.id.class_reservation_recurring);
        instructorName = (TextView) v.findViewById(R.id.class_instructor);
        classTitle = (TextView) v.findViewById(R.id.class_title);
        instructorInfo = (ViewGroup) v.findViewById(R.id.instructor_info);
        instructorPic = (ImageView) v.findViewById(R.id.instructor_pic);
        classTotalBooked = (TextView) v.findViewById(R.id.class_total_booked);
        classDateDay = (TextView) v.findViewById(R.id.class_date_day);
        classDateMonth = (TextView) v.findViewById(R.id.class_date_month);
        classDateDayOfWeek = (TextView) v.findViewById(R.id.class_date_day_of_week);
        classDateYear = (TextView) v.findViewById(R.id.class_date_year);
        recurringReservationListView = (ListView) v.findViewById(R.id.class_reservation_list);

        // A null staff, or a gym setting that hides instructor names, hides the instructor block;
        // the name line then shows only the cancelled text or the empty message.
        Staff staff = mClassData.getStaff();

        // Boolean.TRUE.equals treats a null cancel flag as not cancelled.
        boolean classCanceled = Boolean.TRUE.equals(mClassData.getIsCanceled());

        // Shows the placeholder picture first; the download, if any, replaces it later.
        instructorPic.setImageResource(R.drawable.cell_people);
        if (staff != null && settings.isInstructorNameAvailable()) {
            instructorInfo.setVisibility(View.VISIBLE);

            String thumbUrl = staff.getImageUrl();
            if (thumbUrl != null) {
                HttpImageAsync req = new HttpImageAsync();
                req.addObserver(new ImageDownloadObserver(thumbUrl, instructorPic));

                // The URL is stored as the view's tag before the request starts, so the download
                // observer can be matched to this image view.
                instructorPic.setTag(thumbUrl);
                req.request(thumbUrl);
            }

            if (classCanceled) {
                instructorName.setText(R.string.class_cancelled);
            } else {
                instructorName.setText(Html.fromHtml(staff.getName()));
            }

        } else {
            instructorInfo.setVisibility(View.GONE);
            instructorName.setText(classCanceled ? R.string.class_cancelled : R.string.empty_message);
        }

        // Both range ends start as separate Date objects at the class start time, so the initial
        // range covers just the class's own day and the count row starts at "1".
        startDate = new Date(mClassData.getStartDateTime().getTime());
        endDate = new Date(mClassData.getStartDateTime().getTime());

        //Check if recurring reservations are allowed and show them or not
        boolean isRecurringReservations = settings.isRecurringReservations() != null && settings.isRecurringReservations();
        // Called after startDate and endDate are set, because it formats both into the start and
        // end rows.
        updateRecurringReservationInfo(isRecurringReservations);

        // Until a recurring booking succeeds in filtering classes, the calendar prompt offers only
        // this class.
        selectedClasses = new ArrayList<ClassData>();
        selectedClasses.add(mClassData);

        // Handle the events
        classSingleReservationButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                signUpToSingleClass(mClassData.getId());
            }
        });

        classRecurringReservationButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Uses the class description ID so the server returns every class of the same kind
                // in the chosen range, not only this one.
                signUpToRecurringClass(mClassData.getId(), mClassData.getClassDescription().getId());
            }
        });

        // Fill a basic info about the class.
        updateClassData();

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The schedule is fetched on every resume, each time under a modal progress dialog.
        asyncGetClassSchedule();
    }

    /**
     * Resets the recurring fields to their defaults (first wheel items, the class's own day
     * selected) and, when enabled, builds the recurring rows and list adapter.
     */
    private void updateRecurringReservationInfo(boolean isRecurringReservationsEnabled) {
        Resources res = getResources();

        String[] everyTypeItems = res.getStringArray(R.array.every_types);
        String[] everyAmountItems = res.getStringArray(R.array.every_amount);
        // The day list starts with just the class's day name, selected, so the first count covers
        // that weekday only.
        daysOfWeekArray = new String[]{formatterDOW.format(mClassData.getStartDateTime())};
        daysOfWeekSelectionArray = new boolean[]{true};

        // Defaults are the first entries of the wheel arrays; the amount entry has to parse as an
        // integer for getRecurringDates.
        everyAmountValue = everyAmountItems[0];
        everyKindValue = everyTypeItems[0];

        setRecurringReservationsEnabled(isRecurringReservationsEnabled);

        // When recurring reservations are off, reservationList and listAdapter stay unset; only
        // the row listeners and date handlers use them, and those are reached through the hidden
        // list.
        if (!isRecurringReservationsEnabled) {
            return;
        }

        reservationList = new ArrayList<ReservationCellInfo>();
        String[] reservationItems = getResources().getStringArray(R.array.reservation_items);
        // Row text is chosen by position, so the order of R.array.reservation_items must follow
        // the *_DIALOG_ID constants with the count row fifth.
        for (int i = 0; i < reservationItems.length; i++) {
            ReservationCellInfo info = new ReservationCellInfo();
            info.setTitle(reservationItems[i]);
            String text;
            switch (i) {
                case EVERY_DIALOG_ID: {
                    text = getString(R.string.reservation_weeks_row, everyAmountItems[0], everyTypeItems[0]);
                    break;
                }
                case DAYS_OF_WEEK_DIALOG_ID: {
                    text = daysOfWeekArray[0];
                    break;
                }
                case STARTDATE_DIALOG_ID:
                    text = String.format("(%s)", formatterDOWTime.format(startDate));
                    break;
                case ENDDATE_DIALOG_ID:
                    text = String.format("(%s)", formatterDOWTime.format(endDate));
                    break;
                // The count row; it starts at "1" because start and end are both the class day
                // with that day selected, and updateAmountOfReservations rewrites it later.
                case 4:
                    text = "1";
                    break;
                // Any row past index 4 shows the literal "Error" text.
                default:
                    text = "Error";
            }

            info.setText(text);
            reservationList.add(info);
        }

        // The list is a click source for this fragment; onItemClick maps each row position to its
        // dialog.
        listAdapter = new ReservationArrayAdapter(getSherlockActivity(), reservationList);
        recurringReservationListView.setAdapter(listAdapter);
        recurringReservationListView.setOnItemClickListener(this);
    }

    /**
     * The recurring button and the recurring list are shown or hidden together.
     */
    private void setRecurringReservationsEnabled(boolean isRecurringReservationsEnabled) {
        classRecurringReservationButton.setVisibility(isRecurringReservationsEnabled ? View.VISIBLE : View.GONE);
        recurringReservationListView.setVisibility(isRecurringReservationsEnabled ? View.VISIBLE : View.GONE);
    }

    /**
     * Fills the title, instructor, availability and date labels from mClassData combined with the
     * gym settings.
     */
    private void updateClassData() {
        // Pull out the inner data fields
        ClassDescription desc = mClassData.getClassDescription();
        Staff staff = mClassData.getStaff();
        ClassData.ClassRowState state = mClassData.getClassState();

        // Get the gym feature settings
        CredentialsManager credentialsManager = CredentialsManager.getInstance(getSherlockActivity());
        GymSettings settings = credentialsManager.getGymInfo().getSettings();
        // A null setting counts as false, so mobile signup must be explicitly enabled.
        boolean mobileClientEnabled = settings.isAllowMobileSignup() != null && settings.isAllowMobileSignup();
        // Space left is hidden only when the setting is exactly FALSE; a null setting still shows
        // it.
        boolean hideSpaceRemainingOnClassSchedule = Boolean.FALSE.equals(settings.isSpaceInClassAvailable());

        // Treat the class as not bookable if the gym doesn't allow mobile signups
        if (state != ClassData.ClassRowState.NotAvailable && !mobileClientEnabled) {
            // NotAvailable is kept as is; any other state, null included, becomes NotBookable when
            // mobile signup is off, which also hides the availability text below.
            state = ClassData.ClassRowState.NotBookable;
        }

        // Check if the class is cancelled
        boolean classCanceled = Boolean.TRUE.equals(mClassData.getIsCanceled());

        // Contents
        if (desc != null) {
            classTitle.setText(desc.getName());
        } else {
            classTitle.setText("");
        }

        // Instructor data
        instructorPic.setImageResource(R.drawable.cell_people);
        if (staff != null && settings.isInstructorNameAvailable()) {
            instructorInfo.setVisibility(View.VISIBLE);

            String thumbUrl = staff.getImageUrl();
            if (thumbUrl != null) {
                HttpImageAsync req = new HttpImageAsync();
                req.addObserver(new ImageDownloadObserver(thumbUrl, instructorPic));

                instructorPic.setTag(thumbUrl);
                req.request(thumbUrl);
            }

            if (classCanceled) {
                instructorName.setText(R.string.class_cancelled);
            } else {
                instructorName.setText(Html.fromHtml(staff.getName()));
            }
        } else {
            instructorInfo.setVisibility(View.GONE);
            instructorName.setText(classCanceled ? R.string.class_cancelled : R.string.empty_message);
        }

        // Big text showing class availability.
        if (classCanceled || state == ClassData.ClassRowState.NotBookable || hideSpaceRemainingOnClassSchedule) {
            classTotalBooked.setVisibility(View.GONE);
        } else {
            classTotalBooked.setVisibility(View.VISIBLE);

            // Missing counts fall back to zero; for example a null booked count and a capacity of
            // 20 format class_space_left with 0 and 20.
            int capacity = 0;
            int totalBooked = 0;
            if (mClassData.getMaxCapacity() != null) {
                capacity = mClassData.getMaxCapacity();
            }
            if (mClassData.getTotalBooked() != null) {
                totalBooked = mClassData.getTotalBooked();
            }
            classTotalBooked.setText(getString(R.string.class_space_left, totalBooked, capacity));
        }

        // The date labels always come from the class start time, not from the recurring range.
        updateClassDateLabels(mClassData.getStartDateTime());
    }

    /**
     * Splits the date into four labels; for a class on the 5th the day label reads "05", while
     * month and day of week use the default locale's short names.
     */
    private void updateClassDateLabels(Date classDate) {
        // One formatter is reused by changing its pattern before each format call.
        SimpleDateFormat sf = new SimpleDateFormat("yyyy");
        classDateYear.setText(sf.format(classDate));
        sf.applyPattern("MMM");
        classDateMonth.setText(sf.format(classDate));
        sf.applyPattern("EEE");
        classDateDayOfWeek.setText(sf.format(classDate));
        sf.applyPattern("dd");
        classDateDay.setText(sf.format(classDate));
    }

    /**
     * Returns the dialog for a recurring row position, or null for the count row and any other
     * position, so onItemClick shows nothing for them.
     */
    protected DialogFragment getDialogFragment(int whichDialogId) {

        DialogFragment dialog;

        switch (whichDialogId) {

            case EVERY_DIALOG_ID:
                if (everyMonthWeekDialog == null) {
                    everyMonthWeekDialog = EveryMonthWeekWheelDialogFragment.newInstance(R.string.class_signup_make_this_reservation_every,
                            everyMonthWeekValueChangeListener);
                }
                dialog = everyMonthWeekDialog;
                break;
            case DAYS_OF_WEEK_DIALOG_ID:
                // Built once from the current day arrays; later calls hand back the same dialog
                // object.
                if (daysOfWeekDialog == null) {

                    daysOfWeekDialog = MultipleStringItemsFragmentDialog.newInstance(R.string.class_signup_select_day,
                            daysOfWeekArray, daysOfWeekSelectionArray, daysOfWeekDialogListener);
                }
                dialog = daysOfWeekDialog;
                break;
            // The picker opens at the current start date; Calendar.MONTH is zero-based, matching
            // the month value the picker passes back.
            case STARTDATE_DIALOG_ID: {
                Calendar cal = new GregorianCalendar();

                cal.setTime(startDate);

                int year = cal.get(Calendar.YEAR);
                int month = cal.get(Calendar.MONTH);
                int day = cal.get(Calendar.DAY_OF_MONTH);
                startDateDialog = CalendarFragmentDialog.newInstance(mDateSetListener, year, month, day);

                // Set before the dialog is shown so mDateSetListener routes the picked date to
                // changeStartDate.
                datePickerIndex = STARTDATE_DIALOG_ID;
                dialog = startDateDialog;
                break;
            }
            case ENDDATE_DIALOG_ID: {
                Calendar cal = new GregorianCalendar();

                cal.setTime(endDate);
                int year = cal.get(Calendar.YEAR);
                int month = cal.get(Calendar.MONTH);
                int day = cal.get(Calendar.DAY_OF_MONTH);
                endDateDialog = CalendarFragmentDialog.newInstance(mDateSetListener, year, month, day);

                datePickerIndex = ENDDATE_DIALOG_ID;
                dialog = endDateDialog;
                break;
            }
            default:
                dialog = null;
        }

        return dialog;
    }

    /**
     * Sets a new start date at local midnight, rejecting any date earlier than the class start
     * date-time, and pulls the end date along when the start passes it.
     */
    private void changeStartDate(int day, int month, int year) {

        // Calendar month: 0 = January, 11 = December
        Calendar selectedDateCalendar = new GregorianCalendar(year, month, day);
        Date selectedDate = selectedDateCalendar.getTime();

        // A rejected date only shows an alert; startDate and the row text keep their old values.
        if (selectedDate.compareTo(mClassData.getStartDateTime()) < 0) {
            dialogHelper.showAlertDialog(android.R.string.dialog_alert_title, R.string.class_signup_date_start_before_class);
            return;
        }

        // startDate is assigned before the end check because changeEndDate recounts reservations
        // using startDate.
        startDate = selectedDate;

        // If the new start lies after the end, the end moves to the same day, so the range never
        // runs backwards; for example a start moved three days past the end makes both ends that
        // day.
        if (startDate.after(endDate)) {
            changeEndDate(day, month, year);
        }

        // Start row text is the full day name with month and day in parentheses.
        String text = String.format("(%s)", formatterDOWTime.format(startDate));
        ReservationCellInfo info = reservationList.get(STARTDATE_DIALOG_ID);
        info.setText(text);

        updateAmountOfReservations();
        listAdapter.notifyDataSetChanged();
    }

    /**
     * Sets a new end date at local midnight after the same check against the class start time,
     * then updates its row and the count.
     */
    private void changeEndDate(int day, int month, int year) {
        // Calendar month: 0 = January, 11 = December
        Calendar selectedDateCalendar = new GregorianCalendar(year, month, day);
        Date selectedDate = selectedDateCalendar.getTime();

        // The check compares with the class start time, not with startDate, so an end between the
        // class start and startDate is accepted.
        if (selectedDate.compareTo(mClassData.getStartDateTime()) < 0) {
            dialogHelper.showAlertDialog(android.R.string.dialog_alert_title, R.string.class_signup_date_end_before_start);
            return;
        }

        endDate = selectedDate;
        String text = String.format("(%s)", formatterDOWTime.format(endDate));
        ReservationCellInfo info = reservationList.get(ENDDATE_DIALOG_ID);
        info.setText(text);

        updateAmountOfReservations();
        listAdapter.notifyDataSetChanged();
    }

    /**
     * Recomputes the recurring dates and writes their number into the count row at index 4, which
     * must exist.
     */
    private void updateAmountOfReservations() {

        List<Date> selectedDates = getRecurringDates();

        ReservationCellInfo info = reservationList.get(4);
        info.setText("" + selectedDates.size());
    }

    /**
     * Cancels each pending request and clears its field so the next resume or tap starts a new
     * request.
     */
    @Override
    public void onPause() {
        super.onPause();

        if (asyncAddClientsToClassesRequest != null) {
            asyncAddClientsToClassesRequest.cancel();
            asyncAddClientsToClassesRequest = null;
        }
        if (asyncGetClassesRequest != null) {
            asyncGetClassesRequest.cancel();
            asyncGetClassesRequest = null;
        }
        if (asyncGetClassScheduleRequest != null) {
            asyncGetClassScheduleRequest.cancel();
            asyncGetClassScheduleRequest = null;
        }
    }

    /**
     * Books only this class; the progress dialog is shown after the request has been started.
     */
    protected void signUpToSingleClass(Integer classId) {
        Application application = (Application) getSherlockActivity().getApplication();
        // The calendar prompt then offers only this class, even after a failed recurring booking.
        selectedClasses = new ArrayList<ClassData>();
        selectedClasses.add(mClassData);
        asyncAddClientsToClasses(application.getCredentialsManager(), new Integer[]{classId});
        dialogHelper.showModalProgressDialog(R.string.progress_dialog_processing_message);
    }

    protected void signUpToRecurringClass(Integer classId, Integer classDescriptionId) {
        Application application = (Application) getSherlockActivity().getApplication();
        // The modal progress dialog stays up across the class fetch, and the fetch listener hides
        // it before the add request starts.
        dialogHelper.showModalProgressDialog(R.string.progress_dialog_processing_message);
        asyncGetClassesWithDescriptionId(application.getCredentialsManager(), startDate, endDate, classDescriptionId);
    }

    /**
     * Sends the signed-in client's ID with all class IDs in one request; the listener is built
     * with the same IDs and a false waiting-list flag for analytics.
     */
    protected void asyncAddClientsToClasses(CredentialsManager credentialsManager, Integer[] classIds) {
        asyncAddClientsToClassesRequest = new AsyncAddClientsToClassesRequest("AddClientToClass", credentialsManager,
                credentialsManager.getClientId(), classIds);
        asyncAddClientsToClassesRequest.execute(
                createAddClientsToClassListener(credentialsManager.getClientId(), classIds, false));
    }

    /**
     * Builds the add-client callback; the client ID, class IDs and waiting-list flag are captured
     * only for the analytics event.
     */
    private AsyncServerRequestTask.ServerRequestTaskListener<AddClientsToClassesResponse> createAddClientsToClassListener(
            final String clientId, final Integer[] classIds, final boolean isWaitList) {
        return new AsyncServerRequestTask.ServerRequestTaskListener<AddClientsToClassesResponse>() {

            @Override
            public void onServerRequestTaskComplete(AddClientsToClassesResponse response, String taskTag) {
                if (LogConstants.DEBUG) {
                    Log.d(TAG, "AddClientsToClasses response=" + response);
                }

                // The progress dialog is hidden before any result handling, on success and on
                // failure alike.
                dialogHelper.hideModalProgressDialog();

                // The analytics event records the request and the server's status text whatever
                // the outcome.
                Application application = (Application) getSherlockActivity().getApplication();
                Map<String, String> parameters = application.getFlurryParameters();
                parameters.put("clientID", clientId);
                parameters.put("classIDs", TextUtils.join(",", classIds));
                parameters.put("isWaitList", String.valueOf(isWaitList));
                parameters.put("API response Status", response.getStatus());
                FlurryAgent.logEvent("AddClientsToClasses", parameters);

                if (response.isSuccess()) {
                    // Only the first returned class and its first client are turned into a visit,
                    // even when several classes were booked.
                    ClassData classData = response.getClasses().get(0);

                    // mClassData is updated in place: marked reserved, given the one new visit and
                    // its booked count raised by one, with a null count taken as zero.
                    mClassData.setIsReservation(true);

                    Visit classVisit = new Visit();
                    classVisit.setClassID(classData.getId());
                    classVisit.setClient(classData.getClients().get(0));
                    classVisit.setName(mClassData.getClassDescription().getName());
                    classVisit.setStartDateTime(classData.getStartDateTime());
                    classVisit.setEndDateTime(classData.getEndDateTime());

                    List<Visit> visits = new ArrayList<Visit>();
                    visits.add(classVisit);

                    mClassData.setVisits(visits);
                    mClassData.setTotalBooked((mClassData.getTotalBooked() == null ? 0 : mClassData.getTotalBooked()) + 1);

                    String alertTitle = getString(R.string.dialog_ready_title);
                    String alertMessage = getString(R.string.dialog_now_you_registered_message, mClassData.getClassDescription().getName());

                    // Once the success alert is dismissed, a second dialog asks about the device
                    // calendar; both answers end by popping this fragment.
                    dialogHelper.showAlertDialog(alertTitle, alertMessage, new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            new AlertDialog.Builder(getSherlockActivity())
                                    .setTitle(R.string.class_signup_add_event_calendar_title)
                                    .setIcon(android.R.drawable.ic_popup_reminder)
                                    .setMessage(R.string.class_signup_add_event_calendar_text)
                                    .setPositiveButton(android.R.string.yes,
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(
                                                        DialogInterface dialog, int which) {
                                                    // Adds every class in selectedClasses, which is the
                                                    // filtered recurring set after a recurring booking;
                                                    // the helper's callback pops the fragment when the
                                                    // user is done.
                                                    CalendarHelper.addClassesToCalendar(getSherlockActivity(), selectedClasses,
                                                            new DialogInterface.OnClickListener() {

                                                                @Override
                                                                public void onClick(DialogInterface dialog,
                                                                                    int which) {
                                                                    ((MainTabActivity) getSherlockActivity()).popFragmentStack();

                                                                }
                                                            }
                                                    );
                                                }
                                            })
                                    .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            ((MainTabActivity) getSherlockActivity()).popFragmentStack();
                                        }
                                    }).show();
                        }
                    });
                } else {
                    // Failure handling picks the first matching case: a payment problem with the
                    // buy tab enabled, then a known message resource, then the server's merged
                    // error text.
                    int messageResource = response.getHumanizedMessageResource();
                    GymSettings gymSettings = CredentialsManager.getInstance(getSherlockActivity()).getGymInfo().getSettings();
                    // For a payment problem with buying enabled the user is sent to the classes
                    // tab instead of seeing an alert.
                    if (messageResource == R.string.class_error_no_payment_options && gymSettings.getEnableBuyServicesTab()) {
                        // Switch to the Get Classes tab.
                        ArrayList<ClassData> classes = new ArrayList<ClassData>(response.getClassesWithNeedsPaymentError());
                        Bundle arg = new Bundle();
                        // The class list is passed only when exactly one class needs payment; with
                        // zero or several the tab opens with an empty bundle.
                        if (classes.size() == 1) {
                            arg.putSerializable(GetClassesFragment.ARG_CLASS_LIST, classes);
                        }
                        ((MainTabActivity) getSherlockActivity()).switchToGetClassesFragment(arg);
                    } else if (messageResource != R.string.empty_message) {
                        dialogHelper.showAlertDialog(R.string.dialog_error_title, messageResource);
                    } else {
                        dialogHelper.showAlertDialog(getString(R.string.dialog_error_title),
                                getString(R.string.class_signup_error_message, response.getMergedErrorMessages()));
                    }
                }
            }

            // A failed request hides the progress dialog and shows the generic connection error
            // without changing any booking state.
            @Override
            public void onServerRequestTaskError(Exception exception, String taskTag) {
                if (LogConstants.DEBUG) {
                    Log.d(TAG, "AddClientsToClasses error=" + exception);
                }

                dialogHelper.hideModalProgressDialog();
                dialogHelper.showConnectionErrorDialog();
            }
        };
    }

    /**
     * Requests this class's schedule for the class's own start and end times under a modal
     * progress dialog.
     */
    protected void asyncGetClassSchedule() {
        if (asyncGetClassScheduleRequest != null) {
            asyncGetClassesRequest.cancel();
            asyncGetClassesRequest = null;
        }

        dialogHelper.showModalProgressDialog(R.string.progress_dialog_processing_message);

        // The schedule ID comes from the class data and the time window is the class's own start
        // and end.
        Integer classScheduleID = mClassData.getClassScheduleId();
        Application application = (Application) getSherlockActivity().getApplication();
        CredentialsManager credentialsManager = application.getCredentialsManager();

        asyncGetClassScheduleRequest = new AsyncGetClassScheduleRequest("GetClassScheduleRequest", credentialsManager,
                classScheduleID, mClassData.getStartDateTime(), mClassData.getEndDateTime());
        asyncGetClassScheduleRequest.execute(createAsyncGetClassScheduleListener());
    }

    /**
     * On success, replaces the day list with the schedule's day names and preselects the one
     * matching the class's weekday.
     */
    private AsyncServerRequestTask.ServerRequestTaskListener<GetClassScheduleResponse> createAsyncGetClassScheduleListener() {
        return new AsyncServerRequestTask.ServerRequestTaskListener<GetClassScheduleResponse>() {
            @Override
            public void onServerRequestTaskComplete(GetClassScheduleResponse response, String taskTag) {
                // A failed response or a missing schedule only hides the progress dialog; the day
                // arrays then keep their earlier values.
                if (response.isSuccess() && response.getClassSchedule() != null) {
                    DateFormat dateFormatter = DateFormat.getDateInstance(DateFormat.LONG, Locale.getDefault());

                    ClassSchedule classSchedule = response.getClassSchedule();
                    List<String> availableDates = new ArrayList<String>();
                    // Keys are day names; the values are compared with Calendar.DAY_OF_WEEK
                    // numbers further down.
                    Map<String, Integer> daysOfWeekMap = classSchedule.getDaysOfWeekString();
                    Set<String> daysOfWeek = daysOfWeekMap.keySet();
                    // The flags array gets the new length first, all false, so the two arrays stay
                    // parallel.
                    daysOfWeekArray = new String[daysOfWeek.size()];
                    daysOfWeekSelectionArray = new boolean[daysOfWeekArray.length];
                    daysOfWeekArray = daysOfWeek.toArray(daysOfWeekArray);

                    // %ta gives the default locale's short day name, compared case-insensitively
                    // with each key; only matching entries become selected.
                    for (int i = 0; i < daysOfWeekArray.length; i++) {
                        String classDayOfWeek = String.format("%ta", mClassData.getStartDateTime());
                        if (classDayOfWeek.equalsIgnoreCase(daysOfWeekArray[i])) {
                            daysOfWeekSelectionArray[i] = true;
                        }
                    }

                    // These locals hide the fields of the same name, so the range used here never
                    // changes the recurring start and end dates.
                    Date startDate = classSchedule.getStartDate();
                    Date endDate = classSchedule.getEndDate();

                    // Both schedule ends are raised to now when they lie in the past.
                    if (startDate.compareTo(Calendar.getInstance().getTime()) < 0) {
                        startDate = Calendar.getInstance().getTime();
                    }

                    if (endDate.compareTo(Calendar.getInstance().getTime()) < 0) {
                        endDate = Calendar.getInstance().getTime();
                    }

                    Date nextDate = startDate;
                    while (nextDate.compareTo(endDate) <= 0) {
                        Calendar nextDateCalendar = Calendar.getInstance();
                        nextDateCalendar.setTime(nextDate);

                        if (daysOfWeekMap.containsValue(nextDateCalendar.get(Calendar.DAY_OF_WEEK))) {
                            availableDates.add(dateFormatter.format(nextDate));
                        }

                        nextDateCalendar.add(Calendar.DAY_OF_MONTH, 1);
                        nextDate = nextDateCalendar.getTime();
                    }

                    // Both branches end by hiding the progress dialog shown in
                    // asyncGetClassSchedule.
                    dialogHelper.hideModalProgressDialog();
                } else {
                    dialogHelper.hideModalProgressDialog();
                }
            }

            @Override
            public void onServerRequestTaskError(Exception exception, String taskTag) {
                if (LogConstants.DEBUG) {
                    Log.d(TAG, "GetClasses error=" + exception);
                }
                asyncGetClassesRequest = null;
                dialogHelper.hideModalProgressDialog();
                dialogHelper.showConnectionErrorDialog();
            }
        };
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The row position is passed straight through as the dialog ID.
        DialogFragment df = getDialogFragment(position);
        if (df != null) {
            DialogHelper.showFragmentDialog(getSherlockActivity(), df);
        }
    }

    /**
     * Any class fetch still running is cancelled first, so only the latest request can reach the
     * listener.
     */
    protected void asyncGetClassesWithDescriptionId(CredentialsManager credentialsManager, Date startDateTime, Date endDateTime, Integer classDescriptionId) {
        if (asyncGetClassesRequest != null) {
            asyncGetClassesRequest.cancel();
            asyncGetClassesRequest = null;
        }

        asyncGetClassesRequest = new AsyncGetClassesRequest("GetClasses", credentialsManager, startDateTime, endDateTime, classDescriptionId);
        asyncGetClassesRequest.execute(createAsyncGetClassesListener());
    }

    /**
     * Keeps the fetched classes that fall on the recurring dates and books them all in one add
     * request, or alerts when none match.
     */
    private AsyncServerRequestTask.ServerRequestTaskListener<GetClassesResponse> createAsyncGetClassesListener() {
        return new AsyncServerRequestTask.ServerRequestTaskListener<GetClassesResponse>() {

            @Override
            public void onServerRequestTaskComplete(GetClassesResponse response, String taskTag) {
                if (LogConstants.DEBUG) {
                    Log.d(TAG, "GetClasses response=" + response);
                }
                // The field is cleared on completion so a later fetch or onPause doesn't cancel a
                // finished task.
                asyncGetClassesRequest = null;

                List<ClassData> classes = response.getClasses();

                Application application = (Application) getSherlockActivity().getApplication();
                int size;
                Integer[] classesId;


                List<ClassData> filteredClasses = new ArrayList<ClassData>();

                // The dates come from the same fields the count row shows, so the booked classes
                // match the number the user saw.
                List<Date> selectedDates = getRecurringDates();

                if (classes.size() > 0) {

                    for (ClassData classData : classes) {

                        if (isClassDataInSelectedRecurrentPeriod(classData, selectedDates)) {
                            filteredClasses.add(classData);
                        }
                    }

                }

                // Copies the kept classes' IDs in order; for example two matching classes give an
                // array of their two IDs.
                size = filteredClasses.size();
                classesId = new Integer[size];

                for (int i = 0; i < size; i++) {
                    classesId[i] = filteredClasses.get(i).getId();
                }

                // The progress dialog is hidden here; the add request that follows runs without
                // one.
                dialogHelper.hideModalProgressDialog();

                // selectedClasses is replaced only when something will be booked, so the calendar
                // prompt then offers exactly these classes.
                if (size > 0) {
                    selectedClasses = filteredClasses;
                    asyncAddClientsToClasses(application.getCredentialsManager(), classesId);
                } else {
                    dialogHelper.showAlertDialog(android.R.string.dialog_alert_title, R.string.dialog_no_classes_detected);
                }
            }

            @Override
            public void onServerRequestTaskError(Exception exception, String taskTag) {
                if (LogConstants.DEBUG) {
                    Log.d(TAG, "GetClasses error=" + exception);
                }
                asyncGetClassesRequest = null;
                dialogHelper.hideModalProgressDialog();
                dialogHelper.showConnectionErrorDialog();
            }
        };
    }

    /**
     * True when the class's start, with hour, minute and second set to zero, equals one of the
     * dates exactly, milliseconds included.
     */
    public boolean isClassDataInSelectedRecurrentPeriod(ClassData pClassData, List<Date> selectedDates) {

        Date pClassTime = pClassData.getStartDateTime();
        Calendar pClassCalendar = new GregorianCalendar();
        pClassCalendar.setTime(pClassTime);
        // Zeroing the time of day matches the midnight values built in getRecurringDates, so a
        // class at 18:00 on a selected day compares equal to that day's entry.
        pClassCalendar.set(Calendar.HOUR_OF_DAY, 0);
        pClassCalendar.set(Calendar.MINUTE, 0);
        pClassCalendar.set(Calendar.SECOND, 0);

        boolean isInSelectedDates = false;

        // Stops at the first match; an empty date list gives false.
        for (Date date : selectedDates) {
            isInSelectedDates |= pClassCalendar.getTime().equals(date);
            if (isInSelectedDates) {
                break;
            }
        }

        return isInSelectedDates;
    }

    /**
     * Steps the calendar forward one day at a time until its default-locale short day name
     * matches, case-insensitively; the day string must be such a name or the loop does not end.
     */
    private void moveCalendarUntilNextDayOfWeek(Calendar c, String dayOfWeek) {
        // A calendar already on the wanted day is not moved, so the start day itself can be the
        // first date.
        while (!String.format("%ta", c.getTime()).equalsIgnoreCase(dayOfWeek)) {
            c.add(Calendar.DAY_OF_MONTH, 1);
        }
    }

    /**
     * Builds the recurring dates: for each selected day it starts from startDate at midnight,
     * moves to the first matching weekday, then steps by the interval while the date is not after
     * endDate.
     */
    private List<Date> getRecurringDates() {

        List<Date> recurringDates = new ArrayList<Date>();

        Calendar startDateCalendar = new GregorianCalendar();

        // everyAmountValue must be a decimal integer string, or Integer.parseInt throws
        // NumberFormatException.
        int every = Integer.parseInt(everyAmountValue);
        // The localized "weeks" string is the value everyKindValue is compared against to choose
        // the unit.
        String weeks = getString(R.string.class_signup_weeks);


        // Same packing as in the days listener; for example names [Mon, Wed] with flags [true,
        // true] give both names.
        String[] tempSelection = new String[daysOfWeekArray.length];
        int j = 0;
        for (int i = 0; i < daysOfWeekArray.length; i++) {
            if (daysOfWeekSelectionArray[i] == true) {
                tempSelection[j] = daysOfWeekArray[i];
                j++;
            }
        }

        String[] selectedDaysArray = new String[j];
        for (int i = 0; i < selectedDaysArray.length; i++) {
            selectedDaysArray[i] = tempSelection[i];
        }

        // Dates are appended day by day, not sorted; for example a Wednesday start, days Mon and
        // Wed, every 2 weeks and an end 20 days later give day 0 and day 14 for Wednesday, then
        // day 5 and day 19 for Monday, four dates in all.
        for (String dayOfWeek : selectedDaysArray) {
            startDateCalendar.setTime(startDate);
            // Clears hour, minute and second so each produced date sits at midnight; milliseconds
            // keep startDate's value.
            startDateCalendar.set(Calendar.HOUR_OF_DAY, 0);
            startDateCalendar.set(Calendar.MINUTE, 0);
            startDateCalendar.set(Calendar.SECOND, 0);

            moveCalendarUntilNextDayOfWeek(startDateCalendar, dayOfWeek);

            // endDate is inclusive: a date equal to the end is still added.
            while (endDate.compareTo(startDateCalendar.getTime()) >= 0) {
                recurringDates.add(startDateCalendar.getTime());
                // A week unit adds every weeks per step; any other unit adds every times four
                // weeks, so every = 1 of a month-type unit steps 28 days.
                if (weeks != null && weeks.equals(everyKindValue)) {
                    startDateCalendar.add(Calendar.WEEK_OF_YEAR, every);
                } else {
                    // Any other kind counts as months of four weeks
                    startDateCalendar.add(Calendar.WEEK_OF_YEAR, every * 4);
                }
            }

        }


        return recurringDates;
    }

}
