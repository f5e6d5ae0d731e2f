/*
 * Shows one project's notes list and runs everything the list triggers: adding photos from camera
 * or gallery, fetching and geocoding a location, and share or trash modes in which the user checks
 * rows and then emails, texts or deletes their files. The adapter holds the rows, the selection
 * state and the AudioRecorder; its busy flag blocks back and every button while audio runs, and
 * onPause stops a recording in progress. Activity results use request code 1 for gallery and 2 for
 * camera, with 3 handled like 2, and each ends in an adapter reload. Location is sought for up to
 * ten seconds, then geocoded off the main thread and written to a text file.
 */
package com.vallalor.tti.notes;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatTextView;

import com.vallalor.tti.utils.AppUtilities;
import com.vallalor.tti.utils.MediaSaver;
import com.vallalor.tti.utils.PermissionHelper;
import com.vallalor.tti.utils.PermissionType;
import com.obrenia.phoneworks.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class NotesActivity extends AppCompatActivity implements View.OnClickListener {
    public ListView notesList;
    NotesListAdapter notesAdapter;
    private String projectName;
    private int projectId;
    private RelativeLayout deleteBar = null;
    private AppCompatTextView cancelText = null;
    private RelativeLayout shareBar = null;
    private ImageView closeIcon = null;
    private String imagePath;
    /**
     * Single-tick timer that bounds the location search; LocationTracker cancels it and calls
     * onFinish directly to end the search early.
     */
    private CountDownTimer locationTimer;
    /**
     * Last dialog from showWaitDialog; dismissWaitDialog closes only this one.
     */
    private AlertDialog waitDialog;

    /**
     * The chooser opens only when buildNotesText returns text. An empty result means nothing was
     * selected, or a dialog has already said why.
     */
    private void sendSms() {
        Intent sendIntent = new Intent(Intent.ACTION_VIEW);
        sendIntent.setDataAndType(Uri.parse("smsto:"), "vnd.android-dir/mms-sms");
        String body = buildNotesText();
        if (TextUtils.isEmpty(body)) {
            return;
        }
        sendIntent.putExtra("sms_body", body);
        try {
            startActivity(Intent.createChooser(sendIntent, getString(R.string.send_sms)));
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(this, getString(R.string.sms_failed_try_again), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The camera writes straight to a new project image path given as EXTRA_OUTPUT, so on
     * RESULT_OK with code 2 only a reload is needed.
     */
    private void takePhoto() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, MediaSaver.getUriForPath(this, NoteStorage.newImagePath(this, projectId)));
        startActivityForResult(intent, 2);
    }

    private void dismissWaitDialog() {
        if (waitDialog != null) {
            waitDialog.dismiss();
        }
    }

    /**
     * Checked rows give their files only for text, location and playable audio notes; other row
     * types are skipped even when checked. Every entry of data.extraPaths is added whatever the
     * rows' state, and setSelectionMode clears it when a mode closes.
     */
    private List<String> getSelectedPaths() {
        List<String> paths = new ArrayList<>();
        for (NoteRow row : notesAdapter.rows) {
            if (row.isChecked()) {
                switch (row.getType()) {
                    case VIEW_NOTES:
                        paths.add(((TextNote) row).filePath);
                        break;
                    case VIEW_LOCATION:
                        paths.add(((LocationNote) row).filePath);
                        break;
                    case PLAY_AUDIO:
                        paths.add(((AudioNote) row).filePath);
                        break;
                }
            }
        }
        for (String path : notesAdapter.data.extraPaths) {
            paths.add(path);
        }
        return paths;
    }

    /**
     * Only text notes go by SMS. content.txt adds the notes label and file text, and location.txt
     * adds the location label and text, each on its own line; other .txt files add nothing. The
     * first non-.txt path shows a dialog and returns "", so sendSms sends nothing. For example, a
     * selected note and a recording give the dialog and no message.
     */
    private String buildNotesText() {
        StringBuilder message = new StringBuilder();
        for (String path : getSelectedPaths()) {
            if (path.endsWith(".txt")) {
                if (path.endsWith("content.txt")) {
                    message.append(getString(R.string.notes_camil) + NoteStorage.readTextFile(path) + "\n");
                }
                else if (path.endsWith("location.txt")) {
                    message.append(getString(R.string.location) + NoteStorage.readTextFile(path) + "\n");
                }
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(R.string.no_sms_choose_other);
                builder.setPositiveButton(getString(android.R.string.ok), null);
                final AlertDialog dialog = builder.create();
                dialog.setCancelable(false);
                dialog.show();
                return "";
            }
        }
        return message.toString();
    }

    /**
     * Returns null as the Unit result, like the lambda passed to requestPermission in
     * fetchLocation.
     */
    private kotlin.Unit onCameraPermissionGranted() {
        takePhoto();
        return null;
    }

    /**
     * Called once the gallery bitmap is written, so the reload sees the new file.
     */
    private void onGalleryImageSaved(String savedPath) {
        notesAdapter.reloadNotes();
    }

    private void onPreviewImageSaved(String savedPath) {
        refreshList();
    }

    /**
     * which follows the item order in showPhotoOptions. The camera waits for the permission grant;
     * the gallery uses request code 1, and the picked image is copied in onActivityResult.
     */
    private void onPhotoSourceChosen(DialogInterface dialog, int which) {
        switch (which) {
            case 0: // camera
                PermissionHelper.requestPermission(this, PermissionType.CAMERA, () -> onCameraPermissionGranted());
                break;
            case 1: // gallery
                Intent intent = new Intent();
                intent.setType("image/*");
                intent.setAction(Intent.ACTION_GET_CONTENT);
                startActivityForResult(Intent.createChooser(intent, getString(R.string.select_picture)), 1);
                break;
        }
    }

    private void refreshList() {
        notesAdapter.reloadNotes();
    }

    /**
     * Removes at most the first RECORD_AUDIO row and returns at once, since going on with the
     * for-each after changing the list would throw ConcurrentModificationException. It edits
     * adapter rows directly, so callers follow with notifyDataSetChanged.
     */
    void removeRecordingRows() {
        for (NoteRow row : notesAdapter.rows) {
            switch (row.getType()) {
                case RECORD_AUDIO:
                    notesAdapter.rows.remove(row);
                    return;
                default:
                    break;
            }
        }
    }

    /**
     * If GPS is off, only a toast is shown and nothing is written. Otherwise the wait dialog stays
     * up until the timer's onFinish, which takes the last fix from either provider and, if there
     * is one, geocodes it into textPath.
     */
    @SuppressLint("MissingPermission")
    public void fetchLocation(String textPath) {
        LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        LocationTracker tracker = new LocationTracker();
        if (manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            locationTimer = new CountDownTimer(10 * 1000, 10 * 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                }

                @Override
                public void onFinish() {
                    // Set first so a permission grant that arrives later registers no listener.
                    tracker.finished = true;
                    dismissWaitDialog();
                    // Updates are removed before geocoding, so no later fix can call onFinish
                    // again.
                    manager.removeUpdates(tracker);
                    Location bestGuess = tracker.getLastLocation();
                    if (bestGuess != null) {
                        new LocationGeocodeTask(NotesActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, bestGuess, textPath);
                    } else {
                        Toast.makeText(NotesActivity.this, getString(R.string.unable_to_get_location), Toast.LENGTH_SHORT).show();
                    }
                }
            };
            // The timer starts before the permission request, so the 10 s includes any permission
            // prompt; a grant after the timer has finished registers no listener.
            showWaitDialog(getString(R.string.searching_for_location));
            locationTimer.start();
            PermissionHelper.requestPermission(this, PermissionType.LOCATION, () -> {
                if (tracker.finished) {
                    return null;
                }
                // GPS updates come with no time or distance limit, and network ones at most once a
                // second, giving a fallback fix until GPS answers.
                manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0L, 0.0f, tracker);
                if (manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                    manager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000L, 0.0f, tracker);
                }
                return null;
            });
        } else {
            Toast.makeText(this, getString(R.string.gps_on), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Placeholders ignore setChecked. Clearing extraPaths keeps earlier selections out of the next
     * mode.
     */
    public void setSelectionMode(boolean state) {
        for (NoteRow row : notesAdapter.rows) {
            row.setChecked(state);
        }
        notesAdapter.data.extraPaths.clear();
    }

    public void showPhotoOptions() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle(getString(R.string.photo_options))
                .setItems(new String[]{
                        getString(R.string.camera),
                        getString(R.string.gallery)
                }, (dialogInterface, which) -> onPhotoSourceChosen(dialogInterface, which));
        dialog.show();
    }

    /**
     * The user cannot dismiss the dialog; it stays until dismissWaitDialog.
     */
    public void showWaitDialog(String text) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(R.drawable.app_icon);
        builder.setTitle(R.string.app_name);
        builder.setMessage(text);
        builder.setCancelable(false);
        waitDialog = builder.show();
    }

    /**
     * Deletes the file of every selected path, then reloads so the rows match the files left.
     */
    public void deleteSelectedNotes() {
        for (String path : getSelectedPaths()) {
            MediaSaver.deleteFile(path);
        }
        notesAdapter.reloadNotes();
    }

    /**
     * Each path becomes a URI from MediaSaver, and all are attached to one ACTION_SEND_MULTIPLE,
     * with the project name in brackets in the subject.
     */
    public void emailSelectedNotes() {
        Intent email = new Intent(Intent.ACTION_SEND_MULTIPLE);
        email.setType("text/plain");

        ArrayList<Uri> uris = new ArrayList<>();
        for (String str : getSelectedPaths()) {
            uris.add(MediaSaver.getUriForPath(this, str));
        }

        email.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        email.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.vallalor_phone_works) + " [" + projectName + "]");
        startActivity(Intent.createChooser(email, getString(R.string.send_email)));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed results are ignored; super is called in every case.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 3:
                case 2:
                    notesAdapter.reloadNotes();
                    break;
                case 1:
                    // The picked image is decoded and saved under a new project image path, and
                    // the reload waits for the save callback. A decode failure is only logged.
                    if (data != null && data.getData() != null) {
                        try {
                            Uri uri = data.getData();
                            Bitmap bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), uri);
                            AppUtilities.saveBitmapToFile(this, bitmap, NoteStorage.newImagePath(this, projectId), (str) -> onGalleryImageSaved(str));
                        } catch (IOException ex) {
                            ex.printStackTrace();
                        }
                    }
                    break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // While audio is busy, back does nothing.
        if (notesAdapter.audioRecorder.busy) {
            return;
        }
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        // Every button is ignored while audio is busy, so modes cannot change during a recording.
        if (notesAdapter.audioRecorder.busy) {
            return;
        }
        switch (view.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.iv_share:
            case R.id.iv_close:
                // true means share mode was just entered. Recording rows are removed before the
                // count is checked. A count of 4 matches the rows buildRows gives when every
                // section is empty, so the mode is turned back off and the bar never shows.
                if (notesAdapter.toggleShareMode()) {
                    removeRecordingRows();
                    notesAdapter.notifyDataSetChanged();
                    if (notesAdapter.getCount() == 4)
                    {
                        notesAdapter.toggleShareMode();
                        break;
                    } else {
                        shareBar.setVisibility(View.VISIBLE);
                    }
                } else {
                    // Leaving share mode hides the bar and unchecks every row.
                    shareBar.setVisibility(View.GONE);
                    setSelectionMode(false);
                    notesAdapter.notifyDataSetChanged();
                }
                break;
            case R.id.iv_delete:
            case R.id.tv_cancel:
                // Same pattern as share mode, with the delete bar.
                if (notesAdapter.toggleTrashMode()) {
                    removeRecordingRows();
                    notesAdapter.notifyDataSetChanged();
                    if (notesAdapter.getCount() == 4)
                    {
                        notesAdapter.toggleTrashMode();
                        break;
                    }
                    deleteBar.setVisibility(View.VISIBLE);
                } else {
                    deleteBar.setVisibility(View.GONE);
                    setSelectionMode(false);
                    notesAdapter.notifyDataSetChanged();
                }
                break;
            // After deleting, the Cancel click comes back through this switch and turns trash mode
            // off.
            case R.id.tv_delete:
                deleteSelectedNotes();
                cancelText.performClick();
                break;
            case R.id.iv_email:
                // With nothing selected the mode stays open; otherwise the close icon is clicked
                // after sending, which leaves share mode.
                if (getSelectedPaths().isEmpty()) {
                    return;
                }
                emailSelectedNotes();
                closeIcon.performClick();
                break;
            case R.id.iv_more:
                // Same as email, but sends by SMS.
                if (getSelectedPaths().isEmpty()) {
                    return;
                }
                sendSms();
                closeIcon.performClick();
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.notes);
        notesList = (ListView) findViewById(R.id.lv_list_notes);
        Bundle bundle = getIntent().getExtras();
        // Expects projectId and project_name extras; imagePath is optional.
        projectId = bundle.getInt("projectId");
        projectName = bundle.getString("project_name");
        imagePath = bundle.getString("imagePath", null);
        // The image at toScreenshotPath(imagePath) is overlaid with imagePath and saved under the
        // project with the same file name. For example, ".../a.png" is saved as "a.png". A path
        // that decodes to no image (a recording or a video) saves nothing.
        if (imagePath != null) {
            Bitmap imageBm = BitmapFactory.decodeFile(AppUtilities.toScreenshotPath(imagePath));
            Bitmap originBm = BitmapFactory.decodeFile(imagePath);
            Bitmap combined = AppUtilities.overlayBitmaps(imageBm, originBm);
            if (combined != null) {
                AppUtilities.saveBitmapToFile(this, combined, NoteStorage.imagePath(this, projectId, imagePath.substring(imagePath.lastIndexOf("/") + 1)), (str) -> onPreviewImageSaved(str));
            }
        }
        ((TextView) findViewById(R.id.iv_project_name)).setText(projectName);
        notesAdapter = new NotesListAdapter(this, projectId);
        notesList.setAdapter(notesAdapter);
        deleteBar = findViewById(R.id.rl_delete_bar);
        ImageView trashIcon = findViewById(R.id.iv_delete);
        TextView deleteText = findViewById(R.id.tv_delete);
        cancelText = findViewById(R.id.tv_cancel);
        ImageView shareIcon = findViewById(R.id.iv_share);
        shareBar = findViewById(R.id.rl_share_bar);
        closeIcon = findViewById(R.id.iv_close);
        ImageView emailIcon = findViewById(R.id.iv_email);
        ImageView moreIcon = findViewById(R.id.iv_more);
        ImageView backIcon = findViewById(R.id.iv_back);
        // All buttons share onClick, which tells them apart by view id.
        deleteText.setOnClickListener(this);
        cancelText.setOnClickListener(this);
        trashIcon.setOnClickListener(this);
        shareIcon.setOnClickListener(this);
        closeIcon.setOnClickListener(this);
        emailIcon.setOnClickListener(this);
        moreIcon.setOnClickListener(this);
        backIcon.setOnClickListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        AudioRecorder recorder = notesAdapter.audioRecorder;
        // Acts only while busy. Each RECORD_AUDIO row's view is built fresh with no convertView or
        // parent, and its type icon's click listener is triggered with performClick.
        if (recorder.busy) {
            int count = notesAdapter.rows.size();
            for (int i = 0; i < count; i++) {
                if (notesAdapter.rows.get(i).getType() == NotesListAdapter.RowType.RECORD_AUDIO) {
                    notesAdapter.getView(i, null, null).findViewById(R.id.iv_type_icon).performClick();
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Takes a Location and the output text path as params, in that order.
     */
    private class LocationGeocodeTask extends AsyncTask<Object, Void, String> {
        ProgressDialog dialog;
        Context context;

        public LocationGeocodeTask(Context context) {
            this.context = context;

            dialog = new ProgressDialog(context);
            dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            dialog.setMessage(getString(R.string.fetching_location));
            dialog.setCancelable(false);
        }

        @Override
        protected String doInBackground(Object... params) {
            // Asks for a single address.
            Geocoder geocoder = new Geocoder(context, Locale.getDefault());
            Location location = (Location) params[0];
            List<Address> addr = null;
            try {
                // IOException and IllegalArgumentException both yield null, which onPostExecute
                // turns into a toast.
                addr = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
                return null;
            }
            if (addr != null && addr.size() > 0) {
                Address result = addr.get(0);
                // String.format prints a missing part as "null", and the replace drops each "null,
                // ". For example, "null, null, Town, null, Region, Country" becomes "Town, Region,
                // Country".
                String locationText = String.format("%s, %s, %s, %s, %s, %s",
                        result.getMaxAddressLineIndex() > 0 ? result.getAddressLine(0) : "null",
                        result.getSubLocality(),
                        result.getLocality(),
                        result.getPremises(),
                        result.getAdminArea(),
                        result.getCountryName()).replace("null, ", "");
                // The file is written here on the background thread, before onPostExecute reloads
                // the list.
                AppUtilities.writeTextToFile((String) params[1], locationText);
                return locationText;
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            dialog.dismiss();
            // Both null and "" mean no address was found.
            if (TextUtils.isEmpty(result)) {
                Toast.makeText(NotesActivity.this, getString(R.string.unable_to_get_location), Toast.LENGTH_SHORT).show();
            } else {
                notesAdapter.reloadNotes();
            }
        }

        @Override
        protected void onPreExecute() {
            // Shows the spinner on the main thread before doInBackground starts.
            dialog.show();
            super.onPreExecute();
        }
    }

    /**
     * Keeps the most recent fix from any provider. A GPS fix or a disabled provider ends the
     * search at once by cancelling the timer and running its onFinish.
     */
    private class LocationTracker implements LocationListener {
        Location lastLocation;
        /**
         * Set by the timer's onFinish.
         */
        boolean finished;

        public Location getLastLocation() {
            return lastLocation;
        }

        @Override
        public void onLocationChanged(Location location) {
            lastLocation = location;
            // Network fixes only replace lastLocation; a GPS fix is taken as good enough to stop.
            if (location.getProvider().equals(LocationManager.GPS_PROVIDER)) {
                locationTimer.cancel();
                locationTimer.onFinish();
            }
        }

        @Override
        public void onProviderEnabled(String provider) {
            Toast.makeText(NotesActivity.this, getString(R.string.provider_enabled), Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onProviderDisabled(String provider) {
            Toast.makeText(NotesActivity.this, getString(R.string.provider_disabled), Toast.LENGTH_SHORT).show();
            locationTimer.cancel();
            locationTimer.onFinish();
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    }
}
