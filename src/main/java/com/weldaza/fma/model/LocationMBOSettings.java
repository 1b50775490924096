/*
 * Carries location-level settings as a serializable bean of boxed Boolean flags and String values,
 * each written by a setter and read by its getter. Every Boolean getter returns a primitive
 * through Boolean.TRUE.equals, so a flag that was never set or was set to null reads as false.
 * Every String getter returns its field as stored, which may be null. No method depends on
 * another, and toString lists all the fields in declaration order.
 */
package com.weldaza.fma.model;

import java.io.Serializable;

public class LocationMBOSettings implements Serializable {

    /**
     * Fixed stream id: deserialization accepts only bytes written by a class that declares this
     * same value.
     */
    private static final long serialVersionUID = 8111147009242023996L;

    /**
     * The fields keep null apart from false, but only toString shows that difference, since every
     * Boolean getter collapses it.
     */
    private Boolean autoEmail;
    private Boolean useResources;
    private Boolean useResourcesAppt;
    /**
     * Locale text stored as given. Nothing in this class parses or checks it.
     */
    private String studioLocale;
    /**
     * The three offset fields below are plain strings. They are not parsed, combined or checked
     * here, so any format rule is left to the code that reads them.
     */
    private String timeZoneOffset;
    private String timeZoneOffsetMin;
    private String displayTimeOffset;
    private Boolean useOnlineStore;
    private Boolean useClientPhotos;
    /**
     * Country codes are stored verbatim, and the studio and location codes are set and read
     * separately.
     */
    private String studioCountryCode;
    private String locationCountryCode;
    private Boolean apptVariableEndTime;
    private Boolean apptDirectConfirm;
    private Boolean apptRequireResource;
    private Boolean apptEnableSmartBooking;
    private Boolean showFullTrnName;
    private Boolean showLiability;
    private Boolean allowSignup;
    private Boolean useStates;
    /**
     * Independent of useClientPhotos. Each has its own setter and getter, and nothing keeps the
     * two values in step. The same holds for useOnlineStore1 and useOnlineStore.
     */
    private Boolean useClientPhotos1;
    private Boolean useOnlineStore1;
    private Boolean enableOnlineStore;
    private Boolean enableFacebookLogin;
    private Boolean subsInRed;

    public String getStudioLocale() {
        return studioLocale;
    }

    public void setStudioLocale(String studioLocale) {
        this.studioLocale = studioLocale;
    }

    /**
     * Unset reads as false. For example, after setAutoEmail(null) this returns false while
     * toString prints null.
     */
    public boolean getAutoEmail() {
        return Boolean.TRUE.equals(autoEmail);
    }

    public void setAutoEmail(Boolean autoEmail) {
        this.autoEmail = autoEmail;
    }

    /**
     * The same TRUE.equals fold applies to every Boolean getter below, so none of them can throw
     * on unboxing.
     */
    public boolean getUseResources() {
        return Boolean.TRUE.equals(useResources);
    }

    public void setUseResources(Boolean useResources) {
        this.useResources = useResources;
    }

    public boolean getUseResourcesAppt() {
        return Boolean.TRUE.equals(useResourcesAppt);
    }

    public void setUseResourcesAppt(Boolean useResourcesAppt) {
        this.useResourcesAppt = useResourcesAppt;
    }

    /**
     * Returned as stored. Null means the value was never supplied, and callers parsing it must
     * check for that.
     */
    public String getTimeZoneOffset() {
        return timeZoneOffset;
    }

    public void setTimeZoneOffset(String timeZoneOffset) {
        this.timeZoneOffset = timeZoneOffset;
    }

    public String getTimeZoneOffsetMin() {
        return timeZoneOffsetMin;
    }

    public void setTimeZoneOffsetMin(String timeZoneOffsetMin) {
        this.timeZoneOffsetMin = timeZoneOffsetMin;
    }

    public String getDisplayTimeOffset() {
        return displayTimeOffset;
    }

    public void setDisplayTimeOffset(String displayTimeOffset) {
        this.displayTimeOffset = displayTimeOffset;
    }

    public boolean getUseOnlineStore() {
        return Boolean.TRUE.equals(useOnlineStore);
    }

    public void setUseOnlineStore(Boolean useOnlineStore) {
        this.useOnlineStore = useOnlineStore;
    }

    public boolean getUseClientPhotos() {
        return Boolean.TRUE.equals(useClientPhotos);
    }

    public void setUseClientPhotos(Boolean useClientPhotos) {
        this.useClientPhotos = useClientPhotos;
    }

    public String getStudioCountryCode() {
        return studioCountryCode;
    }

    public void setStudioCountryCode(String studioCountryCode) {
        this.studioCountryCode = studioCountryCode;
    }

    public String getLocationCountryCode() {
        return locationCountryCode;
    }

    public void setLocationCountryCode(String locationCountryCode) {
        this.locationCountryCode = locationCountryCode;
    }

    /**
     * Only an explicit TRUE enables this. Both FALSE and null give false.
     */
    public boolean getApptVariableEndTime() {
        return Boolean.TRUE.equals(apptVariableEndTime);
    }

    public void setApptVariableEndTime(Boolean apptVariableEndTime) {
        this.apptVariableEndTime = apptVariableEndTime;
    }

