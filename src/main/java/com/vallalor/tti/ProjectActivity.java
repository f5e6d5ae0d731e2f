/*
 * Base activity that keeps a current project, by name and id, in a Projects table reached through
 * DatabaseManager, and offers tutorial, keyboard, toast and launch helpers. onCreate opens the
 * database and adds a default project when the table is empty; initProjectView, which needs the
 * layout already set, binds the views and loads the most recently accessed project. A ViewSwitcher
 * flips between a TextView showing the name and an EditText for typing one, and tapping the name
 * opens a context menu to add, rename or pick a project. Typed names go through a duplicate-name
 * query whose callback renames or inserts.
 */
package com.vallalor.tti;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import androidx.appcompat.app.AppCompatActivity;

import com.vallalor.tti.adapter.ProjectsAdapter;
import com.vallalor.tti.database.DatabaseManager;
import com.vallalor.tti.database.DatabaseSchema;
import com.vallalor.tti.database.ResultCallback;
import com.vallalor.tti.utils.PlaceholderUtil;
import com.vallalor.tti.utils.PreferenceStore;
import com.obrenia.phoneworks.R;

import java.util.ArrayList;

public class ProjectActivity extends AppCompatActivity implements DatabaseSchema, View.OnClickListener, Disposable {
    /**
     * Editor used for both new and renamed names; it is null until initProjectView runs, and every
     * view-touching method below depends on that.
     */
    private EditText editText;

    protected String projectName;

    /**
     * Stays -1 until loadLatestProject or a pick from the list sets it; renames keep it, since the
     * same row is updated.
     */
    protected int projectId = -1;

    protected TextView textView;

    /**
     * Child 0 holds textView and child 1 the editor: showNext opens editing and showPrevious
     * returns to the name.
     */
    protected ViewSwitcher viewSwitcher;

    protected DatabaseManager mDBAdapter;

    protected boolean isBasicModeApplied = false;

    /**
     * Rows shown by the picker dialog; onProjectSelected reads rows by list position, so this must
     * be the same list given to the adapter.
     */
    ArrayList<ContentValues> projects = new ArrayList<ContentValues>();

    /**
     * True while the edit field renames the shown project, false while it creates a new one; set
     * by the context menu and read by nameCheckCallback.
     */
    boolean isEdit = true;

    /**
     * After an insert the new row has the latest accessedTimestamp, so the reload makes it the
     * current project.
     */
    ResultCallback createCallback = (result, status) -> onProjectCreated(result,status);

    /**
     * Receives the rows whose trimmed name equals the trimmed typed name; an empty or null result
     * means the name is free, otherwise the editor shows an error and stays open.
     */
    ResultCallback nameCheckCallback = new ResultCallback() {

        @Override
        public void onResult(ArrayList<ContentValues> result, byte status) {

            if (result == null || result.size() == 0) {
                if (isEdit) {
                    // textView still shows the old name here, because switchToTextView copies the
                    // new one in only afterwards, so building this clause first is what targets
                    // the renamed row.
                    String where = "project_name = " + "'" + escapeQuotes(textView.getText().toString()) + "'";
                    ContentValues values = new ContentValues();
                    values.put("project_name", editText.getText().toString());
                    // Refreshing the access time keeps the renamed project first in later
                    // accessedTimestamp DESC queries.
                    values.put("accessedTimestamp", System.currentTimeMillis());

                    mDBAdapter.update("Projects", where, values, null);
                    switchToTextView();
                    projectName = editText.getText().toString();
                } else {
                    ContentValues values = new ContentValues();
                    values.put("project_name", editText.getText().toString());
                    values.put("timestamp", System.currentTimeMillis());
                    values.put("accessedTimestamp", System.currentTimeMillis());
                    mDBAdapter.insert("Projects", values, createCallback);
                }
            } else {
                // setError touches a view, so it is posted to the UI thread.
                runOnUiThread(() -> showProjectExists());
            }
        }

        private void showProjectExists() {
            editText.setError(getString(R.string.project_exist));
        }
    };

    // Doubles single quotes so a name can sit inside a quoted SQL literal
    private static String escapeQuotes(String value) {
        // Example: O'Brien becomes O''Brien; null is returned unchanged.
        return value == null ? null : value.replace("'", "''");
    }

    private void getAllProjects() {
        // Every project, most recently accessed first, passed to onExistingProjectsLoaded for the
        // picker.
        this.mDBAdapter.query("SELECT * FROM Projects ORDER BY accessedTimestamp DESC", (result, status) -> {
            onExistingProjectsLoaded(result,status);
        });
    }

