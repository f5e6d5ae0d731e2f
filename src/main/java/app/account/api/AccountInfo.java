/*
 * A serializable holder for a user's name, contact and address fields. registerAccount reads them
 * through getters when it turns a RegistrationInfo into request pairs. Only some of the fields
 * have setters.
 */
package app.account.api;

import java.io.Serializable;

public class AccountInfo implements Serializable {
    private String birthYear;
    private String city;
    private String company;
    private String country;
    private String email;
    private String firstName;
    private String lastName;
    private String maritalStatus;
    private String phone;
    private String poboxAddress1;
    private String poboxCity;
    private String poboxCountry;
    private String poboxState;
    private String poboxZip;
    private String state;
    private String streetAddress1;
    private String streetAddress2;
    private String zip;

    public void setZip(String zip) {
        this.zip = zip;
    }

    /**
     * birthYear, company, maritalStatus, phone, streetAddress2 and all of the PO box fields have
     * no storing setter in this class. Their getters therefore return null unless the object was
     * filled by deserialization.
     */
    public String getBirthYear() {
        return birthYear;
    }

    public String getCity() {
        return city;
    }

    public String getCompany() {
        return company;
    }

    public String getCountry() {
        return country;
    }

    public String getEmail() {
        return email;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getMaritalStatus() {
        return maritalStatus;
    }

    public String getPhone() {
        return phone;
    }

    public String getPoboxAddress1() {
        return poboxAddress1;
    }

    public String getPoboxCity() {
        return poboxCity;
    }

    public String getPoboxCountry() {
        return poboxCountry;
    }

    public String getPoboxState() {
        return poboxState;
    }

    public String getPoboxZip() {
        return poboxZip;
    }

    public String getState() {
        return state;
    }

    public String getStreetAddress1() {
        return streetAddress1;
    }

    public String getStreetAddress2() {
        return streetAddress2;
    }

    public String getZip() {
        return zip;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    /**
     * getPoboxCountry keeps returning its previous value after this call.
     */
    public void setPoboxCountry(String poboxCountry) {
        // The value is not stored.
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public void setState(String state) {
        this.state = state;
    }

    public void setStreetAddress1(String streetAddress1) {
        this.streetAddress1 = streetAddress1;
    }
}
