/*
 * Holds one gym's display and feature flags as a serializable bean. Each field is filled by its
 * setter and read back by its getter, and no method reads or changes another field, so calls can
 * come in any order. Most flags are boxed Boolean values returned exactly as stored, so such a
 * getter yields null when its setter was never called or was given null. Four getters instead fold
 * null into false, and toString writes the fields into one bracketed line of text.
 */
package com.weldaza.fma.model;

import com.weldaza.fma.model.enums.GetServicesSortOrder;
import com.weldaza.fma.util.StringUtil;
import com.google.zxing.BarcodeFormat;

import java.io.Serializable;

public class GymSettings implements Serializable {

    /**
     * Fixed stream id: Java serialization checks it when reading, so bytes written with this value
     * read back only into a class that declares the same number.
     */
    private static final long serialVersionUID = 8672111847565588877L;
    /**
     * Starts as null. Like every Boolean flag whose getter returns the field directly, a caller
     * that unboxes the result in a condition throws NullPointerException when nothing was set.
     */
    private Boolean instructorNameAvailable;
    private Boolean spaceInClassAvailable;
    private Boolean classDurationAvailable;
    private Boolean allowMobileSignup;
    /**
     * Category ids kept as strings. The getter returns this same array reference rather than a
     * copy, so writing into the returned array changes these settings in place.
     */
    private String[] serviceCategoriesIdsFilter;
    private Boolean recurringReservations;
    /**
     * ZXing barcode symbology, for example BarcodeFormat.QR_CODE. Null until setBarcodeType is
     * called, and nothing here picks a fallback format.
     */
    private BarcodeFormat barcodeType;
    /**
     * A new object starts with PRICE_ASC. The setter accepts any value, null included, and that
     * value replaces this default for good.
     */
    private GetServicesSortOrder getServicesSortOrder = GetServicesSortOrder.PRICE_ASC;
    /**
     * Read only through isAndroidEnabled, which reports null as false.
     */
    private Boolean androidEnabled;

    private String feedbackEmail;
    /**
     * Boxed Integer, so null (never set) stays distinct from 0. Unboxing the getter's result into
     * an int without a check throws on null.
     */
    private Integer appointmentsDescriptionLines;
    private Boolean enableWorkshops;
    private Boolean enableAppointments;
    private Boolean enableClasses;
    private Boolean enableMyInfoAppointments;
    private Boolean groupAppointmentsPrograms;
    private Boolean sortAppointmentsByDate;
    private Boolean enableBuyServicesTab;
    private Boolean enableWhatshotTab;
    private Boolean forceAPIPayments;
    private Boolean showWorkshopsInClassesTab;
    private Boolean hideUserPhoto;
    private Boolean hideIdCard;
    private Boolean allowEditProfile;
    private Boolean hideMyPurchases;
    private Boolean hideMyAccount;
    private Boolean hideMyAttendance;
    private Boolean enableCreateAccount;
    private Boolean allowWorkshopsSignUp;
    private Boolean sendLocationIDOnCheckout;
    private Boolean disableCCPayments;
    private Boolean hideMyProfile;
    private Boolean showQuickPicker;
    private Boolean hideMap;

    /**
     * Uses the is prefix yet returns the boxed field unchanged, so the result can be null. Under
     * JavaBeans naming, an is-getter counts only for a primitive boolean, so reflective mappers
     * may see no readable property here.
     */
    public Boolean isInstructorNameAvailable() {
        return instructorNameAvailable;
    }

    public void setInstructorNameAvailable(Boolean instructorNameAvailable) {
        this.instructorNameAvailable = instructorNameAvailable;
    }

    public Boolean isSpaceInClassAvailable() {
        return spaceInClassAvailable;
    }

    public void setSpaceInClassAvailable(Boolean spaceInClassAvailable) {
        this.spaceInClassAvailable = spaceInClassAvailable;
    }