    public boolean getApptDirectConfirm() {
        return Boolean.TRUE.equals(apptDirectConfirm);
    }

    public void setApptDirectConfirm(Boolean apptDirectConfirm) {
        this.apptDirectConfirm = apptDirectConfirm;
    }

    public boolean getApptRequireResource() {
        return Boolean.TRUE.equals(apptRequireResource);
    }

    public void setApptRequireResource(Boolean apptRequireResource) {
        this.apptRequireResource = apptRequireResource;
    }

    public boolean getApptEnableSmartBooking() {
        return Boolean.TRUE.equals(apptEnableSmartBooking);
    }

    public void setApptEnableSmartBooking(Boolean apptEnableSmartBooking) {
        this.apptEnableSmartBooking = apptEnableSmartBooking;
    }

    public boolean getShowFullTrnName() {
        return Boolean.TRUE.equals(showFullTrnName);
    }

    public void setShowFullTrnName(Boolean showFullTrnName) {
        this.showFullTrnName = showFullTrnName;
    }

    public boolean getShowLiability() {
        return Boolean.TRUE.equals(showLiability);
    }

    public void setShowLiability(Boolean showLiability) {
        this.showLiability = showLiability;
    }

    public boolean getAllowSignup() {
        return Boolean.TRUE.equals(allowSignup);
    }

    public void setAllowSignup(Boolean allowSignup) {
        this.allowSignup = allowSignup;
    }

    public boolean getUseStates() {
        return Boolean.TRUE.equals(useStates);
    }

    public void setUseStates(Boolean useStates) {
        this.useStates = useStates;
    }

    public boolean getUseClientPhotos1() {
        return Boolean.TRUE.equals(useClientPhotos1);
    }

    public void setUseClientPhotos1(Boolean useClientPhotos1) {
        this.useClientPhotos1 = useClientPhotos1;
    }

    public boolean getUseOnlineStore1() {
        return Boolean.TRUE.equals(useOnlineStore1);
    }

    public void setUseOnlineStore1(Boolean useOnlineStore1) {
        this.useOnlineStore1 = useOnlineStore1;
    }

    public boolean getEnableOnlineStore() {
        return Boolean.TRUE.equals(enableOnlineStore);
    }

    public void setEnableOnlineStore(Boolean enableOnlineStore) {
        this.enableOnlineStore = enableOnlineStore;
    }

    public boolean getEnableFacebookLogin() {
        return Boolean.TRUE.equals(enableFacebookLogin);
    }

    public void setEnableFacebookLogin(Boolean enableFacebookLogin) {
        this.enableFacebookLogin = enableFacebookLogin;
    }

    /**
     * Folds like the other getters. After setSubsInRed has run, the field is never null, so the
     * fold only matters before the first set.
     */
    public boolean getSubsInRed() {
        return Boolean.TRUE.equals(subsInRed);
    }

    /**
     * The only setter that normalises on write. Null and FALSE are both stored as Boolean.FALSE,
     * through autoboxing of the primitive result. So toString shows false, not null, for this
     * field once it has been set.
     */
    public void setSubsInRed(Boolean subsInRed) {
        this.subsInRed = Boolean.TRUE.equals(subsInRed);
    }

    /**
     * Appends every raw field in declaration order, so unset flags print as null, except subsInRed
     * after its setter has run.
     */
    @Override
    public String toString() {
        // The output opens with the label LocationCountryCode[ and separates entries with ", ".
        // The last entry, SubsInRed, follows a bare comma with no space.
        return new StringBuilder("LocationCountryCode[AutoEmail=")
                .append(autoEmail).append(", UseResources=").append(useResources)
                .append(", UseResourcesAppt=").append(useResourcesAppt)
                .append(", StudioLocale=").append(studioLocale)
                .append(", TimeZoneOffset=").append(timeZoneOffset)
                .append(", TimeZoneOffsetMin=").append(timeZoneOffsetMin)
                .append(", DisplayTimeOffset=").append(displayTimeOffset)
                .append(", UseOnlineStore=").append(useOnlineStore)
                .append(", UseClientPhotos=").append(useClientPhotos)
                .append(", StudioCountryCode=").append(studioCountryCode)
                .append(", LocationCountryCode=").append(locationCountryCode)
                .append(", ApptVariableEndTime=").append(apptVariableEndTime)
                .append(", ApptDirectConfirm=").append(apptDirectConfirm)
                .append(", ApptRequireResource=").append(apptRequireResource)
                .append(", ApptEnableSmartBooking=").append(apptEnableSmartBooking)
                .append(", ShowFullTrnName=").append(showFullTrnName)
                .append(", ShowLiability=").append(showLiability)
                .append(", AllowSignup=").append(allowSignup)
                .append(", UseStates=").append(useStates)
                .append(", UseClientPhotos1=").append(useClientPhotos1)
                .append(", UseOnlineStore1=").append(useOnlineStore1)
                .append(", EnableOnlineStore=").append(enableOnlineStore)
                .append(", EnableFacebookLogin=").append(enableFacebookLogin)
                .append(",SubsInRed=").append(subsInRed)
                .append("]")
                .toString();
    }
}
