/*
 * Tests the settings screens, the menu, regional defaults, feedback, legal pages and manuals
 * through the Flow helpers. Choices are made by tapping rows and picking from dialogs or list
 * screens. They are then checked through AppSettings, CountryUtil and MarketStorage, through the
 * intents the app starts, and by reopening screens. Several cases compare stored market or product
 * data with bundled defaults, European with other countries, and online with offline.
 */
package com.vallalor.tti.web;

import static com.vallalor.tti.web.Flow.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Intent;
import android.media.MediaRecorder;
import android.telephony.TelephonyManager;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;

import com.obrenia.phoneworks.R;
import com.vallalor.tti.DeviceRegistrationActivity;
import com.vallalor.tti.LaserWarningActivity;
import com.vallalor.tti.MenuActivity;
import com.vallalor.tti.WebViewActivity;
import com.vallalor.tti.audio.ToolType;
import com.vallalor.tti.productdata.ProductRepository;
import com.vallalor.tti.regiondata.CountryUtil;
import com.vallalor.tti.run.ApiServer;
import com.vallalor.tti.settings.AppSettings;
import com.vallalor.tti.settings.SettingsActivity;
import com.vallalor.tti.tools.ldm.LDMSettingsActivity;
import com.vallalor.tti.tools.moisture.MaterialActivity;
import com.vallalor.tti.tools.stud.StudSettingsActivity;
import com.vallalor.tti.user.LoginActivity;
import com.vallalor.tti.market.MarketStorage;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.io.File;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SettingsPagesTest {

    /**
     * The prefix the app puts before a PDF link so the web view shows it in an embedded document
     * viewer; the expected links are this prefix plus a path.
     */
    private static final String VIEWER = "http://docs.google.com/gview?embedded=true&url=https://www.example.com/";

    /**
     * Feedback opens a chooser, so the recipients are read from the intent wrapped inside it.
     */
    private static String[] mailTo() {
        Intent chooser = next();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringArrayExtra(Intent.EXTRA_EMAIL);
    }

    @Test
    public void choicesAreStoredAndShownOnReturnAndBasicModeHidesHistory() {
        ActivityController<MenuActivity> menu = launch(MenuActivity.class, null);
        tap(menu.get(), R.id.settings);
        // The settings screen is launched from the intent the menu tap started.
        ActivityController<SettingsActivity> screen = launch(SettingsActivity.class, next());
        SettingsActivity s = screen.get();
        tap(s, R.id.settings_temperature);
        pick("Celsius");
        tap(s, R.id.settings_unitsOfMeasure);
        pick("Metric");
        tap(s, R.id.settings_mode);
        pick("Basic");
        tap(s, R.id.settings_saveToCamera);
        // Tapping the save-to-album box stores nothing yet, because it first asks for a
        // permission.
        assertFalse(AppSettings.isSaveToPhotoAlbum(s));
        ShadowActivity.PermissionsRequest asked = shadowOf(s).getLastRequestedPermission();
        shadowOf(s.getApplication()).grantPermissions(asked.requestedPermissions);
        // Grants the asked permission and reports it with result 0, the platform's granted value,
        // so the box is then stored as on.
        s.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{0});
        for (int box : new int[]{R.id.settings_hideProject, R.id.settings_timestamp, R.id.settings_tutorial}) tap(s, box);
        ((Spinner) s.findViewById(R.id.audioSourceSpinner)).setSelection(2);
        // The audio source is still unset (-1) while the screen is open.
        assertEquals(-1, AppSettings.getRecordingAudioSource(s));
        tap(s, R.id.settings_back);
        screen.pause().stop().destroy();

        // Leaving and destroying the screen stores the picked source as MIC.
        assertEquals(MediaRecorder.AudioSource.MIC, AppSettings.getRecordingAudioSource(s));
        assertEquals(AppSettings.TemperatureType.CELSIUS, AppSettings.getTemperatureType(s));
        SettingsActivity again = launch(SettingsActivity.class, null).get();
        // Reopening shows the stored choices and the app version.
        assertEquals(Arrays.asList("Celsius", "Metric", "Basic", "1.0"), Arrays.asList(text(again, R.id.settings_temperature),
                text(again, R.id.settings_unitsOfMeasure), text(again, R.id.settings_mode), text(again, R.id.settings_version)));
        int[] boxes = {R.id.settings_saveToCamera, R.id.settings_hideProject, R.id.settings_timestamp, R.id.settings_tutorial};
        // After one tap each, hide project ends up on and the timestamp and tutorial boxes end up
        // off.
        boolean[] expected = {true, true, false, false};
        for (int i = 0; i < boxes.length; i++) assertEquals(expected[i], ((CheckBox) again.findViewById(boxes[i])).isChecked());
        assertEquals("MIC", ((Spinner) again.findViewById(R.id.audioSourceSpinner)).getSelectedItem().toString());
        // Pausing and resuming the menu makes it reread the mode, and Basic hides the history
        // button.
        menu.pause().resume();
        assertEquals(View.GONE, menu.get().findViewById(R.id.history).getVisibility());
    }

    @Test
    public void aToolsSaveToAlbumBoxStoresBothCheckingAndUnchecking() {
        // The permission is granted up front, so each tap stores its state at once.
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        LDMSettingsActivity ldm = launch(LDMSettingsActivity.class, null).get();
        tap(ldm, R.id.ldm_settings_saveToCamera);
        assertTrue(AppSettings.isSaveToPhotoAlbumLDM(ldm));
        tap(ldm, R.id.ldm_settings_saveToCamera);
        assertFalse(AppSettings.isSaveToPhotoAlbumLDM(ldm));
    }

    @Test
    @Config(qualifiers = "de-rDE")
    public void withoutASimTheLocaleSetsTheCountryAndBritishAndGreekSimsAreInEurope() {
        ShadowTelephonyManager sim = shadowOf(app().getSystemService(TelephonyManager.class));
        // With an empty SIM country, the German locale decides the country, giving Celsius.
        sim.setSimCountryIso("");
        assertEquals("Celsius", text(launch(SettingsActivity.class, null).get(), R.id.settings_temperature));
        // British and Greek SIM codes also give Celsius, the European default.
        for (String code : new String[]{"gb", "gr"}) {
            sim.setSimCountryIso(code);
            assertEquals("Celsius", text(launch(SettingsActivity.class, null).get(), R.id.settings_temperature));
        }
    }

    @Test
    public void regionRowStoresTheCountryThatSetsEuropeanDefaultsWarningsAndLaserPointer() {
        MenuActivity menu = launch(MenuActivity.class, null).get();
        SettingsActivity s = launch(SettingsActivity.class, null).get();
        // With no country chosen, the temperature starts as Fahrenheit.
        assertEquals("Fahrenheit", text(s, R.id.settings_temperature));
        tap(s, R.id.rl_region);
        MaterialActivity regions = follow(MaterialActivity.class);
        ListView list = regions.findViewById(R.id.meterial_list_view);
        // The region list holds every supported country plus two further rows.
        assertEquals(CountryUtil.getSupportedCountryCodes().size() + 2, list.getCount());
        pick(list, "Germany");
        // Back finishes the list screen with its result, which is then handed to settings.
        regions.onBackPressed();
        returnResult(regions, s);

        assertEquals("DE", CountryUtil.getUserCountryCode(s));
        assertTrue(CountryUtil.isSupportedCountry(s));
        assertEquals(AppSettings.UnitOfMeasure.METRIC, AppSettings.getUnitOfMeasure(s));
        assertEquals(AppSettings.TemperatureType.CELSIUS, AppSettings.getTemperatureType(s));
        LaserWarningActivity warning = launch(LaserWarningActivity.class, new Intent(app(), LaserWarningActivity.class)
                .putExtra("MODEL NUMBER ES", ToolType.LDM.getDeviceId())).get();
        ImageView image = warning.findViewById(R.id.iv_warning_image);
        // With Germany chosen, the LDM warning shows its GB image.
        assertEquals(R.drawable.device_warning_ldm_gb, shadowOf(image.getDrawable()).getCreatedFromResId());
        GridView grid = menu.findViewById(R.id.gridView);
        grid.performItemClick(grid.getChildAt(1), 1, 1);
        idle();
        // After the change, tapping the second menu item starts no screen.
        assertNull(next());
    }

    @Test
    public void logoutRowLogsInAgainAndClearsTheSession() {
        SettingsActivity s = launch(SettingsActivity.class, null).get();
        AppSettings.setLoginSkip(s, true);
        // Sets both flags that logout is expected to clear.
        AppSettings.addSkippedProductId(s, "1");
        tap(s, R.id.settings_logout);
        LoginActivity login = follow(LoginActivity.class);
        tap(login, R.id.skip_button);
        returnResult(login, s);
        assertFalse(AppSettings.isLoginSkip(s));
        assertTrue(AppSettings.getSkippedProductIds(s).isEmpty());
        // Returning from the login screen clears the skip flag and skipped ids and closes
        // settings.
        assertTrue(s.isFinishing());
    }

    @Test
    public void feedbackMailsTheMarketOrBundledAddressAndOpensTheLanguagesTroubleshootingPdf() throws Exception {
        MenuActivity menu = launch(MenuActivity.class, null).get();
        tap(menu, R.id.menu_feedback);
        pick("Send Feedback");
        // With no stored market, feedback goes to the bundled address.
        assertArrayEquals(new String[]{"feedback@example.com"}, mailTo());
        MarketStorage.saveMarket(app(), new JSONObject().put("_id", "m-ca").put("service_email", "service.ca@example.com"));
        SettingsActivity settings = launch(SettingsActivity.class, null).get();
        tap(settings, R.id.settings_feedback);
        pick("Send Feedback");
        // A stored market's service e-mail takes over from the bundled one.
        assertArrayEquals(new String[]{"service.ca@example.com"}, mailTo());
        tap(settings, R.id.settings_feedback);
        pick("Troubleshooting Tips");
        Intent pdf = next();
        assertEquals("application/pdf", pdf.getType());
        assertTrue(pdf.getDataString().matches("content://com\\.obrenia\\.phoneworks/.*/tst/english\\.pdf"));
        // The PDF is copied into the app's files under tst and shared through a content URI under
        // the app's authority.
        assertTrue(new File(app().getFilesDir(), "tst/english.pdf").length() > 0);

        // In Europe without a market address, and on a French phone
        MarketStorage.saveMarket(app(), new JSONObject());
        CountryUtil.setUserCountryCode(app(), "FR");
        // The new qualifiers apply to screens launched after this line, so the menu below picks
        // the French PDF.
        RuntimeEnvironment.setQualifiers("fr");
        menu = launch(MenuActivity.class, null).get();
        tap(menu, R.id.menu_feedback);
        pick("Send Feedback");
        // In Europe with an empty market, the European bundled feedback address is used.
        assertArrayEquals(new String[]{"feedback.eu@example.com"}, mailTo());
        tap(menu, R.id.menu_feedback);
        pick("Troubleshooting Tips");
        assertTrue(next().getDataString().endsWith("/tst/french.pdf"));
    }

    @Test
    public void privacyAndTermsOpenTheMarketPdfInTheWebPageElseTheBundledLink() throws Exception {
        SettingsActivity settings = launch(SettingsActivity.class, null).get();
        tap(settings, R.id.rl_terms_and_cond);
        Intent browser = next();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // With no market stored, the terms row opens the bundled link in the browser.
        assertEquals("https://www.example.com/terms-and-conditions", browser.getDataString());
        MarketStorage.saveMarket(app(), new JSONObject().put("_id", "m-de")
                .put("privacy_pdf", "https://www.example.com/de/privacy.pdf").put("agreement_pdf", "https://www.example.com/de/terms.pdf"));
        tap(settings, R.id.rl_privacy_policy);
        WebView web = follow(WebViewActivity.class).findViewById(R.id.vallalor_nation_webView);
        // With market PDFs stored, the privacy row opens the app's web view with the viewer prefix
        // plus the market's PDF.
        assertEquals(VIEWER + "de/privacy.pdf", shadowOf(web).getLastLoadedUrl());
        WebViewClient client = shadowOf(web).getWebViewClient();
        client.onPageStarted(web, VIEWER + "de/privacy.pdf", null);
        // The page-start callback shows a loading dialog, and page-finish dismisses it.
        ProgressDialog loading = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        assertEquals("Loading…", shadowOf(loading).getMessage().toString());
        client.onPageFinished(web, VIEWER + "de/privacy.pdf");
        assertFalse(loading.isShowing());

        offline();
        tap(settings, R.id.rl_terms_and_cond);
        WebViewActivity page = follow(WebViewActivity.class);
        // Offline, the web view screen still opens with its link, but it shows a network toast and
        // loads nothing.
        assertEquals("Please check your network connection.", toast());
        assertEquals(VIEWER + "de/terms.pdf", page.getIntent().getStringExtra("WebLink"));
        assertNull(shadowOf((WebView) page.findViewById(R.id.vallalor_nation_webView)).getLastLoadedUrl());
    }

    @Test
    public void manualAndVideosComeFromTheChosenLanguageInEuropeAndFromStoredProductsElsewhere() throws Exception {
        // Started here because the manual and videos in the chosen language come from the server.
        ApiServer api = api();
        CountryUtil.setUserCountryCode(app(), "DE");
        tap(launch(StudSettingsActivity.class, null).get(), R.id.rl_manual);
        pick((ListView) follow(MaterialActivity.class).findViewById(R.id.meterial_list_view), "German");
        // The manual link arrives in a server reply, so the test waits until a screen has been
        // started.
        await(() -> shadowOf(app()).peekNextStartedActivity() != null);
        assertEquals(VIEWER + "manuals/sf-de.pdf", follow(WebViewActivity.class).getIntent().getStringExtra("WebLink"));
        tap(launch(DeviceRegistrationActivity.class, new Intent(app(), DeviceRegistrationActivity.class)
                .putExtra("bundle_machine_id", 1)).get(), R.id.learn_more);
        pick((ListView) follow(MaterialActivity.class).findViewById(R.id.meterial_list_view), "German");
        // The video list appears after the reply, so the test waits for the dialog before picking
        // the German title.
        await(() -> ShadowDialog.getLatestDialog() != null);
        pick("Einen Raum messen");
        assertEquals("https://www.example.com/videos/ldm-de", next().getDataString());

        CountryUtil.setUserCountryCode(app(), "US");
        ProductRepository.saveProductResponse(app(), new JSONObject("{result:[{_id:'p', model:'LDM-1000', manuals:"
                + "[{pdf:{url:'https://www.example.com/manuals/ldm-en.pdf'}}]}]}"));
        tap(launch(LDMSettingsActivity.class, null).get(), R.id.rl_manual);
        assertEquals(VIEWER + "manuals/ldm-en.pdf", follow(WebViewActivity.class).getIntent().getStringExtra("WebLink"));
        // Closed here because this class has no after-hook.
        api.close();
    }

    @Test
    public void manualNotAvailableWithoutAStoredProductOrManualOrNetwork() throws Exception {
        StudSettingsActivity stud = launch(StudSettingsActivity.class, null).get();
        tap(stud, R.id.rl_manual);
        // With no stored products, the manual row only shows a toast.
        assertEquals("Manual not available", toast());
        ProductRepository.saveProductResponse(app(), new JSONObject("{result:[{_id:'p', model:'SF-5500', manuals:[]}]}"));
        tap(stud, R.id.rl_manual);
        // A stored product with an empty manual list gives a different message.
        assertEquals("The manual is not available right now.", toast());
        offline();
        tap(stud, R.id.rl_manual);
        // Offline, the network message is shown instead.
        assertEquals("Please check your network connection.", toast());
        // None of the three taps started a screen.
        assertNull(next());
    }
}
