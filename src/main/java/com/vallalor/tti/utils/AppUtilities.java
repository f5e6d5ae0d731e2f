/*
 * Static helpers for an Android app: private storage folders, bitmap capture, merging, rotation
 * and saving, unit and text formatting, audio and network queries, and intents for sharing,
 * feedback email, manuals and tutorials. For images, decodeScreenshot pairs a photo with its
 * "-screenshot.png" overlay through toScreenshotPath and merges them with overlayBitmaps.
 * saveBitmapAsync or saveBitmapToFile then write the result on the AsyncTask thread pool and pass
 * the path to a StringCallback on the main thread. The only shared mutable state is the static
 * scaleMatrix used by fitBitmapToScreen. The feedback dialog copies the bundled troubleshooting
 * PDFs into the "tst" folder before it opens one.
 */
package com.vallalor.tti.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.text.style.RelativeSizeSpan;
import android.text.style.SuperscriptSpan;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.Toast;

import com.vallalor.tti.LaserWarningActivity;
import com.vallalor.tti.SettingsBaseActivity;
import com.vallalor.tti.audio.ToolType;
import com.vallalor.tti.market.MarketStorage;
import com.vallalor.tti.productdata.Manual;
import com.vallalor.tti.productdata.Product;
import com.vallalor.tti.productdata.ProductRepository;
import com.vallalor.tti.regiondata.CountryUtil;
import com.vallalor.tti.settings.AppSettings;
import com.vallalor.tti.toast.MessageHelper;
import com.vallalor.tti.tutorial.TutorialActivity;
import com.obrenia.phoneworks.R;
import app.account.api.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Holds only static methods; nothing here keeps per-instance state.
 */
public class AppUtilities {

    /**
     * Reused by every fitBitmapToScreen call, which resets it first so no earlier scale or
     * rotation carries over.
     */
    private static final Matrix scaleMatrix = new Matrix();

    /**
     * Context.getDir adds an "app_" prefix and creates the folder if needed, so the result is a
     * private "app_RYOBIAPP" folder under the app's data directory.
     */
    public static File getAppDir(Context context) {
        return context.getDir("RYOBIAPP", Context.MODE_PRIVATE);
    }

    /**
     * Formatter.formatIpAddress turns the packed int gateway address from the current Wi-Fi DHCP
     * lease into dotted form.
     */
    public static String getGatewayIp(Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();
        return Formatter.formatIpAddress(dhcpInfo.gateway);
    }

    /**
     * Font size scales with screen density, so the 12 used here is in density-independent units:
     * at density 2.0 the text is 24 px.
     */
    public static Bitmap captureScreenshot(Context context, View view, View timestamp) {
        float scale = context.getResources().getDisplayMetrics().density;

        view.buildDrawingCache();
        Bitmap bitmap = Bitmap.createBitmap(view.getDrawingCache());

        // With no timestamp view the captured bitmap is returned as it is, with no text drawn on
        // it.
        if (timestamp == null) {
            return bitmap;
        }

        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        paint.setColor(Color.WHITE);
        paint.setTextSize(12 * scale);
        // Only the timestamp view's position is used, as the text anchor; drawText treats the y
        // value as the text baseline.
        canvas.drawText(getTimestamp(), timestamp.getX(), timestamp.getY(), paint);

        view.destroyDrawingCache();
        return bitmap;
    }

    /**
     * Maps a photo path such as "img.jpeg" to its overlay path "img-screenshot.png"; a path
     * without ".jpeg" comes back unchanged, and null or empty input is returned as given.
     */
    public static String toScreenshotPath(String filePath) {
        if (TextUtils.isEmpty(filePath)) {
            return filePath;
        }

        return filePath.replace(".jpeg", "-screenshot.png");
    }

    /**
     * The path must contain a '.', because lastIndexOf then returns -1 and substring throws;
     * "/x/photo.png" gives "Shared/share.png", so each share reuses one fixed file name per
     * extension.
     */
    public static File getShareFile(String filePath, Context context) {
        File directory = getNamedDir(context, "Shared");
        String extension = filePath.substring(filePath.lastIndexOf('.'));
        return new File(directory.getAbsolutePath() + File.separator + "share" + extension);
    }

