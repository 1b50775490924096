/*
 * Sends the CheckoutShoppingCart SOAP call to the sale service to pay for a list of services. Six
 * constructors choose the payment inputs: new card details, a stored card given by its last four
 * digits, or the account balance. All of them end in one of two base constructors that build a
 * CheckoutShoppingCartParam. The classes, appointment and workshop to buy are kept in fields and
 * copied into that parameter only when buildSoapMessage runs, so their setters must be called
 * before the message is built.
 */
package com.weldaza.fma.server.api.xml;

import com.weldaza.fma.accounts.CredentialsManager;
import com.weldaza.fma.accounts.GymCredentials;
import com.weldaza.fma.model.Appointment;
import com.weldaza.fma.model.CheckoutShoppingCartResponse;
import com.weldaza.fma.model.Service;
import com.weldaza.fma.server.AsyncSoapServerRequestTask;
import com.weldaza.fma.server.api.xml.helpers.SoapMessageBuilder;
import com.weldaza.fma.server.api.xml.parsers.CheckoutShoppingCartResponseParser;
import com.weldaza.fma.server.api.xml.parsers.XmlDataExtractor;

import java.io.Reader;
import java.util.List;

public class AsyncCheckoutShoppingCartRequest extends AsyncSoapServerRequestTask<SoapMessageBuilder.CheckoutShoppingCartParam, CheckoutShoppingCartResponse> {

    //parameters
    private Integer[] classesToBuy;
    private Appointment appointmentToBuy;
    private Integer workshopToBuy;

    /**
     * Pays with a stored card identified by lastFourStoredCC; the card number and expiry fields
     * are passed as null.
     */
    public AsyncCheckoutShoppingCartRequest(String tag, CredentialsManager credManager, String lastFourStoredCC,
            List<Service> serviceList, String totalPrice, Boolean payWithAcctBalance, boolean sendLocationId) {
        super(tag, "/0_5/SaleService.asmx", "http://clients.mindbodyonline.com/api/0_5/CheckoutShoppingCart",
                credManager, new SoapMessageBuilder.CheckoutShoppingCartParam(credManager, null, null, null, serviceList, totalPrice,
                        payWithAcctBalance, lastFourStoredCC, sendLocationId)
        );

        setThrowExceptionIfNoSuccess(false);
    }

    /**
     * New card without account balance: delegates to the full-card constructor with
     * payWithAcctBalance FALSE.
     */
    public AsyncCheckoutShoppingCartRequest(String tag, CredentialsManager credManager, String ccNumber,
            String expDateMonth, String expDateYear, List<Service> serviceList, String totalPrice,
            boolean sendLocationId) {
        this(tag, credManager, ccNumber, expDateMonth, expDateYear, serviceList, totalPrice,
                Boolean.FALSE, sendLocationId);
    }

    /**
     * Account-balance payment: the seven arguments resolve to the stored-card constructor, with a
     * null card suffix and payWithAcctBalance TRUE.
     */
    public AsyncCheckoutShoppingCartRequest(String tag, CredentialsManager credManager, List<Service> serviceList,
            String totalPrice, boolean sendLocationId) {
        this(tag, credManager, null, serviceList, totalPrice, Boolean.TRUE, sendLocationId);
    }

    /**
     * Also resolves to the stored-card constructor, passing null for both the card suffix and the
     * total price and FALSE for the balance flag, so the parameter carries no card, no stored card
     * and no amount.
     */
    public AsyncCheckoutShoppingCartRequest(String tag, CredentialsManager credManager, List<Service> serviceList,
            boolean sendLocationId) {
        this(tag, credManager, null, serviceList, null, Boolean.FALSE, sendLocationId);
    }

    /**
     * Stored card without account balance: the same as the first constructor with
     * payWithAcctBalance fixed to FALSE.
     */
    public AsyncCheckoutShoppingCartRequest(String tag, CredentialsManager credManager, String lastFourStoredCC,
            List<Service> serviceList, String totalPrice, boolean sendLocationId) {
        this(tag, credManager, lastFourStoredCC, serviceList, totalPrice, Boolean.FALSE, sendLocationId);
    }

    /**
     * The reverse of the stored-card constructor: the card number and expiry are filled in, and
     * the stored-card suffix is null.
     */
    public AsyncCheckoutShoppingCartRequest(String tag, CredentialsManager credManager, String ccNumber,
            String expMonth, String expYear, List<Service> serviceList, String totalPrice, Boolean payWithAcctBalance,
            boolean sendLocationId) {
        super(tag, "/0_5/SaleService.asmx", "http://clients.mindbodyonline.com/api/0_5/CheckoutShoppingCart",
                credManager, new SoapMessageBuilder.CheckoutShoppingCartParam(credManager, ccNumber, expMonth, expYear, serviceList,
                        totalPrice, payWithAcctBalance, null, sendLocationId)
        );
        setThrowExceptionIfNoSuccess(false);
    }

    @Override
    protected CheckoutShoppingCartResponse parseResponse(Reader reader) throws Exception {
        // The result element is named here as CheckoutShoppingCartResult, not taken from the
        // parser.
        return XmlDataExtractor
                .extract(reader, "CheckoutShoppingCartResult", CheckoutShoppingCartResponseParser.getParser());
    }

    @Override
    protected String buildSoapMessage(GymCredentials credentials, SoapMessageBuilder.CheckoutShoppingCartParam param) {
        // These three are copied on every build, so values set after construction still reach the
        // message, and any left unset are passed as null.
        param.setClassIDs(classesToBuy);
        param.setAppointment(appointmentToBuy);
        param.setEnrollmentID(workshopToBuy);

        return SoapMessageBuilder.buildCheckoutShoppingCartSoapMessage(credentials, param);
    }

    public Integer[] getClassesToBuy() {
        return classesToBuy;
    }

    public void setClassesToBuy(Integer[] classesToBuy) {
        this.classesToBuy = classesToBuy;
    }

    public Appointment getAppointmentToBuy() {
        return appointmentToBuy;
    }

    public void setAppointmentToBuy(Appointment appointmentToBuy) {
        this.appointmentToBuy = appointmentToBuy;
    }

    public Integer getWorkshopToBuy() {
        return workshopToBuy;
    }

    public void setWorkshopToBuy(Integer workshopToBuy) {
        this.workshopToBuy = workshopToBuy;
    }
}