    public Boolean isClassDurationAvailable() {
        return classDurationAvailable;
    }

    public void setClassDurationAvailable(Boolean classDurationAvailable) {
        this.classDurationAvailable = classDurationAvailable;
    }

    public Boolean isAllowMobileSignup() {
        return allowMobileSignup;
    }

    public void setAllowMobileSignup(Boolean allowMobileSignup) {
        this.allowMobileSignup = allowMobileSignup;
    }

    public Boolean isRecurringReservations() {
        return recurringReservations;
    }

    /**
     * Returns a primitive. Boolean.TRUE.equals maps both null and FALSE to false, so an unset
     * value reads as disabled. The setter still stores null as given, and toString prints it as
     * null.
     */
    public boolean isAndroidEnabled() {
        return Boolean.TRUE.equals(androidEnabled);
    }

    public void setAndroidEnabled(Boolean androidEnabled) {
        this.androidEnabled = androidEnabled;
    }

    public String[] getServiceCategoriesIdsFilter() {
        return serviceCategoriesIdsFilter;
    }

    /**
     * Stores the caller's array itself. Later changes the caller makes to that array show up here
     * and in toString.
     */
    public void setServiceCategoriesIdsFilter(String[] serviceCategoriesIdsFilter) {
        this.serviceCategoriesIdsFilter = serviceCategoriesIdsFilter;
    }

    public void setRecurringReservations(Boolean recurringReservations) {
        this.recurringReservations = recurringReservations;
    }

    public BarcodeFormat getBarcodeType() {
        return barcodeType;
    }

    public void setBarcodeType(BarcodeFormat barcodeType) {
        this.barcodeType = barcodeType;
    }

    public GetServicesSortOrder getGetServicesSortOrder() {
        return getServicesSortOrder;
    }

    /**
     * No null check. After setGetServicesSortOrder(null), the getter returns null, not PRICE_ASC.
     */
    public void setGetServicesSortOrder(GetServicesSortOrder getServicesSortOrder) {
        this.getServicesSortOrder = getServicesSortOrder;
    }

    public String getFeedbackEmail() {
        return feedbackEmail;
    }

    public void setFeedbackEmail(String feedbackEmail) {
        this.feedbackEmail = feedbackEmail;
    }

    /**
     * Returns the stored Integer as is, so it is null when unset and any value, negative included,
     * when set.
     */
    public Integer getAppointmentsDescriptionLines() {
        return this.appointmentsDescriptionLines;
    }

    public void setAppointmentsDescriptionLines(Integer appointmentsDescriptionLines) {
        this.appointmentsDescriptionLines = appointmentsDescriptionLines;
    }

    public Boolean getEnableWorkshops() {
        return enableWorkshops;
    }

    public void setEnableWorkshops(Boolean enableWorkshops) {
        this.enableWorkshops = enableWorkshops;
    }

    public Boolean getEnableAppointments() {
        return enableAppointments;
    }

    public void setEnableAppointments(Boolean enableAppointments) {
        this.enableAppointments = enableAppointments;
    }

    public Boolean getEnableClasses() {
        return enableClasses;
    }

    public void setEnableClasses(Boolean enableClasses) {
        this.enableClasses = enableClasses;
    }

    public Boolean getEnableMyInfoAppointments() {
        return enableMyInfoAppointments;
    }

    public void setEnableMyInfoAppointments(Boolean enableMyInfoAppointments) {
        this.enableMyInfoAppointments = enableMyInfoAppointments;
    }

    public Boolean getGroupAppointmentsPrograms() {
        return groupAppointmentsPrograms;
    }

    public void setGroupAppointmentsPrograms(Boolean groupAppointmentsPrograms) {
        this.groupAppointmentsPrograms = groupAppointmentsPrograms;
    }

    public Boolean getSortAppointmentsByDate() {
        return sortAppointmentsByDate;
    }

    public void setSortAppointmentsByDate(Boolean sortAppointmentsByDate) {
        this.sortAppointmentsByDate = sortAppointmentsByDate;
    }

