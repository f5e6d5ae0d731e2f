/*
 * Runs the sign-up screen: it collects email, password, name and postal address, checks them
 * locally, and then drives a chain of network requests until the new user is logged in. Pressing
 * sign up calls validateForm and, if it passes, starts at the first missing prerequisite: the
 * market id, then the product list, then registration. Each reply lands in responseListener, which
 * saves it and sends the next request, so the order is market, products, registration, login. A
 * successful login saves the user, sets registered and finishes with RESULT_OK. A non-200 reply,
 * or saved data that comes back empty, stops the chain with a toast.
 */
package com.vallalor.tti.user;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.content.ContextCompat;

import app.account.api.AccountApi;
import app.account.api.RegistrationInfo;
import app.account.api.RequestType;
import app.account.api.Utils;

import com.vallalor.tti.accountdata.UserStorage;
import com.vallalor.tti.market.MarketStorage;
import com.vallalor.tti.productdata.ProductRepository;
import com.vallalor.tti.regiondata.CountryUtil;
import com.vallalor.tti.settings.AppSettings;
import com.vallalor.tti.settings.SettingsActivity;
import com.vallalor.tti.toast.MessageHelper;
import com.vallalor.tti.utils.EmailValidator;
import com.obrenia.phoneworks.R;

import java.net.HttpURLConnection;
import org.json.JSONException;
import org.json.JSONObject;

public class RegistrationActivity extends AppCompatActivity {
    private AppCompatEditText emailField;
    private AppCompatEditText confirmPasswordField;
    private AppCompatEditText firstNameField;
    private AppCompatEditText lastNameField;
    private AppCompatEditText streetAddressField;
    private AppCompatEditText cityField;
    private AppCompatEditText stateField;
    private AppCompatEditText zipCodeField;
    private AppCompatEditText passwordField;
    /**
     * Set from CountryUtil on every resume and copied unchanged into the request, so it stays null
     * until the first onResume.
     */
    private String countryName;
    /**
     * The checkbox of the fourth preference row, which is the row that carries the agreement text;
     * validateForm refuses to continue while it is unchecked.
     */
    private CheckBox emailPrefCheckBox;
    private TextView agreementText;
    /**
     * Placed over the terms words by buildAgreementText; taps reach it only because agreementText
     * uses LinkMovementMethod.
     */
    private final ClickableSpan termsSpan = new ClickableSpan() {
        @Override
        public void onClick(View widget) {
            SettingsActivity.openTermsAndConditions(RegistrationActivity.this);
        }
    };
    private final ClickableSpan privacySpan = new ClickableSpan() {
        @Override
        public void onClick(View widget) {
            SettingsActivity.openPrivacyPolicy(RegistrationActivity.this);
        }
    };

    /**
     * Set once login succeeds. onResume checks it, so a resume after registration reports
     * RESULT_OK and closes the screen again.
     */
    boolean registered = false;

