package app.account.api;

/**
 * Adds the fields only the registration request needs: confirmation copies, language, market id
 * and password. Matching each confirmation against its original is left to the caller and the server.
 */
public class RegistrationInfo extends AccountInfo {
    private String emailConfirmation;
    private String language;
    private String marketId;
    private String password;
    private String passwordConfirmation;

    public String getEmailConfirmation() {
        return emailConfirmation;
    }

    public String getLanguage() {
        return language;
    }

    public String getMarketId() {
        return marketId;
    }

    public String getPassword() {
        return password;
    }

    public String getPasswordConfirmation() {
        return passwordConfirmation;
    }

    public void setEmailConfirmation(String emailConfirmation) {
        this.emailConfirmation = emailConfirmation;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public void setMarketId(String marketId) {
        this.marketId = marketId;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setPasswordConfirmation(String passwordConfirmation) {
        this.passwordConfirmation = passwordConfirmation;
    }
}