    private void hideTutorialLayout() {
        findViewById(R.id.tutorial_swipe_image).setVisibility(View.GONE);
        ((TextView) findViewById(R.id.tutorial_text)).setText("");
    }

    private void exitApp(DialogInterface dialog, int which) {
        finish();
    }

    private void loadLatestProject() {
        // The first row of this descending query is the latest-accessed project, which
        // onLatestProjectLoaded makes current.
        this.mDBAdapter.query("SELECT * FROM Projects ORDER BY accessedTimestamp DESC", (result, status) -> {
            onLatestProjectLoaded(result,status);
        });
    }

    /**
     * Inserts a project with the default name only when the table was empty; no callback follows
     * the insert.
     */
    private void insertDefaultProject(ArrayList<ContentValues> result, byte status) {
        if (result == null || result.size() == 0) {
            ContentValues values = new ContentValues();
            values.put("project_name", getString(R.string.default_project_name));
            values.put("timestamp", System.currentTimeMillis());
            values.put("accessedTimestamp", System.currentTimeMillis());
            mDBAdapter.insert("Projects", values, null);
        }
    }

    private void onExistingProjectsLoaded(ArrayList<ContentValues> result, byte status) {
        // A non-empty result replaces projects before the adapter is built, keeping dialog
        // positions and the list in step.
        if (result != null && result.size() > 0) {
            projects = result;
            final ProjectsAdapter adapter = new ProjectsAdapter(this, projects);
            showExistingProjects(adapter);
        } else {
            showToast(R.string.no_records_found);
        }
    }