    public Boolean getEnableBuyServicesTab() {
        return enableBuyServicesTab;
    }

    public void setEnableBuyServicesTab(Boolean enableBuyServicesTab) {
        this.enableBuyServicesTab = enableBuyServicesTab;
    }

    public Boolean getEnableWhatshotTab() {
        return enableWhatshotTab;
    }

    public void setEnableWhatshotTab(Boolean enableWhatshotTab) {
        this.enableWhatshotTab = enableWhatshotTab;
    }

    public Boolean getForceAPIPayments() {
        return forceAPIPayments;
    }

    public void setForceAPIPayments(Boolean forceAPIPayments) {
        this.forceAPIPayments = forceAPIPayments;
    }

    public Boolean getShowWorkshopsInClassesTab() {
        return showWorkshopsInClassesTab;
    }

    public void setShowWorkshopsInClassesTab(Boolean showWorkshopsInClassesTab) {
        this.showWorkshopsInClassesTab = showWorkshopsInClassesTab;
    }

    public Boolean getHideUserPhoto() {
        return hideUserPhoto;
    }

    public void setHideUserPhoto(Boolean hideUserPhoto) {
        this.hideUserPhoto = hideUserPhoto;
    }

    public Boolean getHideIdCard() {
        return hideIdCard;
    }

    public void setHideIdCard(Boolean hideIdCard) {
        this.hideIdCard = hideIdCard;
    }

    public Boolean getAllowEditProfile() {
        return allowEditProfile;
    }

    public void setAllowEditProfile(Boolean allowEditProfile) {
        this.allowEditProfile = allowEditProfile;
    }

    public Boolean getHideMyPurchases() {
        return hideMyPurchases;
    }

    public void setHideMyPurchases(Boolean hideMyPurchases) {
        this.hideMyPurchases = hideMyPurchases;
    }

    public Boolean getHideMyAccount() {
        return hideMyAccount;
    }

    public void setHideMyAccount(Boolean hideMyAccount) {
        this.hideMyAccount = hideMyAccount;
    }

    public Boolean getHideMyAttendance() {
        return hideMyAttendance;
    }

    public void setHideMyAttendance(Boolean hideMyAttendance) {
        this.hideMyAttendance = hideMyAttendance;
    }

    public Boolean getEnableCreateAccount() {
        return enableCreateAccount;
    }

    public void setEnableCreateAccount(Boolean enableCreateAccount) {
        this.enableCreateAccount = enableCreateAccount;
    }

    /**
     * Same is-prefix-with-boxed-Boolean pattern as isInstructorNameAvailable: the result may be
     * null, and bean introspection may not pair it with its setter.
     */
    public Boolean isAllowWorkshopsSignUp() {
        return allowWorkshopsSignUp;
    }

    public void setAllowWorkshopsSignUp(Boolean allowWorkshopsSignUp) {
        this.allowWorkshopsSignUp = allowWorkshopsSignUp;
    }

    public Boolean getSendLocationIDOnCheckout() {
        // Declared Boolean but never returns null. The null check short-circuits before unboxing,
        // so null gives false and a stored value passes through. For example, null gives false,
        // while TRUE gives true.
        return sendLocationIDOnCheckout != null && sendLocationIDOnCheckout;
    }

    public void setSendLocationIDOnCheckout(Boolean sendLocationIDOnCheckout) {
        this.sendLocationIDOnCheckout = sendLocationIDOnCheckout;
    }

    public Boolean getDisableCCPayments() {
        return disableCCPayments;
    }

    public void setDisableCCPayments(Boolean disableCCPayments) {
        this.disableCCPayments = disableCCPayments;
    }

    public Boolean getHideMyProfile() {
        // Same null-to-false fold as getSendLocationIDOnCheckout. An unset value reads as false,
        // not hidden.
        return hideMyProfile != null && hideMyProfile;
    }