    private void initViews() {
        // The header image is reused as a back arrow and shares clickListener, which tells the two
        // buttons apart by view id.
        ImageView headerBackButton = findViewById(R.id.tutorial_header_menu);
        headerBackButton.setImageResource(R.drawable.backbutton);
        headerBackButton.setOnClickListener(clickListener);
        emailField = findViewById(R.id.registration_email);
        passwordField = findViewById(R.id.password);
        confirmPasswordField = findViewById(R.id.confirm_password);
        firstNameField = findViewById(R.id.first_name);
        lastNameField = findViewById(R.id.last_name);
        streetAddressField = findViewById(R.id.street_address);
        cityField = findViewById(R.id.city);
        stateField = findViewById(R.id.state);
        zipCodeField = findViewById(R.id.zip_code);

        View checkBox1 = findViewById(R.id.email_pref_checkbox_point1);
        View checkBox2 = findViewById(R.id.email_pref_checkbox_point2);
        View checkBox3 = findViewById(R.id.email_pref_checkbox_point3);
        View checkBox4 = findViewById(R.id.email_pref_checkbox_point4);

        // Only the fourth row's checkbox is kept; rows one to three show text alone.
        emailPrefCheckBox = checkBox4.findViewById(R.id.email_pref_checkbox);

        TextView checkBox1Text = checkBox1.findViewById(R.id.email_pref_text);
        TextView checkBox2Text = checkBox2.findViewById(R.id.email_pref_text);
        TextView checkBox3Text = checkBox3.findViewById(R.id.email_pref_text);
        agreementText = checkBox4.findViewById(R.id.email_pref_text);

        checkBox1Text.setText(getString(R.string.email_pref_point1));
        checkBox2Text.setText(getString(R.string.email_pref_point2));
        checkBox3Text.setText(getString(R.string.email_pref_point3));
        // Plain placeholder text, replaced by the linked and coloured version that
        // buildAgreementText builds in onResume.
        agreementText.setText(getString(R.string.i_agree_to_the));

        // Without LinkMovementMethod the ClickableSpans would draw but never receive taps.
        agreementText.setMovementMethod(LinkMovementMethod.getInstance());

        // the third email preference is hidden in restricted regions
        if (CountryUtil.isRestrictedRegion(this)) {
            checkBox3.setVisibility(View.GONE);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Called after super so the slide animation replaces the default exit animation.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registration);
        initViews();
        setUpClickListeners();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-read on every resume so the shown country and the value buildRequest sends always
        // match the current CountryUtil result.
        countryName = CountryUtil.getCountry(this);
        ((TextView)findViewById(R.id.country)).setText(countryName);
        // agreementText was looked up in initViews during onCreate, so it is set here, and the
        // spans are rebuilt on each resume.
        buildAgreementText(agreementText);
        if (registered) {
            setResult(Activity.RESULT_OK);
            finish();
        }
    }

    /**
     * Reads the field text at the moment it is called, which is only after a market id and
     * products exist. The market id is loaded fresh from MarketStorage, and the language is fixed
     * to "EN".
     */
    private RegistrationInfo buildRequest() {
        RegistrationInfo info = new RegistrationInfo();
        info.setMarketId(MarketStorage.loadMarket(this).getMarketId()); // market id
        info.setLanguage("EN"); // language code
        info.setEmail(Utils.getText(emailField));
        info.setEmailConfirmation(Utils.getText(emailField));
        info.setPassword(Utils.getText(passwordField)); // password
        info.setPasswordConfirmation(Utils.getText(passwordField)); // confirm password
        info.setFirstName(Utils.getText(firstNameField));
        info.setLastName(Utils.getText(lastNameField));
        info.setStreetAddress1(Utils.getText(streetAddressField)); // address
        info.setCity(Utils.getText(cityField)); // city
        info.setState(Utils.getText(stateField)); // state
        info.setCountry(countryName); // country
        info.setZip(Utils.getText(zipCodeField)); // postal code
        return info;
    }

    private void setUpClickListeners() {
        findViewById(R.id.sign_up).setOnClickListener(clickListener);
    }