    /**
     * A null event, as from an IME action button, or a key without Shift submits; Shift returns
     * false so the key is left unconsumed.
     */
    private boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (event != null) {
            if (!event.isShiftPressed()) {
                return validateAndCreate();
            } else {
                return false;
            }
        }
        return validateAndCreate();
    }

    private void onLatestProjectLoaded(ArrayList<ContentValues> result, byte status) {
        if (result != null && result.size() > 0) {
            String name = result.get(0).getAsString("project_name");
            Integer projectId = result.get(0).getAsInteger("projectId");
            this.projectName = name;
            this.projectId = projectId;
            editText.setText(projectName);
            textView.setText(projectName);
        } else {
            showToast(R.string.no_records_found);
        }
    }

    /**
     * Click handling closes the dialog inside onProjectSelected, while a touch outside cancels it
     * without choosing.
     */
    private void showExistingProjects(ProjectsAdapter adapter) {
        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.view_project_list);
        dialog.setTitle(getString(R.string.select_project));
        dialog.setCanceledOnTouchOutside(true);
        ListView list = (ListView) dialog.findViewById(R.id.project_list);
        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, view, position, id) -> onProjectSelected(dialog, parent, view, position, id));
        dialog.show();
    }

    /**
     * Second tutorial step: the swipe image is turned 180 degrees, and when the text animation
     * ends both tutorial views are hidden.
     */
    private void showSwipeDownTutorial() {
        Animation anim = AnimationUtils.loadAnimation(this, R.anim.swipe_anim);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                hideTutorialLayout();
                findViewById(R.id.tutorial_text).setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationStart(Animation animation) {
            }
        });
        startAnimation(anim, getString(R.string.swipe_down_to_delete), 180);
    }

    /**
     * Rotates the swipe image by orientation degrees and runs a new swipe animation on it, while
     * the given anim runs on the text, so its listener fires when the text finishes.
     */
    private void startAnimation(Animation anim, String tutorial, int orientation) {
        TextView tutorialTextView = (TextView) findViewById(R.id.tutorial_text);
        tutorialTextView.setText(tutorial);
        tutorialTextView.setVisibility(View.VISIBLE);
        // An empty click listener makes the text clickable, so taps on it are used up rather than
        // passed on.
        tutorialTextView.setOnClickListener(view -> {});
        View view = findViewById(R.id.tutorial_swipe_image);
        view.setVisibility(View.VISIBLE);

        view.setRotation(orientation);
        view.startAnimation(AnimationUtils.loadAnimation(this, R.anim.swipe_anim));
        tutorialTextView.startAnimation(anim);
    }

    /**
     * Hides the keyboard, clears any error and copies the typed name into textView before showing
     * it again.
     */
    private void switchToTextView() {
        closeKeyboard();
        editText.setError(null);
        textView.setText(editText.getText());
        viewSwitcher.showPrevious();
    }

    /**
     * result and status are ignored; any completed insert returns to the name view and reloads.
     */
    private void onProjectCreated(ArrayList<ContentValues> result, byte status) {
        switchToTextView();
        loadLatestProject();
    }

    /**
     * Matches by name, not id, so every row with this exact name gets the new access time, which
     * makes it first for loadLatestProject.
     */
    private void updateAccessDate() {
        ContentValues values = new ContentValues();
        values.put("accessedTimestamp", System.currentTimeMillis());
        mDBAdapter.update("Projects", "project_name=" + "'" + escapeQuotes(projectName) + "'", values, null);
    }

    /**
     * Blank or spaces-only input returns false and leaves the editor open; otherwise true is
     * returned at once although the name check finishes later.
     */
    private boolean validateAndCreate() {
        if (editText.getText().toString().trim().length() == 0) {
            return false;
        }
        if (isEdit) {
            updateProjectName();
        } else {
            createProject();
        }
        return true;
    }

    /**
     * position indexes projects, the same list the adapter displays.
     */
    private void onProjectSelected(Dialog dialog, AdapterView<?> parent, View view, int position, long id) {
        this.projectName = projects.get(position).getAsString("project_name");
        this.projectId = projects.get(position).getAsInteger("projectId");
        editText.setText(projectName);
        textView.setText(projectName);
        updateAccessDate();
        dialog.dismiss();
    }

    /**
     * This method is used to show alert for exiting from application.
     */
    void appExitAlertDialog() {
        // Exit confirmation that the Back key cannot dismiss; OK finishes the activity and Cancel
        // only closes the dialog.
        AlertDialog.Builder alertDlg = new AlertDialog.Builder(this);
        alertDlg.setIcon(R.drawable.app_icon);
        alertDlg.setTitle(R.string.app_name);
        alertDlg.setMessage(R.string.dailog_exist_message);
        alertDlg.setPositiveButton(android.R.string.ok, (dialog, which) -> exitApp(dialog, which));

        alertDlg.setNegativeButton(android.R.string.cancel, (dialog, which) -> {});
        alertDlg.setCancelable(false);

        // Swallows the first Search press and a long Menu press while the dialog is up; other keys
        // get normal handling.
        alertDlg.setOnKeyListener((dialog, keyCode, event) -> {
            if (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0) {
                return true;
            } else if ((keyCode == KeyEvent.KEYCODE_MENU) && ((event.getFlags() & KeyEvent.FLAG_LONG_PRESS) == KeyEvent.FLAG_LONG_PRESS)) {
                return true;
            } else {
                return false;
            }
        });
        alertDlg.create();
        alertDlg.show();
    }

    /**
     * Runs from onCreate, so a deleted last project is replaced the next time the activity is
     * created.
     */
    public void checkAndRecreateDefaultProject() {
        this.mDBAdapter.query("SELECT * FROM Projects ORDER BY accessedTimestamp DESC", (result, status) -> {
            insertDefaultProject(result,status);
        });
    }

    public void closeKeyboard() {
        // Hides the keyboard only when input is active and some view has focus; any exception is
        // dropped so closing never fails the caller.
        try {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            View currentFocusView = getCurrentFocus();
            if (imm.isActive() && currentFocusView != null) {
                IBinder windowToken = currentFocusView.getWindowToken();
                imm.hideSoftInputFromWindow(windowToken, 0);
            }
        } catch (Exception e) {
            // Do nothing
        }
    }

    /**
     * The query result is handled by nameCheckCallback, which inserts because isEdit is false on
     * this path.
     */
    void createProject() {
        if (TextUtils.isEmpty(editText.getText())) {
            editText.setError(getString(R.string.enter_project_name));
        } else {
            // Both sides are trimmed for the duplicate check, while the value stored later is not
            // trimmed, so names that differ only by surrounding spaces are both matched by this check.
            String query = PlaceholderUtil.replacePlaceholder("SELECT * FROM Projects WHERE trim(project_name) = '~' ORDER BY timestamp DESC", escapeQuotes(editText.getText().toString().trim()));
            this.mDBAdapter.query(query, nameCheckCallback);
        }
    }

    /**
     * Must run after the layout with these ids is set; the context menu registered on textView is
     * what its taps open.
     */
    public void initProjectView() {
        editText = (EditText) findViewById(R.id.project_et);
        textView = (TextView) findViewById(R.id.project_tv);
        viewSwitcher = (ViewSwitcher) findViewById(R.id.project_switcher);
        textView.setOnClickListener(this);
        editText.setOnEditorActionListener((v, actionId, event) -> onEditorAction(v,actionId,event));
        registerForContextMenu(textView);

        loadLatestProject();
    }

    @Override
    public void onClick(View v) {
        // While the editor is shown, any click leaves it without saving.
        if (viewSwitcher.getDisplayedChild() == 1) {
            closeKeyboard();
            viewSwitcher.showPrevious();
        }
        if (v.getId() == R.id.project_tv) {
            // A tap on the name fires a long click, which opens the registered context menu.
            v.performLongClick();
        }
    }

    /**
     * Clears the editor first, then sets isEdit: add opens it empty with isEdit false, edit
     * preloads the shown name with isEdit true, and existing opens the picker.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // Empties project name EditText field
        this.editText.setText("");

        switch (item.getItemId()) {
            case R.id.menu_project_addnew: {
                editText.setError(null);
                isEdit = false;
                editText.setText("");
                viewSwitcher.showNext();
                editText.clearFocus();
                editText.requestFocus();
                showKeyboard();
                return true;
            }
            case R.id.menu_project_edit: {
                editText.setError(null);
                isEdit = true;
                editText.setText(textView.getText());
                viewSwitcher.showNext();
                editText.requestFocus();
                showKeyboard();
                return true;
            }
            case R.id.menu_project_existing: {
                getAllProjects();
                return true;
            }
            default:
                return super.onContextItemSelected(item);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content is added, hence before
        // super.onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        // Database "TTIDatabase" at version 3, with createStatements taken from DatabaseSchema,
        // which this class implements.
        mDBAdapter = new DatabaseManager(this, "TTIDatabase", 3, createStatements);
        checkAndRecreateDefaultProject();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_project, menu);
    }

    /**
     * Fades from opaque to clear in 200 ms and back, repeating forever, for a 400 ms blink; the
     * caller starts and cancels it.
     */
    public Animation screenBlinking() {
        Animation fadeOut = new AlphaAnimation(1, 0);
        fadeOut.setDuration(200);
        fadeOut.setRepeatCount(Animation.INFINITE);
        fadeOut.setRepeatMode(Animation.REVERSE);
        return fadeOut;
    }

    public void showKeyboard() {
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // SHOW_FORCED keeps the keyboard up until it is hidden explicitly, such as through
        // closeKeyboard.
        inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }

    /**
     * Shows the swipe-left hint once per key: the flag is saved before the animation starts, so an
     * interrupted run is not repeated, and on end it chains to the swipe-down step.
     */
    protected void showSwipeLeftToSaveTutorial(String tutorDisplayKey) {
        // Display flag (default - false)
        boolean tutorDisplayFlag = PreferenceStore.getInstance(this).getBoolean(tutorDisplayKey, false);

        if (tutorDisplayFlag == true) {
            // Return back  : If tutorial already displayed
            return;
        }

        // If not displayed already
        PreferenceStore.getInstance(this).putBoolean(tutorDisplayKey, true);

        Animation anim = AnimationUtils.loadAnimation(this, R.anim.swipe_anim);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                hideTutorialLayout();
                showSwipeDownTutorial();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationStart(Animation animation) {
            }
        });

        // 270 degrees turns the swipe image for the leftward hint.
        startAnimation(anim, getString(R.string.swipe_left_to_save), 270);
    }

    public void showToast(int label) {
        Toast.makeText(this, label, Toast.LENGTH_SHORT).show();
    }

    /**
     * Plays the swipe animation on a caller-supplied image, with the caller's listener deciding
     * what follows.
     */
    public void showTutorialAnimation(ImageView swipeDownImageView, Animation.AnimationListener listener) {
        Animation anim = AnimationUtils.loadAnimation(this, R.anim.swipe_anim);
        swipeDownImageView.setVisibility(View.VISIBLE);
        anim.setAnimationListener(listener);
        swipeDownImageView.startAnimation(anim);
    }

    /**
     * A null class is ignored instead of building an Intent.
     */
    protected void startActivity(Class<?> cls) {
        if (cls == null)
            return;

        Intent intent = new Intent(this, cls);
        startActivity(intent);
    }

    /**
     * Same duplicate check as createProject; nameCheckCallback renames because isEdit is true on
     * this path.
     */
    void updateProjectName() {
        if (TextUtils.isEmpty(editText.getText())) {
            editText.setError(getString(R.string.enter_project_name));
        } else {
            String query = PlaceholderUtil.replacePlaceholder("SELECT * FROM Projects WHERE trim(project_name) = '~' ORDER BY timestamp DESC", escapeQuotes(editText.getText().toString().trim()));
            this.mDBAdapter.query(query, nameCheckCallback);
        }
    }

    public void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * The bundle travels as one extra under the key "bundle", not merged into the Intent's extras.
     */
    public void startActivity(Class<?> cls, Bundle bundle) {
        Intent newIntent = new Intent(this, cls);
        newIntent.putExtra("bundle", bundle);
        startActivity(newIntent);
    }
}