    /**
     * Moves the view toward actionView while it shrinks and fades, all over 500 ms; passing true
     * to AnimationSet makes the three parts share one interpolator.
     */
    public static AnimationSet createMoveAnimation(View view, View actionView, Animation.AnimationListener listener) {
        // Integer division happens before widening to float, so a width of 101 gives a margin of
        // 50.
        float margin = actionView.getWidth() / 2;
        TranslateAnimation translateAnimation = new TranslateAnimation(0, actionView.getX() - view.getX() + margin, 0, actionView.getY() - view.getY() + margin);
        translateAnimation.setDuration(500);

        ScaleAnimation scaleAnimation = new ScaleAnimation(1.0f, -0.1f, 1.0f, -0.1f);
        scaleAnimation.setDuration(500);

        AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0.1f);
        alphaAnimation.setDuration(500);

        AnimationSet animationSet = new AnimationSet(true);
        animationSet.addAnimation(scaleAnimation);
        animationSet.addAnimation(alphaAnimation);
        animationSet.addAnimation(translateAnimation);

        animationSet.setAnimationListener(listener);

        return animationSet;
    }

    /**
     * Uses a 12-hour clock: "hh" is the hour from 01 to 12 and "aa" adds the AM/PM marker, for
     * example "03.07.2021 02:05:09 PM".
     */
    @SuppressLint("SimpleDateFormat")
    public static String getTimestamp() {
        return new SimpleDateFormat("MM.dd.yyyy hh:mm:ss aa").format(new Date());
    }

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        // With no active network, getActiveNetworkInfo returns null and this reports false.
        return activeNetwork != null && activeNetwork.isConnected();
    }

    /**
     * Checks only for a wired headset, not Bluetooth audio.
     */
    public static boolean isHeadsetPlugged(Context context) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        return audioManager.isWiredHeadsetOn();
    }

    /**
     * params[0] must be the photo path; the overlay is decoded from the derived "-screenshot.png"
     * path and drawn on top of the photo.
     */
    private static Bitmap decodeScreenshot(Object... params) {
        Bitmap screenshot = BitmapFactory.decodeFile(toScreenshotPath((String) params[0]));
        Bitmap photo = BitmapFactory.decodeFile((String) params[0]);

        return overlayBitmaps(screenshot, photo);
    }

    /**
     * Rounds to at most two decimals by formatting and parsing again: 1 m gives 3.28084, formatted
     * "3.28" and parsed back to 3.28. The English number format keeps '.' as separator, which
     * parseDouble needs.
     */
    public static double metersToFeet(double meters) {
        return Double.parseDouble(createDecimalFormat("#.##").format(meters * 3.280840));
    }

    public static void sendFeedbackEmail(Context context) {
        // A feedback address stored with the market data wins; the string resources are used only
        // when it is empty.
        String emailRecipient = MarketStorage.loadMarket(context).getFeedbackEmail();

        if (TextUtils.isEmpty(emailRecipient)) {
            if (CountryUtil.isSupportedCountry(context)) {
                emailRecipient = context.getString(R.string.feedback_recipient_europe);
            } else {
                emailRecipient = context.getString(R.string.feedback_recipient);
            }
        }

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");

        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{emailRecipient});
        // Subject is the app name, its version name and "Feedback"; the body starts with the
        // device details from buildDeviceInfo.
        intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.app_name) + " " + getAppVersionName(context) + " Feedback");
        intent.putExtra(Intent.EXTRA_TEXT, buildDeviceInfo(context).toString());

        context.startActivity(Intent.createChooser(intent, "Send email..."));
    }

    /**
     * Shows a long toast when no product matches the model number; otherwise openManualEntries
     * does the network check and picks the manual.
     */
    public static void openManual(Context context, int modelNumber) {
        Product product = ProductRepository.getProductByType(context, modelNumber);

        if (product != null) {
            openManualEntries(context, product.getManuals());
        } else {
            Toast.makeText(context, context.getString(R.string.manual_not_available), Toast.LENGTH_LONG).show();
        }
    }

    public static void openManualItem(Context context, Product productItem) {
        openManualEntries(context, productItem.getManuals());
    }

    /**
     * Empty or null URLs are ignored; startActivity throws ActivityNotFoundException if no app can
     * view the URI.
     */
    public static void openUrl(Context context, String url) {
        if (TextUtils.isEmpty(url)) {
            return;
        }

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        context.startActivity(intent);
    }

    /**
     * Output size comes from the foreground if present, else from the background; when both are
     * null or zero-sized the result is null.
     */
    public static Bitmap overlayBitmaps(Bitmap foreground, Bitmap background) {
        int w = 0;
        int h = 0;

        if (foreground != null) {
            w = foreground.getWidth();
            h = foreground.getHeight();
        } else if (background != null) {
            w = background.getWidth();
            h = background.getHeight();
        }

        if (w == 0 || h == 0) {
            return null;
        }

        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();

        if (background != null) {
            canvas.drawBitmap(background, 0, 0, paint);
            // Inputs are recycled after drawing, so callers must not use either bitmap after this
            // call.
            background.recycle();
        } else {
            // With no background, the canvas is filled with a fixed solid colour before the
            // foreground is drawn on it.
            bitmap.eraseColor(Color.rgb(57, 66, 63));
        }

        if (foreground != null) {
            canvas.drawBitmap(foreground, 0, 0, paint);
            foreground.recycle();
        }

        return bitmap;
    }

    /**
     * Scales width to the screen height and height to the screen width, then rotates. For a
     * 1920x1080 bitmap on a 1080x1920 screen the scales are 1 and 1, and a 90 degree turn gives
     * 1080x1920. Scaling is skipped when the width already equals the screen width.
     */
    public static Bitmap fitBitmapToScreen(Context context, Bitmap bitmap, float rotation) {
        scaleMatrix.reset();

        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] screenSize = getScreenSize(context);

        if (w != screenSize[0]) {
            scaleMatrix.postScale((float) screenSize[1] / w, (float) screenSize[0] / h);
        }

        scaleMatrix.postRotate(rotation);
        return Bitmap.createBitmap(bitmap, 0, 0, w, h, scaleMatrix, true);
    }

    /**
     * Null or recycled input gives null rather than throwing; filtering is off, which suits exact
     * multiples of 90 degrees.
     */
    public static Bitmap rotateBitmap(Bitmap bitmap, float rotation) {
        if (bitmap == null || bitmap.isRecycled()) {
            return null;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(rotation);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);
    }

    public static float roundFloat(float value, int precision) {
        BigDecimal bigDecimal = new BigDecimal(Float.toString(value));
        bigDecimal = bigDecimal.setScale(precision, BigDecimal.ROUND_HALF_UP);
        return bigDecimal.floatValue();
    }

    /**
     * Writes a copy turned by 90 degrees on the thread pool, then reports the path to the callback
     * on the main thread.
     */
    public static void saveBitmapAsync(final Context context, final Bitmap bitmap, final String path, final StringCallback callback, final boolean isBorder) {
        new AsyncTask<Object, Void, Void>() {
            @Override
            protected Void doInBackground(Object... params) {
                try {
                    // Every bitmap saved here is turned 90 degrees first, so callers pass the
                    // image in its unrotated orientation.
                    Bitmap rotatedBitmap = rotateBitmap(bitmap, 90);

                    if (rotatedBitmap == null) {
                        // A null or recycled source ends the task early; onPostExecute still runs
                        // and passes the path to the callback.
                        return null;
                    }

                    Bitmap.CompressFormat compressFormat;
                    int quality;

                    // The extension picks the encoder: ".jpeg" gives JPEG at full quality,
                    // anything else PNG. PNG is lossless and ignores the quality value.
                    if (path.endsWith(".jpeg")) {
                        compressFormat = Bitmap.CompressFormat.JPEG;
                        quality = 100;
                    } else {
                        compressFormat = Bitmap.CompressFormat.PNG;
                        quality = 40;
                    }

                    FileOutputStream fileout = new FileOutputStream(new File(path));

                    if (rotatedBitmap != null) {
                        rotatedBitmap.compress(compressFormat, quality, fileout);
                    }
                    fileout.flush();
                    fileout.close();

                    // Files under this private app directory prefix are not handed to
                    // MediaScanner; any other path is.
                    if (!path.contains("/data/data/com.obrenia.tti/app_RYOBIAPP")) {
                        new MediaScanner(context, path);
                    }
                } catch (FileNotFoundException e) {
                    e.getMessage();
                } catch (IOException e1) {
                    e1.getMessage();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                if (callback != null) {
                    // Runs on the main thread after doInBackground, even when writing failed and
                    // the error was swallowed.
                    callback.onResult(path);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Same as saveBitmapAsync but writes the bitmap without rotating it; a null bitmap still
     * creates an empty file.
     */
    public static void saveBitmapToFile(final Context context, final Bitmap bitmap, final String path, final StringCallback callback) {
        new AsyncTask<Object, Void, Void>() {
            @Override
            protected Void doInBackground(Object... params) {
                try {
                    Bitmap.CompressFormat compressFormat;
                    int quality;

                    if (path.endsWith(".jpeg")) {
                        compressFormat = Bitmap.CompressFormat.JPEG;
                        quality = 100;
                    } else {
                        compressFormat = Bitmap.CompressFormat.PNG;
                        quality = 40;
                    }
                    FileOutputStream fileout = new FileOutputStream(new File(path));

                    if (bitmap != null) {
                        bitmap.compress(compressFormat, quality, fileout);
                    }
                    fileout.flush();
                    fileout.close();

                    if (!path.contains("/data/data/com.obrenia.tti/app_RYOBIAPP")) {
                        new MediaScanner(context, path);
                    }
                } catch (FileNotFoundException e) {
                    e.getMessage();
                } catch (IOException e1) {
                    e1.getMessage();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                if (callback != null) {
                    callback.onResult(path);
                }
            }

        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Decodes and merges the photo at sourcePath with its overlay off the main thread, then saves
     * the result to destinationPath.
     */
    public static void loadAndSaveBitmap(final Context context, final String sourcePath, final String destinationPath, final StringCallback callback) {
        new AsyncTask<Void, Void, Bitmap>() {

            @Override
            protected Bitmap doInBackground(Void... params) {
                return decodeScreenshot(sourcePath);
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                // The callback is called without a null check here, so it is required. When
                // nothing could be decoded it still gets the destination path, though no file was
                // written.
                if (bitmap == null) {
                    callback.onResult(destinationPath);
                } else {
                    // Starts a second background task; the saved image is therefore turned 90
                    // degrees relative to the merged bitmap.
                    AppUtilities.saveBitmapAsync(context, bitmap, destinationPath, callback, false);
                }
                super.onPostExecute(bitmap);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Passes the path and the context as task parameters in that order, because decodeScreenshot
     * reads params[0] as the path and the context is read back from params[1].
     */
    public static void saveImageToGallery(final Context context, String path) {
        new AsyncTask<Object, Void, Void>() {
            @Override
            protected Void doInBackground(Object... params) {
                Bitmap bitmap = decodeScreenshot(params);

                if (bitmap != null) {
                    MediaSaver.saveBitmap(bitmap, (Context) params[1], "PhoneWorks");
                }
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, path, context);
    }

    /**
     * Parameters are passed in the order context, path, rotate, matching the indexes read in
     * doInBackground.
     */
    public static void scaleAndSaveImage(Context context, String photoPath, boolean rotate) {
        new AsyncTask<Object, Void, Void>() {

            @Override
            protected Void doInBackground(Object... params) {
                if (TextUtils.isEmpty((String) params[1])) {
                    return null;
                }
                File file = new File((String) params[1]);

                // A missing file ends the task quietly with no save and no callback.
                if (!file.exists()) {
                    return null;
                }

                Context context = (Context) params[0];

                Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
                Point size = new Point();
                display.getSize(size);
                Bitmap bitmap = BitmapFactory.decodeFile((String) params[1]);

                if (bitmap != null) {
                    // When rotate is true the bitmap is scaled to screen width by height;
                    // otherwise to height by width, both from the current display size.
                    if ((Boolean) params[2]) {
                        bitmap = Bitmap.createScaledBitmap(bitmap, size.x, size.y, true);
                    } else {
                        bitmap = Bitmap.createScaledBitmap(bitmap, size.y, size.x, true);
                    }
                    // Overwrites the source file, and because saveBitmapAsync rotates by 90
                    // degrees, each call leaves the stored image turned a quarter turn.
                    saveBitmapAsync(context, bitmap, (String) params[1], null, (Boolean) params[2]);
                }
                return null;

            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, context, photoPath, rotate);
    }

    /**
     * Sets the music stream with no flags, so no volume UI is shown; the valid range runs from 0
     * to getMaxVolume.
     */
    public static void setVolume(Context context, int volume) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
    }

    /**
     * Children are deleted before their directory because File.delete fails on a directory that is
     * not empty.
     */
    public static final void deleteRecursively(File file) {
        if (file.isDirectory()) {
            for (File child : file.listFiles()) {
                deleteRecursively(child);
            }
        }
        file.delete();
    }

    /**
     * Scans the installed packages for the Facebook app; if found, the single image URI is sent to
     * it through a chooser, otherwise a long toast asks to install it.
     */
    public static void shareToFacebook(String filePath, Context context) {
        final Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/jpeg");
        boolean isFoundFacebookApp = false;
        final List<ApplicationInfo> list = context.getPackageManager().getInstalledApplications(PackageManager.GET_META_DATA);
        for (ApplicationInfo info : list) {
            if (info.packageName.equals("com.facebook.katana")) {
                intent.putExtra(Intent.EXTRA_STREAM, MediaSaver.getUriForPath(context, filePath));
                intent.setPackage("com.facebook.katana");
                context.startActivity(Intent.createChooser(intent, context.getString(R.string.please_select_option)));
                isFoundFacebookApp = true;
                break;
            }
        }

        if (!isFoundFacebookApp) {
            Toast.makeText(context, context.getString(R.string.install_facebook), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Uses the same installed-package check as shareToFacebook, but sends all files in one
     * ACTION_SEND_MULTIPLE intent aimed at the Facebook package.
     */
    public static void shareMultipleToFacebook(List<File> files, Context context) {
        final Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        intent.setType("image/jpeg");
        intent.setPackage("com.facebook.katana");
        boolean isFoundFacebookApp = false;
        for (ApplicationInfo info : context.getPackageManager().getInstalledApplications(PackageManager.GET_META_DATA)) {
            if (info.packageName.equals("com.facebook.katana")) {
                isFoundFacebookApp = true;
                break;
            }
        }

        if (!isFoundFacebookApp) {
            Toast.makeText(context, context.getString(R.string.install_facebook), Toast.LENGTH_LONG).show();
        } else {
            ArrayList<Uri> uris = new ArrayList<>();

            for (File file : files) {
                uris.add(MediaSaver.getUriForFile(context, file));
            }

            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
            context.startActivity(Intent.createChooser(intent, context.getString(R.string.please_select_option)));
        }
    }

    /**
     * The dialog items come from the options array resource: index 0 sends the feedback email and
     * index 1 opens the troubleshooting PDF. The dialog is dismissed after either choice.
     */
    public static void showFeedbackDialog(final Activity context, boolean isCalibration) {
        DialogInterface.OnClickListener listener = (dialog, which) -> {

           if (which == 0) {
                sendFeedbackEmail(context);
            } else if (which == 1) {
                // Code to open the trouble shoot tips file in a document reader
                copyTroubleShootTips(context);
                // Chooses the PDF by the locale language code, for example "de" gives german.pdf;
                // any language without its own file falls back to english.pdf.
                String language = context.getResources().getConfiguration().locale.getLanguage();
                String fileName = "english.pdf";

                if (language.equalsIgnoreCase("fr")) {
                    fileName = "french.pdf";
                } else if (language.equalsIgnoreCase("de")) {
                    fileName = "german.pdf";
                } else if (language.equalsIgnoreCase("it")) {
                    fileName = "italian.pdf";
                } else if (language.equalsIgnoreCase("es")) {
                    fileName = "spanish.pdf";
                }
                // The copy step just before makes sure the PDF exists in the "tst" folder before a
                // content URI is built for it.
                Uri pdfPath = MediaSaver.getUriForFile(context, new File(getTstDir(context) + File.separator + fileName));
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(pdfPath, "application/pdf");
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    // The viewer app needs read permission on the content URI, which this flag
                    // grants for this one intent.
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    context.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(context, "No PDF Viewer Installed", Toast.LENGTH_LONG).show();
                }
            }

            dialog.dismiss();
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.feedback_dialog_title).setItems(R.array.feedback_dialog_options_array, listener);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Android's baseline density is 160 dpi, so at 480 dpi the factor is 3 and 10 dp gives 30 px;
     * pxToDp divides by the same factor.
     */
    public static float dpToPx(float dps, Context context) {
        Resources resources = context.getResources();
        return dps * (resources.getDisplayMetrics().densityDpi / 160.0f);
    }

    /**
     * Network availability is checked first, and only the first manual's PDF URL is opened even
     * when a product has several.
     */
    private static void openManualEntries(Context context, List<Manual> manuals) {
        if (!Utils.isNetworkAvailable(context)) {
            MessageHelper.showToast(context, context.getString(R.string.please_check_network_connection));
        } else if (manuals != null && manuals.size() > 0) {
            SettingsBaseActivity.openPdfInBrowser(context, manuals.get(0).getPdfUrl());
        } else {
            MessageHelper.showToast(context, context.getString(R.string.manual_is_not_available_right_now));
        }
    }

    public static float pxToDp(float px, Context context) {
        Resources resources = context.getResources();
        return px / (resources.getDisplayMetrics().densityDpi / 160.0f);
    }

    /**
     * The receiving activity reads the "warningScreen" and "module" extras, so these key strings
     * must match there.
     */
    public static void openTutorial(Context context, int productCode, boolean isWarning) {
        Intent tutorialIntent = new Intent(context, TutorialActivity.class);
        tutorialIntent.putExtra("warningScreen", isWarning);
        tutorialIntent.putExtra("module", productCode);
        context.startActivity(tutorialIntent);
    }

    /**
     * Copies in 1 KB chunks until read returns -1; neither stream is closed here, so the caller
     * owns both.
     */
    private static void copyStream(InputStream is, OutputStream os) throws IOException {
        byte[] buf = new byte[1024];
        int len;

        while ((len = is.read(buf)) != -1) {
            os.write(buf, 0, len);
        }
    }

    /**
     * LaserWarningActivity must read the device id under this exact key string, spaces included.
     */
    public static void openLaserWarning(Context context, ToolType toolType) {
        Intent laserWarningIntent = new Intent(context, LaserWarningActivity.class);
        laserWarningIntent.putExtra("MODEL NUMBER ES", toolType.getDeviceId());
        context.startActivity(laserWarningIntent);
    }

    /**
     * Copies a file from source to destination path
     *
     * @param srcPath  file to be copied
     * @param destPath copy destination
     */
    public static void copyFileAsync(final String srcPath, final String destPath, final StringCallback callback) {
        // Runs on the shared thread pool; the callback fires on the main thread once the streams
        // are closed.
        new AsyncTask<Object, Void, Void>() {

            @Override
            protected Void doInBackground(Object... params) {
                InputStream in = null;
                OutputStream out = null;

                try {
                    File src = new File(srcPath);
                    File dest = new File(destPath);

                    in = new FileInputStream(src);
                    out = new FileOutputStream(dest);

                    byte[] buf = new byte[1024];
                    int len;

                    while ((len = in.read(buf)) > 0) {
                        out.write(buf, 0, len);
                    }

                } catch (IOException e) {
                    // copy failures are ignored; the callback still runs
                } finally {
                    try {
                        if (in != null) {
                            in.close();
                        }

                        if (out != null) {
                            out.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                if (callback != null) {
                    callback.onResult(destPath);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Output length is bytes.length / 2, so a trailing odd byte is ignored.
     */
    public static float[] bytesToFloats(byte[] bytes) {
        int bytesPerSample = 2;
        float[] samples = new float[bytes.length / 2];
        int i = 0;

        // little-endian signed 16-bit samples, scaled to [-1, 1)
        for (int j = 0; j < bytes.length - bytesPerSample + 1; j += bytesPerSample) {
            float sample = 0.0f;

            for (int b = 0; b < bytesPerSample; b++) {
                int v = bytes[j + b];
                // Only the low byte is masked to unsigned; the high byte keeps its sign. So {0x00,
                // 0x80} gives -32768, or -1.0, and {0xFF, 0x7F} gives 32767, about 0.99997.
                if (b < bytesPerSample - 1 || bytesPerSample == 1) v &= 0xFF;
                sample += v << b * 8;
            }

            samples[i] = (sample / 32768.0f) * 1.0f;

            i++;
        }

        return samples;
    }

    /**
     * Copies every asset under "trouble_shoot_tips" into the "tst" folder, overwriting files of
     * the same name; each file's failure is caught on its own.
     */
    private static void copyTroubleShootTips(Context context) {
        AssetManager assetManager = context.getAssets();
        String[] files = null;
        try {
            files = assetManager.list("trouble_shoot_tips");
        } catch (IOException e) {
            e.getMessage();
        }

        File directory = getTstDir(context);

        // The copy runs only when the file counts differ, so a folder that already holds as many
        // files as the assets is left as it is.
        if (directory.list().length != files.length) {
            for (String filename : files) {
                InputStream in = null;
                OutputStream out = null;
                try {
                    in = assetManager.open("trouble_shoot_tips/" + filename);
                    out = new FileOutputStream(directory + File.separator + filename);
                    copyStream(in, out);
                    in.close();
                    out.flush();
                    out.close();
                } catch (Exception e) {
                    e.getMessage();
                }
            }
        }
    }

    /**
     * Returns true only when the write and the close both succeed; any exception gives false.
     */
    public static boolean writeBytesToFile(byte[] imageBytes, String path) {
        try {
            File file = new File(path);
            FileOutputStream fos = new FileOutputStream(file);
            fos.write(imageBytes);
            fos.close();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    public static void writeTextToFile(String path, String buffer) {
        File file = new File(path);
        // Registers the file for deletion when the virtual machine ends normally, so the text is
        // meant to last only for this process.
        file.deleteOnExit();

        try {
            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(new FileOutputStream(new File(path)));
            outputStreamWriter.write(buffer);
            outputStreamWriter.close();
        } catch (IOException e) {
            String error = "File write failed: " + e.toString();
        }
    }

    /**
     * Takes a length in decimal feet and shows it as feet, whole inches and a sixteenth-based
     * fraction. For 2.3 the inches are about 3.6, so 3 whole inches plus 0.6, which
     * approximateFraction turns into 5/8. The result is "2'35/8\"", with "5/8" raised and shrunk.
     */
    public static Spanned formatFeetInches(Context context, float value) {
        float feet = value;
        float inches = (feet - (int) feet) * 12;

        int integer = (int) inches;
        float fractional = inches - integer;
        int[] decimalToFraction = approximateFraction(fractional);
        int numerator = decimalToFraction[0];
        int denominator = decimalToFraction[1];

        // A fraction equal to 1, such as 1/1 from 0.97, is carried into the whole inches.
        if (numerator != 0 && numerator == denominator) {
            integer++;
            numerator = 0;
        }

        // Twelve inches are carried into the feet, so 5'12" shows as 6'0".
        if (integer == 12) {
            feet++;
            integer = 0;
        }

        SpannableString spannableString;

        if (numerator == 0) {
            spannableString = new SpannableString(((int) feet) + "'" + integer + "\"");
        } else {
            String formattedText = ((int) feet) + "'" + integer + "@" + ((denominator < 0) ? -numerator : numerator) + "/" + ((denominator < 0) ? -denominator : denominator) + "*\"";
            int numeratorIndex = formattedText.indexOf("@");
            // The "@" and "*" markers locate the fraction. Subtracting 1 makes up for removing "@"
            // before "*": in "2'3@5/8*\"" the indexes are 3 and 7-1=6, which in "2'35/8\"" spans
            // exactly "5/8".
            int denominatorIndex = formattedText.indexOf("*") - 1;
            String text = formattedText.replace("@", "").replace("*", "");
            spannableString = new SpannableString(text);
            spannableString.setSpan(new SuperscriptSpan(), numeratorIndex, denominatorIndex, 0);
            spannableString.setSpan(new RelativeSizeSpan(0.4f), numeratorIndex, denominatorIndex, 0);
        }

        return spannableString;
    }

    /**
     * Expects a value in [0, 1) and returns {numerator, denominator}; 0 gives {0, 1}.
     */
    public static int[] approximateFraction(float value) {
        float increment = 0.0001f;

        // Snap the value up to the next 1/16 step, then find the closest fraction
        // with a denominator of at most 16 using continued fractions.
        for (float i = increment; i <= 1; i = (float) (i + 16 / 256.0)) {
            if (i <= value && value < i + 16 / 256.0) {
                value = i + 16 / 256.0f;
                break;
            }
        }

        // Holds the last two convergents: row 0 has the numerators and row 1 the denominators,
        // starting as the identity.
        long[][] m = new long[2][2];
        double x = value;

        m[0][0] = 1;
        m[1][1] = 1;
        m[0][1] = 0;
        m[1][0] = 0;

        // Stops before any denominator would pass 16. For 0.3126 the terms are 0, 3 and 5, giving
        // 0/1, 1/3 and then 5/16; the next term, about 39, would give a denominator far above 16.
        while (m[1][0] * (long) x + m[1][1] <= 16) {
            long t = m[0][0] * (long) x + m[0][1];
            m[0][1] = m[0][0];
            m[0][0] = t;
            t = m[1][0] * (long) x + m[1][1];
            m[1][1] = m[1][0];
            m[1][0] = t;

            // An exact whole term ends the expansion, which also avoids dividing by zero on the
            // next step.
            if (x == (long) x) {
                break;
            }

            x = 1 / (x - (long) x);

            if (x > Integer.MAX_VALUE) {
                break;
            }
        }

        return new int[]{(int) m[0][0], (int) m[1][0]};
    }

    /**
     * Returns degrees in (-180, 180]; screen y grows downward, so from (0,0) to (0,10) gives 90.
     */
    public static double angleBetween(Point from, Point to) {
        return Math.toDegrees(Math.atan2(to.y - from.y, to.x - from.x));
    }

    /**
     * Returns an empty string if the app's own package cannot be found.
     */
    public static String getAppVersionName(Context context) {
        PackageInfo packageInfo;

        try {
            packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /**
     * Maps a percentage 0..100 inversely to a size of 27..6 dp, then converts to pixels with
     * rounding. Example: 50 percent gives 10 + 6 = 16 dp.
     */
    public static int getSizeInPixels(Context context, float percent) {
        int maxSize = 27;
        int minSize = 6;
        int maxPercent = 100;
        float density = context.getResources().getDisplayMetrics().density;
        // The cast truncates before adding the minimum: 33 percent gives 0.21 * 67 = 14.07, then
        // 14 + 6 = 20 dp.
        int result = ((int) (((double) (maxSize - minSize) / maxPercent) * (maxPercent - percent))) + minSize;
        // Adding 0.5 before the cast rounds to the nearest pixel: 20 dp at density 1.5 gives 30.5,
        // then 30 px.
        return (int) (result * density + 0.5f);
    }

    public static DecimalFormat createDecimalFormat(String pattern) {
        // An English number format is used so the decimal separator is always '.', whatever the
        // device locale.
        DecimalFormat decimalFormat = (DecimalFormat) NumberFormat.getNumberInstance(new Locale("en", "UK"));
        decimalFormat.applyPattern(pattern);
        return decimalFormat;
    }

    /**
     * Returns {width, height} in pixels for the current orientation, so the two values swap when
     * the device rotates.
     */
    public static int[] getScreenSize(Context context) {
        Resources resources = context.getResources();
        DisplayMetrics displayMetrics = resources.getDisplayMetrics();
        return new int[]{displayMetrics.widthPixels, displayMetrics.heightPixels};
    }

    /**
     * Folders live under the app's internal files directory and are created on first use.
     */
    private static File getNamedDir(Context context, String path) {
        File appDir = context.getFilesDir();
        File dir = new File(appDir, path);

        if (!dir.exists()) {
            dir.mkdirs();
        }

        return dir;
    }
    public static File getGraphDir(Context context) {
        return getNamedDir(context, "Graph");
    }
    public static File getNotesDir(Context context) {
        return getNamedDir(context, "Notes");
    }

    private static File getTstDir(Context context) {
        return getNamedDir(context, "tst");
    }

    public static double distance(double x, double y, double x1, double y1) {
        double dx = x - x1;
        double dy = y - y1;
        return Math.sqrt(dx * dx + dy * dy);
    }

    /**
     * Returns 0 when MediaPlayer cannot be created for the URI; otherwise the duration in
     * milliseconds, with the player released straight after.
     */
    public static int getMediaDuration(Context context, String soundPath) {
        MediaPlayer mediaPlayer = MediaPlayer.create(context, Uri.parse(soundPath));

        if (mediaPlayer == null) {
            return 0;
        }

        int duration = mediaPlayer.getDuration();
        mediaPlayer.release();
        return duration;
    }

    /**
     * Returns the builder itself so callers can append more before turning it into text.
     */
    public static StringBuilder buildDeviceInfo(Context context) {
        return new StringBuilder()
                .append("Device Information:" + "\n")
                .append("Model:" + android.os.Build.MODEL + "\n")
                .append("Version:" + android.os.Build.VERSION.RELEASE + "\n")
                .append("==========\n")
                .append("Please write your feedback or support request here:\n");
    }

    /**
     * Draws straight onto the given bitmap, which must be mutable because a Canvas cannot wrap an
     * immutable bitmap. The logo goes at the top left, and the texts sit 5 dp from the right edge.
     */
    public static Bitmap drawWatermark(Context context, Bitmap bitmap, String label) {
        float scale = context.getResources().getDisplayMetrics().density;
        Paint paint = new Paint();
        paint.setColor(Color.WHITE);
        paint.setTextSize(8 * scale);

        Canvas canvas = new Canvas(bitmap);
        Bitmap logoBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.vallalor_logo_mdpi);

        canvas.drawBitmap(logoBitmap, 0, 0, paint);
        logoBitmap.recycle();

        // The timestamp line, with its baseline at 20 dp, is drawn only when the timestamp setting
        // is on; the label below it at 30 dp is always drawn.
        if (AppSettings.isTimestampIS(context)) {
            float textWidth = paint.measureText(getTimestamp());
            canvas.drawText(getTimestamp(), canvas.getWidth() - textWidth - 5 * scale, 20 * scale, paint);
        }

        float textWidth = paint.measureText(label);
        canvas.drawText(label, canvas.getWidth() - textWidth - 5 * scale, 30 * scale, paint);

        return bitmap;
    }

    public static int getMaxVolume(Context context) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        return audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    }

    /**
     * Shows minutes and seconds only: 125000 ms gives "02:05", and hours wrap, so 3725000 ms also
     * gives "02:05".
     */
    @SuppressLint("DefaultLocale")
    public static String formatDuration(int duration) {
        int seconds = (duration / 1000) % 60;
        int minutes = (duration / (1000 * 60)) % 60;
        return String.format("%02d", minutes) + ":" + String.format("%02d", seconds);
    }

    /**
     * For example, 100 degrees Celsius gives 212.0, and fahrenheitToCelsius turns 212 back into
     * 100.0.
     */
    public static double celsiusToFahrenheit(float celsius) {
        return celsius * 1.8 + 32.0;
    }

    public static double fahrenheitToCelsius(float fahrenheit) {
        return (fahrenheit - 32.0f) / 1.8;
    }
}
