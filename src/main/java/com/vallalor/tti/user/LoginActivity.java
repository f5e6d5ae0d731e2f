/*
 * Signs the user in through a chain of requests that all share apiCallback. A login click first
 * makes sure a market is stored for countryCode, then that products are stored, and only then
 * sends the login request. Each step that succeeds re-clicks the login button to move on to the
 * next one. A failed login under the Canadian code clears the market and retries under the US
 * code; any other failure resets the code to the device's country and reports invalid credentials.
 * Success, skipping, or a successful registration all finish with RESULT_OK.
 */
package com.vallalor.tti.user;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;

import app.account.api.AccountApi;
import app.account.api.RequestType;
import app.account.api.Utils;

import com.vallalor.tti.accountdata.UserStorage;
import com.vallalor.tti.market.MarketStorage;
import com.vallalor.tti.productdata.ProductRepository;
import com.vallalor.tti.regiondata.CountryUtil;
import com.vallalor.tti.settings.AppSettings;
import com.vallalor.tti.toast.MessageHelper;
import com.vallalor.tti.utils.AppUtilities;
import com.obrenia.phoneworks.R;

import java.net.HttpURLConnection;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {

    private EditText emailField;
    private EditText passwordField;
    private AppCompatButton loginButton;
    /**
     * Set from the device's country in onResume and changed by the CA-to-US retry; it decides
     * which market fetchMarket asks for.
     */
    private String countryCode;

    /**
     * Handles market, product and login responses alike, and is also handed to
     * ProductRepository.requestProducts, so the whole chain comes back through here.
     */
    private final AccountApi.ResultCallback apiCallback = new AccountApi.ResultCallback() {

        @Override
        public void onResult(int code, RequestType requestType, JSONObject jsonObject) {
            if (code == HttpURLConnection.HTTP_OK) {
                switch (requestType) {
                    case LOGIN_KEY:
                        // An HTTP 200 is not enough; the body's "status" must read "200 OK",
                        // compared without regard to case.
                        if (jsonObject.optString("status").equalsIgnoreCase("200 OK")) {
                            try {
                                // The entered password is added to the response before it is saved
                                // with the user; a JSONException is only logged, and the user is
                                // still saved.
                                jsonObject.put("password", Utils.getText(passwordField));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            UserStorage.saveUser(LoginActivity.this, jsonObject);
                            onLoginSuccess();
                        } else {
                            // A failed Canadian login is retried against the US market.
                            if (countryCode.equalsIgnoreCase(getString(R.string.country_code_ca))) {
                                countryCode = getString(R.string.country_code_us);
                                // Emptying the stored market makes the re-click below find no
                                // market id, so it fetches the US market before logging in again.
                                MarketStorage.saveMarket(LoginActivity.this, new JSONObject());
                                loginButton.performClick();
                            } else {
                                // After a failed US retry the next login fetches the user's own market again.
                                String ownCode = CountryUtil.getCountryCode(LoginActivity.this);
                                // With a device code of CA, the first failure switches to US and
                                // retries. A second failure under US finds that the codes differ,
                                // resets to CA and clears the market, so the next attempt starts
                                // from the Canadian market again.
                                if (!countryCode.equalsIgnoreCase(ownCode)) {
                                    countryCode = ownCode;
                                    MarketStorage.saveMarket(LoginActivity.this, new JSONObject());
                                }
                                MessageHelper.showToast(LoginActivity.this, getString(R.string.invalid_username_or_password));
                                passwordField.setText("");
                            }
                        }
                        break;

                    case PRODUCT_KEY:
                        ProductRepository.saveProductResponse(LoginActivity.this, jsonObject);
                        // An empty product list stops the chain; otherwise the re-click reaches
                        // the login branch, which now finds both the market and the products.
                        if (ProductRepository.loadProducts(LoginActivity.this).size() == 0) {
                            MessageHelper.showToast(LoginActivity.this, getString(R.string.unable_to_process));
                        } else {
                            loginButton.performClick();
                        }
                        break;

                    case MARKET_KEY:
                        MarketStorage.saveMarket(LoginActivity.this, jsonObject);
                        // If the saved response yields no market id, no product request is made.
                        if (!TextUtils.isEmpty(MarketStorage.loadMarket(LoginActivity.this).getMarketId())) {
                            ProductRepository.requestProducts(LoginActivity.this, this);
                        } else {
                            MessageHelper.showToast(LoginActivity.this, getString(R.string.unable_to_process));
                        }
                        break;
                }
            } else {
                // Any HTTP code other than 200 ends up here, whatever the request type.
                MessageHelper.showToast(getApplicationContext(), getString(R.string.unable_to_process));
            }
        }
    };

    private final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // This also runs for the programmatic performClick calls from apiCallback.
            closeKeyboard();
            switch (view.getId()) {
                // The header menu is made invisible in initViews, but it keeps this listener, so
                // both header controls close the screen.
                case R.id.tutorial_header_close:
                case R.id.tutorial_header_menu:
                    finish();
                    break;

                case R.id.forget_password:
                    AppUtilities.openUrl(LoginActivity.this,
                            getResources().getString(R.string.forgot_password_link));
                    break;

                case R.id.login:
                    if (validateFields()) {
                        String marketId = MarketStorage.loadMarket(LoginActivity.this).getMarketId();

                        // Only one request is sent per click, and its response triggers the next
                        // click until all three stages are done.
                        if (TextUtils.isEmpty(marketId)) {
                            new AccountApi(LoginActivity.this, apiCallback)
                                    .fetchMarket(countryCode);
                        } else if (ProductRepository.loadProducts(LoginActivity.this).size() == 0) {
                            ProductRepository.requestProducts(LoginActivity.this, apiCallback);
                        } else {
                            // The login arguments go in the order email, password, market id.
                            new AccountApi(LoginActivity.this, apiCallback).login(new String[]{
                                    Utils.getText(emailField), Utils.getText(passwordField), marketId});
                        }
                    }
                    break;

                case R.id.create_account_button:
                    Intent intent = new Intent(LoginActivity.this, RegistrationActivity.class);
                    // Request code 1100 is matched in onActivityResult to pass a successful
                    // registration through.
                    startActivityForResult(intent, 1100);
                    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                    break;

                case R.id.skip_button:
                    // Skipping is stored as a preference and reported as RESULT_OK, the same
                    // result as a successful login.
                    AppSettings.setLoginSkip(LoginActivity.this, true);
                    setResult(RESULT_OK);
                    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                    finish();
                    break;

                case R.id.create_account:
                    MessageHelper.showAlertDialog(LoginActivity.this,
                        getString(R.string.why_create_account),
                        getString(R.string.why_create_account_description),
                        getString(android.R.string.ok), null, null, null);
                    break;

                case R.id.customer_support:
                    callCustomerSupport(LoginActivity.this);
                    break;
            }
        }
    };

    private void closeKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        if (getCurrentFocus() != null) {
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
            getCurrentFocus().clearFocus();
        }
    }

    private void initViews() {
        findViewById(R.id.tutorial_header_menu).setVisibility(View.INVISIBLE);
        View view = findViewById(R.id.tutorial_header_close);
        view.setVisibility(View.VISIBLE);
        view.setOnClickListener(clickListener);

        emailField = findViewById(R.id.email);
        passwordField = findViewById(R.id.password);

        findViewById(R.id.forget_password).setOnClickListener(clickListener);
        findViewById(R.id.tutorial_header_menu).setOnClickListener(clickListener);
        loginButton = findViewById(R.id.login);
        loginButton.setOnClickListener(clickListener);
        findViewById(R.id.create_account_button).setOnClickListener(clickListener);
        findViewById(R.id.skip_button).setOnClickListener(clickListener);
        findViewById(R.id.create_account).setOnClickListener(clickListener);

        // On a US device the built-in number always replaces the market's number, the same choice
        // callCustomerSupport makes. With no number, the control is dimmed and given no listener.
        String customerSupport = MarketStorage.loadMarket(this).getCustomerSupportPhone();
        if (CountryUtil.getCountryCode(this)
                .equalsIgnoreCase(getString(R.string.country_code_us))) {
            customerSupport = getString(R.string.customer_support_phone_no);
        }

        if (TextUtils.isEmpty(customerSupport)) {
            findViewById(R.id.customer_support).setAlpha(.3f);
        } else {
            findViewById(R.id.customer_support).setOnClickListener(clickListener);
        }
    }

    private void onLoginSuccess() {
        MessageHelper.showToast(this, getString(R.string.login_successful));
        setResult(RESULT_OK);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        finish();
    }

    /**
     * Opens the dialer with the support number chosen the same way as in initViews, adding a
     * "tel:" prefix when it is missing. ACTION_DIAL only fills in the number and does not place
     * the call. An empty number returns without doing anything.
     */
    public static void callCustomerSupport(Context context) {
        String customerSupport = MarketStorage.loadMarket(context).getCustomerSupportPhone();
        if (CountryUtil.getCountryCode(context)
                .equalsIgnoreCase(context.getString(R.string.country_code_us))) {
            customerSupport = context.getString(R.string.customer_support_phone_no);
        }

        if (TextUtils.isEmpty(customerSupport)) {
            return;
        }

        if (!customerSupport.startsWith("tel:")) {
            customerSupport = "tel:" + customerSupport;
        }
        context.startActivity(new Intent(Intent.ACTION_DIAL,
                Uri.parse(customerSupport)));
    }

    private boolean validateFields() {
        // Both the email and the password must be filled in.
        if (emailField != null && !Utils.isTextNotEmpty(emailField) &&
                passwordField != null && !Utils.isTextNotEmpty(passwordField)) {
            MessageHelper.showToast(getApplicationContext(), getString(R.string.please_enter_all_fields));
            return false;

        } else if (emailField != null && !Utils.isTextNotEmpty(emailField)) {
            MessageHelper.showToast(getApplicationContext(), getString(R.string.please_enter_email));
            return false;

        } else if (passwordField != null && !Utils.isTextNotEmpty(passwordField)) {
            MessageHelper.showToast(getApplicationContext(),
                    getString(R.string.please_enter_password));
            return false;
        }

        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A registration that finishes with RESULT_OK closes this screen too and passes the result
        // on to this screen's caller.
        if (resultCode == RESULT_OK && requestCode == 1100) {
            setResult(RESULT_OK);
            finish();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        initViews();
    }

    @Override
    protected void onResume() {
        // Refreshed on every resume, so a CA-to-US switch from an earlier attempt is undone when
        // the user comes back to this screen.
        countryCode = CountryUtil.getCountryCode(this);
        super.onResume();
    }
}
