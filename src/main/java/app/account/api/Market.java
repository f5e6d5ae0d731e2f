/*
 * Holds one market's identity, support contacts and document links as plain strings. Each field
 * stays null until its setter runs, and the getters hand values back under the names the rest of
 * the app reads, such as feedback email for the support email.
 */
package app.account.api;

/**
 * Market data as MarketParser reads it from the market response.
 */
public class Market {
    private String id;
    private String agreementPdf;
    private String apiUrl;
    private String country;
    private String privacyPdf;
    private String supportEmail;
    private String supportPhone;
    private String name;

    public String getMarketId() {
        return id;
    }

    /**
     * Returns the same id as getMarketId, so a market's key and id never differ.
     */
    public String getMarketKey() {
        return id;
    }

    public String getCustomerSupportPhone() {
        return supportPhone;
    }

    public String getFeedbackEmail() {
        return supportEmail;
    }

    /**
     * The privacy and terms links are read from the fields the pdf setters fill.
     */
    public String getPrivacyPolicyLink() {
        return privacyPdf;
    }

    public String getTermsLink() {
        return agreementPdf;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setAgreementPdf(String agreementPdf) {
        this.agreementPdf = agreementPdf;
    }

    public void setApiUrl(String apiUrl) {
        this.apiUrl = apiUrl;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public void setPrivacyPdf(String privacyPdf) {
        this.privacyPdf = privacyPdf;
    }

    public void setSupportEmail(String supportEmail) {
        this.supportEmail = supportEmail;
    }

    public void setSupportPhone(String supportPhone) {
        this.supportPhone = supportPhone;
    }

    public void setName(String name) {
        this.name = name;
    }
}