    private void buildAgreementText(TextView target) {
        SpannableStringBuilder builder = new SpannableStringBuilder();
        String prefix = getString(R.string.i_agree_to_the);
        String termsAndConditions = " " + getString(R.string.terms_and_conditions);
        String and = " " + getString(R.string.and) + " ";
        String privacyPolicy = " " + getString(R.string.privacy_policy);

        builder.append(prefix);
        builder.append(termsAndConditions);
        builder.append(and);
        builder.append(privacyPolicy);

        // Adding 1 skips the leading space of termsAndConditions, so the link starts at its first
        // visible character. For example, a 14-character prefix and 5-character terms text give
        // termsStart 15 and termsEnd 20.
        int termsStart = prefix.length() + 1;
        // Measured back from the end of the builder, so it stays correct whatever length the
        // prefix, terms and joining text have.
        int privacyStart = builder.length() - privacyPolicy.length();
        int termsEnd = prefix.length() + termsAndConditions.length();

        builder.setSpan(termsSpan, termsStart, termsEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.setSpan(privacySpan, privacyStart, builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // The same colour is applied over the exact ranges of both ClickableSpans, so the linked
        // words stand out.
        int colorGreen = ContextCompat.getColor(this, R.color.yello_green);

        // adding color to the spans
        builder.setSpan(new ForegroundColorSpan(colorGreen), termsStart, termsEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.setSpan(new ForegroundColorSpan(colorGreen), privacyStart, builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        target.setText(builder);
    }

    /**
     * Checks run in a fixed order and stop at the first failure. Each failure shows one toast and,
     * where a field is involved, moves focus to that field.
     */
    private boolean validateForm() {
        // every field is empty
        if (emailField != null && !Utils.isTextNotEmpty(emailField)
                && passwordField != null && !Utils.isTextNotEmpty(passwordField)
                && confirmPasswordField != null && !Utils.isTextNotEmpty(confirmPasswordField)
                && firstNameField != null && !Utils.isTextNotEmpty(firstNameField)
                && lastNameField != null && !Utils.isTextNotEmpty(lastNameField)
                && streetAddressField != null && !Utils.isTextNotEmpty(streetAddressField)
                && cityField != null && !Utils.isTextNotEmpty(cityField)
                && stateField != null && !Utils.isTextNotEmpty(stateField)
                && zipCodeField != null && !Utils.isTextNotEmpty(zipCodeField)) {
            MessageHelper.showToast(getApplicationContext(), getString(R.string.please_enter_all_fields));
            return false;
        }

        // Past the all-empty case, each field is checked on its own, so the user sees the first
        // problem rather than a general message.
        if (emailField != null && !Utils.isTextNotEmpty(emailField)) {
            MessageHelper.showToast(getApplicationContext(), getString(R.string.please_enter_email_address));
            emailField.requestFocus();
            return false;
        }

        // Empty email was rejected just above, so EmailValidator only ever sees non-empty text
        // here.
        if (emailField != null &&
                !EmailValidator.isValid(Utils.getText(emailField))) {
            MessageHelper.showToast(getApplicationContext(), getString(R.string.please_enter_valid_email_address));
            emailField.requestFocus();
            return false;
        }

        if (passwordField != null && !Utils.isTextNotEmpty(passwordField)) {
            MessageHelper.showToast(getApplicationContext(), getString(R.string.please_enter_password));
            passwordField.requestFocus();
            return false;
        }

        if (confirmPasswordField != null && !Utils.isTextNotEmpty(confirmPasswordField)) {
            MessageHelper.showToast(getApplicationContext(), getString(R.string.please_enter_confirm_password));
            confirmPasswordField.requestFocus();
            return false;
        }

        // Compared with String.equals, so the two entries must match exactly, character for
        // character.
        if (passwordField != null && confirmPasswordField != null
            && !Utils.getText(passwordField).equals(Utils.getText(confirmPasswordField))) {
            MessageHelper.showToast(getApplicationContext(), getString(R.string.password_do_not_match));
            confirmPasswordField.requestFocus();
            return false;
        }

        // This checkbox sits in the agreement row, so checking it means accepting the terms and
        // privacy policy.
        if (!emailPrefCheckBox.isChecked()) {
            MessageHelper.showToast(getApplicationContext(), getString(R.string.agree_terms_privacy));
            return false;
        }

        return true;
    }

    /**
     * As a field initializer it exists before onCreate runs, so initViews and setUpClickListeners
     * can attach it without a null check.
     */
    private final View.OnClickListener clickListener = new View.OnClickListener() {
        private void hideKeyboard() {
            InputMethodManager inputManager = (InputMethodManager)
                    getSystemService(Context.INPUT_METHOD_SERVICE);
            // getCurrentFocus is null when no view has focus; in that case there is no keyboard to
            // hide and nothing is done.
            if(getCurrentFocus() != null) {
                inputManager.hideSoftInputFromWindow(getCurrentFocus()
                        .getWindowToken(), 0);
                getCurrentFocus().clearFocus();
            }
        }

        @Override
        public void onClick(View v) {
            // The keyboard is hidden before the switch so it closes whichever button was pressed.
            hideKeyboard();
            switch (v.getId()) {
                case R.id.tutorial_header_menu: {
                    onBackPressed();
                    break;
                }
                case R.id.sign_up: {
                    if (validateForm()) {
                        // Starts the chain at the first missing piece. No market id leads to a
                        // market fetch; a stored market with no products leads to a product fetch;
                        // otherwise it registers at once. The rest continues in responseListener.
                        if (TextUtils.isEmpty(MarketStorage.loadMarket(RegistrationActivity.this).getMarketId())) {
                            new AccountApi(RegistrationActivity.this, responseListener).fetchMarket(CountryUtil.getCountryCode(RegistrationActivity.this));
                        } else {
                            if (ProductRepository.loadProducts(RegistrationActivity.this).size() == 0) {
                                // request products
                                ProductRepository.requestProducts(RegistrationActivity.this, responseListener);
                            } else {
                                new AccountApi(RegistrationActivity.this, responseListener).registerAccount(buildRequest());
                            }
                        }
                    } // else it shows the validation messages
                    break;
                }
            }
        }
    };

    /**
     * Handles every reply in the chain. Each successful step saves its data and starts the next
     * request with this same listener, so one instance carries the flow from market to login.
     */
    private final AccountApi.ResultCallback responseListener = new AccountApi.ResultCallback() {

        // Marks registration done, then closes the screen with RESULT_OK so the caller can tell
        // that sign-up succeeded.
        private void onRegistered() {
            MessageHelper.showToast(getApplicationContext(), getString(R.string.user_registered_successfully));
            registered = true;
            setResult(Activity.RESULT_OK);
            finish();
        }

        @Override
        public void onResult(int statusCode, RequestType reqType, JSONObject result) {
            // Any status other than 200 ends the chain here, whichever request it belonged to.
            if (statusCode == HttpURLConnection.HTTP_OK) {
                switch (reqType) {
                    case MARKET_KEY:
                        // The reply is saved first and then read back, so success is judged by
                        // whether MarketStorage now holds a non-empty market id.
                        MarketStorage.saveMarket(RegistrationActivity.this, result);
                        if (TextUtils.isEmpty(MarketStorage.loadMarket(RegistrationActivity.this).getMarketId())) {
                            // unable to get market id
                            MessageHelper.showToast(RegistrationActivity.this, getString(R.string.unable_to_process));
                        } else {
                            // request products
                            ProductRepository.requestProducts(RegistrationActivity.this, responseListener);
                        }
                        break;
                    case PRODUCT_KEY:
                        // persist products
                        ProductRepository.saveProductResponse(RegistrationActivity.this, result);
                        // An empty stored product list after saving means the reply gave nothing
                        // usable, so registration is not attempted.
                        if (ProductRepository.loadProducts(RegistrationActivity.this).size() == 0) {
                            MessageHelper.showToast(RegistrationActivity.this, getString(R.string.unable_to_process));
                        } else {
                            // register the account
                            new AccountApi(RegistrationActivity.this, responseListener).registerAccount(buildRequest());
                        }
                        break;
                    case REGISTRATION_KEY:
                        // The check looks for a substring, so a status such as "201 Created" also
                        // counts as success. Any other status shows the server's error message.
                        String status = result.optString("status");
                        if (status.contains("201") || status.contains("202")) {
                            // Logs in at once with the email, password and market id just used,
                            // passed in that order in the array.
                            new AccountApi(RegistrationActivity.this, responseListener)
                                    .login(new String[]{Utils.getText(emailField), Utils.getText(passwordField),
                                            MarketStorage.loadMarket(RegistrationActivity.this).getMarketId()});
                        } else {
                            String message = AccountApi.getErrorMessage(RegistrationActivity.this, result);
                            MessageHelper.showToast(getApplicationContext(), message);
                        }
                        break;
                    case LOGIN_KEY:
                        // persist the user
                        AppSettings.setLoginSkip(RegistrationActivity.this, false);
                        AppSettings.clearSkippedProductIds(RegistrationActivity.this);
                        // If adding the password fails, the exception is printed and the user is
                        // still saved without it.
                        try {
                            result.put("password", Utils.getText(passwordField));
                        } catch (JSONException ex) {
                            ex.printStackTrace();
                        }
                        UserStorage.saveUser(RegistrationActivity.this, result);
                        // Success is judged by reading the user back: an empty user id after
                        // saving counts as failure.
                        if (TextUtils.isEmpty(UserStorage.loadUser(RegistrationActivity.this).getUserId())) {
                            MessageHelper.showToast(getApplicationContext(), getString(R.string.unable_to_process));
                        } else {
                            onRegistered();
                        }
                        break;
                }
            } else {
                // show : unable to process at the moment
                MessageHelper.showToast(getApplicationContext(), getString(R.string.unable_to_process));
            }

        }
    };
}