    public void setHideMyProfile(Boolean hideMyProfile) {
        this.hideMyProfile = hideMyProfile;
    }

    /**
     * Unlike getHideMap below, this returns the raw field, so null passes through to the caller.
     */
    public Boolean getShowQuickPicker() {
        return showQuickPicker;
    }

    public void setShowQuickPicker(Boolean showQuickPicker) {
        this.showQuickPicker = showQuickPicker;
    }

    public Boolean getHideMap() {
        // Folds null to false. A gym that never sets this flag reads as false here, but toString
        // prints null.
        return hideMap != null && hideMap;
    }

    public void setHideMap(Boolean hideMap) {
        this.hideMap = hideMap;
    }

    /**
     * Reads every field directly, not through the folding getters, so null flags print as the text
     * null even where a getter would report false.
     */
    @Override
    public String toString() {
        // Labels do not all match field names: instructorNameAvailable prints as instructorName,
        // allowMobileSignup as allowSignup, spaceInClassAvailable as showSpaceAvailableInClass.
        // The category array goes through StringUtil.join with a comma and is wrapped in square
        // brackets before the closing " ]".
        return new StringBuilder("GymSettings [instructorName= ")
                .append(instructorNameAvailable)
                .append(", allowSignup")
                .append('=')
                .append(allowMobileSignup)
                .append(", showSpaceAvailableInClass")
                .append('=')
                .append(spaceInClassAvailable)
                .append(", showClassDuration").append('=')
                .append(classDurationAvailable)
                .append(", recurringReservations").append('=')
                .append(recurringReservations).append(", barcodeType").append('=').append(barcodeType)
                .append(", getServicesSortOrder").append('=').append(getServicesSortOrder)
                .append(", feedbackEmail").append('=').append(feedbackEmail).append(", showClassDuration").append('=').append(classDurationAvailable).append(", recurringReservations").append('=')
                .append(recurringReservations).append(", appointmentsDescriptionLines").append('=').append(appointmentsDescriptionLines).append(", enableWorkshops").append('=')
                .append(enableWorkshops).append(", enableAppointments").append('=').append(enableAppointments).append(", enableClasses").append('=').append(enableClasses)
                .append(", enableMyInfoAppointments").append('=').append(enableMyInfoAppointments).append(", groupAppointmentsPrograms").append('=')
                .append(groupAppointmentsPrograms).append(", sortAppointmentsByDate").append('=').append(sortAppointmentsByDate).append(", enableBuyServicesTab").append('=')
                .append(enableBuyServicesTab).append(", enableWhatshotTab").append('=').append(enableWhatshotTab).append(", forceAPIPayments").append('=').append(forceAPIPayments)
                .append(", showWorkshopsInClassesTab").append('=').append(showWorkshopsInClassesTab).append(", hideUserPhoto").append('=').append(hideUserPhoto).append(", hideIdCard")
                .append('=').append(hideIdCard).append(", allowEditProfile").append('=').append(allowEditProfile).append(", hideMyPurchases").append('=').append(hideMyPurchases)
                .append(", hideMyAccount").append('=').append(hideMyAccount).append(", hideMyAttendance").append('=').append(hideMyAttendance).append(", enableCreateAccount")
                .append('=').append(enableCreateAccount).append(", allowWorkshopsSignUp").append('=').append(allowWorkshopsSignUp).append(", sendLocationIDOnCheckout").append('=')
                .append(sendLocationIDOnCheckout).append(", disableCCPayments").append('=').append(disableCCPayments).append(", hideMyProfile").append('=').append(hideMyProfile)
                .append(", showQuickPicker").append('=').append(showQuickPicker).append(", hideMap").append('=').append(hideMap).append(", serviceCategoriesIdsFilter")
                .append('=').append('[').append(StringUtil.join(serviceCategoriesIdsFilter, ",")).append(']')
                .append(" ]").toString();
    }
}
