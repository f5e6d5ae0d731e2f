/*
 * Tests logging in, creating an account and registering a tool against an ApiServer started per
 * test, whose accounts map the tests read and edit directly. Each test drives screens through the
 * Flow helpers. It types and taps, follows the intent the app started last and hands a finished
 * screen's result back to its parent, while await polls the main looper until background replies
 * have been handled. The checks cover toasts, screen results, the stored user, market and
 * products, and what the server recorded. The after-hook closes the server only in tests that
 * started one.
 */
package com.vallalor.tti.web;

import static com.vallalor.tti.web.Flow.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;

import com.obrenia.phoneworks.R;
import com.vallalor.tti.DeviceRegistrationActivity;
import com.vallalor.tti.MenuActivity;
import com.vallalor.tti.ThankYouActivity;
import com.vallalor.tti.accountdata.UserStorage;
import com.vallalor.tti.audio.ToolType;
import com.vallalor.tti.mode.ModeSelectionActivity;
import com.vallalor.tti.productdata.ProductRepository;
import com.vallalor.tti.regiondata.CountryUtil;
import com.vallalor.tti.run.ApiServer;
import com.vallalor.tti.settings.AppSettings;
import com.vallalor.tti.user.LoginActivity;
import com.vallalor.tti.user.RegistrationActivity;
import com.vallalor.tti.market.MarketStorage;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    /**
     * The laser distance measure's device id, used as the machine id extra and as the key for
     * stored product lookups.
     */
    private static final int LDM = ToolType.LDM.getDeviceId();
    /**
     * Stays null in tests that need no network, so stop() skips closing it.
     */
    private ApiServer api;

    @After
    public void stop() {
        // Closes the server so each test starts without the previous one's server.
        if (api != null) api.close();
    }

    /** Fills the form's address fields, then e-mail, password and its confirmation. */
    private static void fill(RegistrationActivity form, String... login) {
        // ids and values are parallel arrays: the six address fields get fixed values and the last
        // three take login[0] to login[2]. The login array must therefore hold at least three
        // items, and the four-item steps in formErrors pass their expected message as an unused
        // fourth item.
        int[] ids = {R.id.first_name, R.id.last_name, R.id.street_address, R.id.city, R.id.state, R.id.zip_code,
                R.id.registration_email, R.id.password, R.id.confirm_password};
        String[] values = {"Bo", "Berg", "Main St 1", "Berlin", "BE", "10115", login[0], login[1], login[2]};
        for (int i = 0; i < ids.length; i++) type(form, ids[i], values[i]);
    }

    private static CheckBox agreement(RegistrationActivity form) {
        // The lookup goes through the point4 container first, so it returns the checkbox inside
        // that container rather than the first match on the whole screen.
        return form.findViewById(R.id.email_pref_checkbox_point4).findViewById(R.id.email_pref_checkbox);
    }

    @Test
    public void loginFetchesMarketAndProductsThenStoresTheUserOrRefusesAWrongPassword() throws Exception {
        api = api();
        // Creates a US account on the server with this e-mail and password.
        api.account("ann@example.com", "secret12", "US");
        // Registrations whose serial numbers have no digits, or too many for an int, count as no tool.
        api.accounts.get("ann@example.com").getJSONArray("registrations")
                .put(new JSONObject().put("serial_number", "N/A")).put(new JSONObject().put("serial_number", "LDM-10000000000"));
        LoginActivity login = launch(LoginActivity.class, null).get();
        type(login, R.id.email, "ann@example.com");
        type(login, R.id.password, "wrong");
        tap(login, R.id.login);
        // The login reply is handled off the test thread, so await polls the looper until the
        // refusal toast appears.
        await(() -> "Invalid username or password".equals(toast()));
        // A refused login clears the password field.
        assertEquals("", text(login, R.id.password));
        // The US market and three products were fetched and stored even though this first login
        // was refused.
        assertEquals("m-us", MarketStorage.loadMarket(login).getMarketId());
        assertEquals(3, ProductRepository.loadProducts(login).size());

        type(login, R.id.password, "secret12");
        tap(login, R.id.login);
        // A successful login finishes the screen, which is why isFinishing serves as the
        // completion signal.
        await(login::isFinishing);
        assertEquals("Login successful", toast());
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertEquals("ann@example.com", UserStorage.loadUser(login).getEmail());
        // The stored token is the same one the server issued for this account.
        assertEquals(api.accounts.get("ann@example.com").getString("token"), UserStorage.loadUser(login).getToken());
        // Neither added registration yields a usable serial, so nothing is stored for the LDM.
        assertNull(UserStorage.findProduct(login, LDM));
    }

    @Test
    public void aCanadianWhoMistypesThePasswordOnceStillLogsInOnTheCanadianMarket() throws Exception {
        api = api();
        api.account("cal@example.com", "secret12", "CA");
        // Sets the user's country to Canada before the login screen opens.
        CountryUtil.setUserCountryCode(app(), "CA");
        LoginActivity login = launch(LoginActivity.class, null).get();
        type(login, R.id.email, "cal@example.com");
        type(login, R.id.password, "wrong");
        tap(login, R.id.login);
        await(() -> "Invalid username or password".equals(toast()));
        // Clears the earlier toast so the await below waits for a new one, not the refusal already
        // shown.
        ShadowToast.reset();
        type(login, R.id.password, "secret12");
        tap(login, R.id.login);
        await(() -> toast() != null);
        assertEquals("Login successful", toast());
        // The market stays the Canadian one after a refused attempt.
        assertEquals("m-ca", MarketStorage.loadMarket(login).getMarketId());
        assertEquals("cal@example.com", UserStorage.loadUser(login).getEmail());
    }

    @Test
    public void whyForgotSupportAndSkipRows() throws Exception {
        LoginActivity login = launch(LoginActivity.class, null).get();
        tap(login, R.id.create_account);
        assertEquals("An account lets you register your tools and keep your projects.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        tap(login, R.id.forget_password);
        // Forgot password opens the browser on the bundled reset page.
        assertEquals("https://www.example.com/account/forgot-password", next().getDataString());
        tap(login, R.id.customer_support);
        Intent dial = next();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // With no stored market, support dials the bundled number.
        assertEquals("tel:1-800-555-0100", dial.getDataString());
        tap(login, R.id.skip_button);
        // Skip stores the skip flag and closes the screen with RESULT_OK.
        assertTrue(AppSettings.isLoginSkip(login));
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());

        CountryUtil.setUserCountryCode(app(), "DE");
        MarketStorage.saveMarket(app(), new JSONObject().put("_id", "m-de").put("service_phone", "+49 30 5550100"));
        tap(launch(LoginActivity.class, null).get(), R.id.customer_support);
        // With a market stored that carries a service phone, support dials that number instead.
        // Each next() takes the next started intent in order, so earlier intents were consumed
        // above.
        assertEquals("tel:+49 30 5550100", next().getDataString());
    }

    @Test
    public void validFormCreatesTheAccountOnTheApiLogsInAndReturns() throws Exception {
        api = api();
        // A German user, so the server should receive the German market and the country name.
        CountryUtil.setUserCountryCode(app(), "DE");
        RegistrationActivity form = launch(RegistrationActivity.class, null).get();
        fill(form, "bo@example.com", "secret12", "secret12");
        agreement(form).setChecked(true);
        tap(form, R.id.sign_up);
        await(form::isFinishing);
        assertEquals("User registered successfully", toast());
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
        JSONObject account = api.accounts.get("bo@example.com");
        assertEquals("EN", account.getString("language"));
        assertEquals("m-de", account.getString("market_id"));
        assertEquals("Germany", account.getString("country"));
        // The user id stored on the phone is the one the server assigned to the new account.
        assertEquals(account.getString("user_id"), UserStorage.loadUser(form).getUserId());
    }

    @Test
    public void formErrorsShowOneAtATimeThenTheApisRefusal() throws Exception {
        api = api();
        // The e-mail is already taken, so the last submit below is refused by the server.
        api.account("bo@example.com", "secret12", "US");
        RegistrationActivity form = launch(RegistrationActivity.class, null).get();
        tap(form, R.id.sign_up);
        // An empty form gives the general message before any field-specific one.
        assertEquals("Please fill in all fields", toast());
        // Each row fixes the previous row's error, so each submit shows exactly the next check.
        // For example, the second row fails only the e-mail format, and the last row fails only
        // because the agreement box is still unticked.
        String[][] steps = {
                {"", "secret12", "secret12", "Please enter your email address"},
                {"bo", "secret12", "secret12", "Please enter a valid email address"},
                {"bo@example.com", "", "secret12", "Please enter your password"},
                {"bo@example.com", "secret12", "", "Please confirm your password"},
                {"bo@example.com", "secret12", "secret13", "Passwords do not match"},
                {"bo@example.com", "secret12", "secret12", "Please agree to the Terms and Conditions and the Privacy Policy."}};
        for (String[] step : steps) {
            fill(form, step);
            tap(form, R.id.sign_up);
            assertEquals(step[3], toast());
        }
        agreement(form).setChecked(true);
        tap(form, R.id.sign_up);
        // With every field valid, the server's own refusal text is shown.
        await(() -> "email has already been taken".equals(toast()));
        // The refused sign-up added no second account.
        assertEquals(1, api.accounts.size());
    }


    /**
     * Opens device registration for the LDM with the position, header and machine id extras the
     * screen reads.
     */
    private static DeviceRegistrationActivity registration() {
        return launch(DeviceRegistrationActivity.class, new Intent(app(), DeviceRegistrationActivity.class)
                .putExtra("bundle_position", 0).putExtra("bundle_header", "LDM").putExtra("bundle_machine_id", LDM)).get();
    }

    /** Taps Activate and logs in on the login screen it opens; returns that screen. */
    private static LoginActivity activateAndLogIn(DeviceRegistrationActivity registration) throws Exception {
        // With no stored user, Activate opens the login screen instead of registering directly.
        tap(registration, R.id.activate_device);
        LoginActivity login = follow(LoginActivity.class);
        type(login, R.id.email, "ann@example.com");
        type(login, R.id.password, "secret12");
        tap(login, R.id.login);
        await(login::isFinishing);
        return login;
    }

    /**
     * The registrations the server has recorded for the test account.
     */
    private JSONArray registrations() throws Exception {
        return api.accounts.get("ann@example.com").getJSONArray("registrations");
    }

    @Test
    public void menuOffersRegistrationThatLogsInSendsItAndGoesOnToTheTool() throws Exception {
        api = api();
        api.account("ann@example.com", "secret12", "US");
        MenuActivity menu = launch(MenuActivity.class, null).get();
        GridView grid = menu.findViewById(R.id.gridView);
        // The first grid item is the LDM, which opens its registration screen.
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        // Advances the main looper clock by five seconds so delayed work on the menu runs before
        // the started intent is read.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        DeviceRegistrationActivity reg = follow(DeviceRegistrationActivity.class);
        assertEquals("Laser Distance Measure", text(reg, R.id.device_header));
        assertEquals(R.drawable.tutorial_ldm_big, shadowOf(((ImageView) reg.findViewById(R.id.header_image)).getDrawable()).getCreatedFromResId());
        // The login result handed back lets the registration screen send the tool to the server
        // and open the thank-you screen.
        returnResult(activateAndLogIn(reg), reg);
        ThankYouActivity thanks = follow(ThankYouActivity.class);
        assertEquals("Thank you for registering your tool!\nIt is now activated.", text(thanks, R.id.thank_you));
        await(() -> UserStorage.findProduct(app(), LDM) != null);
        assertEquals("p-ldm-en", registrations().getJSONObject(0).getString("product_id"));
        // The server recorded the LDM product id and the serial number the app sends.
        assertEquals("1000", registrations().getJSONObject(0).getString("serial_number"));

        tap(thanks, R.id.done);
        returnResult(thanks, reg);
        // The results flow back from thank-you to registration to menu, and the menu then opens
        // mode selection with the LDM as module.
        returnResult(reg, menu);
        Intent mode = next();
        assertEquals(ModeSelectionActivity.class.getName(), mode.getComponent().getClassName());
        assertEquals(LDM, mode.getBundleExtra("bundle").getInt("module"));
    }

    @Test
    public void buyNowLearnMoreAndOfflineSkipOutsideEurope() throws Exception {
        // Stores a user and a product list locally, so this test needs no server.
        UserStorage.saveUser(app(), new JSONObject().put("user_id", "u9").put("token", "t"));
        // The JSON uses unquoted keys and single quotes, which org.json's parser accepts.
        ProductRepository.saveProductResponse(app(), new JSONObject("{result:[{_id:'p', model:'LDM-1000', videos:"
                + "[{title:'Measuring', description:'Measure a room', url:'https://www.example.com/videos/ldm-room'}]}]}"));
        DeviceRegistrationActivity reg = registration();
        tap(reg, R.id.buy_now);
        assertEquals("https://www.example.com/buy/laser-distance-measure", next().getDataString());
        tap(reg, R.id.learn_more);
        // Learn More lists the product's videos by description in a dialog.
        pick("Measure a room");
        assertEquals("https://www.example.com/videos/ldm-room", next().getDataString());

        offline();
        tap(reg, R.id.activate_device);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("No internet connection. Do you want to skip the activation?", shadowOf(ask).getMessage().toString());
        // Accepting the offline prompt skips activation and goes straight to the thank-you screen.
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(ThankYouActivity.class.getName(), next().getComponent().getClassName());
        // The skipped tool is stored by its device id as a string.
        assertEquals(Collections.singleton("" + LDM), AppSettings.getSkippedProductIds(app()));
        CountryUtil.setUserCountryCode(app(), "DE");
        // For a German user, Buy Now is hidden.
        assertEquals(View.GONE, registration().findViewById(R.id.buy_now).getVisibility());
    }

    @Test
    public void aRefusedTokenLogsInOnceToResendAndARegisteredToolNeedsNoSecondActivation() throws Exception {
        api = api();
        api.account("ann@example.com", "secret12", "US");
        DeviceRegistrationActivity reg = registration();
        LoginActivity login = activateAndLogIn(reg);
        // The same account logs in on another phone, so the token stored here is refused.
        HttpURLConnection other = (HttpURLConnection) new URL(api.url() + "/api/login?email=ann%40example.com&password=secret12&market_id=m-us").openConnection();
        other.setRequestMethod("POST");
        // A 200 here means the other login succeeded, leaving the token stored on this phone
        // refused.
        assertEquals(200, other.getResponseCode());
        // With the refused token, the registration logs in once more and resends, then still
        // reaches the thank-you screen.
        returnResult(login, reg);
        assertEquals(ThankYouActivity.class.getName(), next().getComponent().getClassName());
        await(() -> UserStorage.findProduct(app(), LDM) != null);
        // Gives about 300 ms more for replies to be handled, so a repeated send would show up as a
        // second registration.
        for (int i = 0; i < 30; i++) {
            Thread.sleep(10);
            idle();
        }
        assertEquals(1, registrations().length());

        // Clears the stored user so Activate asks for login again.
        UserStorage.saveUser(app(), new JSONObject());
        reg = registration();
        returnResult(activateAndLogIn(reg), reg);
        // The server already has this tool, so the result only flags it as registered.
        assertTrue(shadowOf(reg).getResultIntent().getBooleanExtra("bundle_isDeviceRegistered", false));
        // No thank-you screen is started, and the server still holds one registration.
        assertNull(next());
        assertEquals(1, registrations().length());
    }
}
