/*
 * Lists the saved projects with a count of tool records for each, and lets the user sort them by
 * time or by name, filter them by name, open a project's tool history or delete a project.
 * onResume runs queryProjects, and its callback, populateProjects, rebuilds the projectItems
 * selection records and passes projectRows to the adapter through whichever sort the radio group
 * has checked. projectRows is the full list of rows, while the adapter shows either that list or a
 * filtered copy made by toggleSearch. initViews must run after projectRows exists and before
 * registerListeners, because it creates the adapter and looks up the views that the listeners use.
 */
package com.vallalor.tti;

import android.content.ContentValues;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatTextView;

import com.vallalor.tti.adapter.ExistingProjectAdapter;
import com.vallalor.tti.history.rows.HistoryRecord;
import com.vallalor.tti.model.DataBank;
import com.vallalor.tti.notes.NoteStorage;
import com.vallalor.tti.callback.StateListener;
import com.obrenia.phoneworks.R;

import java.util.ArrayList;
import java.util.Collections;

public class ProjectsHistoryActivty extends ProjectActivity implements AdapterView.OnItemClickListener, View.OnClickListener, RadioGroup.OnCheckedChangeListener {
    private ExistingProjectAdapter adapter;
    private AppCompatTextView noRecordsText;
    private ArrayList<ContentValues> projectRows;
    private AppCompatTextView sortByText;
    private AppCompatEditText searchBox;
    private RadioGroup sortGroup;
    private RadioButton sortByEntryButton;
    private ListView historyListView;
    private RelativeLayout deleteBar;
    private InputMethodManager inputMethodManager;

    /**
     * Keeps each record's selected flag in step with the adapter's row callbacks. When a row is
     * selected, the list is fetched again from DataBank first, and a position of -1 only does that
     * refetch without marking any row. Either way the adapter is notified so that the rows redraw.
     */
    StateListener selectionListener = new StateListener() {
        @Override
        public void onStateChange(int position, boolean isSelected) {
            if (isSelected) {
                projectItems = ((DataBank) getApplicationContext()).getHistory();
                if (position != -1 && !projectItems.get(position).isSelected())
                    projectItems.get(position).setSelected(true);

            } else {
                if (projectItems.get(position).isSelected()) {
                    projectItems.get(position).setSelected(false);
                }
            }
            ProjectsHistoryActivty.this.adapter.notifyDataSetChanged();
        }
    };
    /**
     * onCreate replaces this with the DataBank history list, and populateProjects refills it with
     * one record per queried row.
     */
    private ArrayList<HistoryRecord> projectItems = new ArrayList();
    /**
     * Handles the per-row delete icon. The project row is deleted by its name and its note folder
     * by its id, and the same position is then removed from projectItems and from the adapter.
     */
    View.OnClickListener deleteClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            if (view instanceof ImageView) {
                // The delete icon's tag holds its row position in the list shown, sorted or
                // filtered; projectItems holds the rows' selected flags by that position.
                int position = Integer.parseInt(view.getTag().toString());
                projectItems.get(position).setSelected(false);
                ContentValues row = (ContentValues) adapter.getItem(position);
                // Single quotes are doubled so the name stays inside the SQL string literal
                String projectName = row.getAsString("project_name");
                mDBAdapter.delete("Projects", "project_name" + "=\'" + projectName.replace("'", "''") + "\'", null);
                NoteStorage.deleteNoteFolder(row.getAsInteger("projectId"), getApplicationContext());
                checkAndRecreateDefaultProject();
                // The row leaves the list shown and projectRows, which the next sort shows again.
                projectItems.remove(position);
                adapter.removeRow(position);
                projectRows.remove(row);
                adapter.notifyDataSetChanged();
            }

        }
    };
    private CheckBox searchToggle;
    /**
     * Called with the adapter position of the row to open: it marks that row selected in the
     * adapter, then passes the row's projectId under "PROJECTNAME", together with KEY_HISTORY 0,
     * to ToolHistoryActivity.
     */
    com.vallalor.tti.callback.IntValueListener openListener = new com.vallalor.tti.callback.IntValueListener() {
        @Override
        public void onValue(int value) {
            adapter.onRowSelected(value);
            adapter.notifyDataSetChanged();
            Bundle bundle = new Bundle();
            bundle.putInt("KEY_HISTORY", 0);
            bundle.putInt("PROJECTNAME", ((ContentValues) adapter.getItem(value)).getAsInteger("projectId"));
            startActivity(ToolHistoryActivity.class, bundle);
        }
    };

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {


        // Any other checked id leaves the current order as it is.
        if (checkedId == R.id.rb_sort_by_entry) {
            sortByTimestamp();
        } else if (checkedId == R.id.rb_sort_by_project) {
            sortByName();
        }
    }

    @Override
    public void onClick(View view) {
        // The delete icon shows the delete bar, and both cancel and delete hide it again. Back
        // finishes the activity, and every other view routed here, such as the hidden notes icon,
        // does nothing.
        int id = view.getId();
        if (id == R.id.iv_delete) {
            deleteBar.setVisibility(View.VISIBLE);
            return;
        } else if (id == R.id.tv_cancel) {
            deleteBar.setVisibility(View.GONE);
            return;
        } else if (id == R.id.tv_delete) {
            deleteBar.setVisibility(View.GONE);
            return;
        }
        switch (id) {
            case R.id.back_button:
                finish();
                return;
            default:
                return;
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_history);
        projectItems = ((DataBank) this.getApplicationContext()).getHistory();
        // Must be set before initViews, which hands this list to the adapter when it builds it.
        this.projectRows = new ArrayList<ContentValues>();

        initViews();
        registerListeners();

        inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the history list obtained from DataBank in onCreate, so the records built here do
        // not stay in it after the screen closes.
        if (projectItems != null) {
            projectItems.clear();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Opens the same tool history screen as openListener, but without marking the row selected
        // in the adapter.
        Bundle bundle = new Bundle();
        bundle.putInt("KEY_HISTORY", 0);
        bundle.putInt("PROJECTNAME", ((ContentValues) adapter.getItem(position)).getAsInteger("projectId"));
        startActivity(ToolHistoryActivity.class, bundle);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_ENTER:
                // Enter flips the search toggle, so pressing it while the search box is open runs
                // the filter in toggleSearch and closes the box.
                searchToggle.performClick();
                return true;
            default:
                return super.onKeyUp(keyCode, event);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Queries again on every resume, so deletions or edits made on other screens show up when
        // the user returns here.
        queryProjects();
    }

    /**
     * Gets the query callback's rows. An empty or null result shows the no-records text and hides
     * the list. Otherwise there is one HistoryRecord per row, in query order, with a null count
     * stored as 0, and the rows become projectRows and are shown in the order the sort radio
     * button picks.
     */
    private void populateProjects(ArrayList<ContentValues> rows, byte status) {

        projectItems.clear();
        if (rows == null || rows.size() <= 0) {
            this.noRecordsText.setVisibility(View.VISIBLE);
            this.historyListView.setVisibility(View.GONE);
        } else {
            int size = rows.size();
            HistoryRecord historyItem;
            for (int i = 0; i < size; i++) {
                historyItem = new HistoryRecord();

                historyItem.setText(rows.get(i).getAsString("project_name"));
                historyItem.setIndex(rows.get(i).getAsInteger("projectId"));
                int count = 0;
                if (rows.get(i).getAsInteger("count") != null) {
                    count = rows.get(i).getAsInteger("count");
                }
                historyItem.onCountSet(count);
                projectItems.add(historyItem);
            }

            // Replaces the list the adapter was built with, so later sorts and filters work on the
            // latest query result.
            this.projectRows = rows;
            if (sortByEntryButton.isChecked()) {
                sortByTimestamp();
            } else {
                sortByName();
            }
            this.noRecordsText.setVisibility(View.GONE);
        }
    }

    /**
     * Sorts newest first: a row with timestamp 200 comes before one with 100, and equal timestamps
     * return 0, so Collections.sort, which is stable, keeps their current order. The full sorted
     * list then replaces any filtered view in the adapter.
     */
    private void sortByTimestamp() {
        Collections.sort(this.projectRows, (o1, o2) -> {
            long o1TimeStamp = o1.getAsLong("timestamp");
            long o2TimeStamp = o2.getAsLong("timestamp");
            if (o1TimeStamp > o2TimeStamp) {
                return -1;
            } else if (o1TimeStamp < o2TimeStamp) {
                return 1;
            } else {
                return 0;
            }
        });
        this.adapter.setRowValues(this.projectRows);
        this.historyListView.invalidateViews();
    }

    /**
     * Checking the toggle hides the sort controls and opens an empty search box with the keyboard.
     * Unchecking it hides the keyboard and shows only the rows whose name contains the typed text,
     * ignoring case. An empty query matches every row, because any string contains "". The
     * filtered list is a new list, so projectRows stays whole and the next sort shows every row
     * again.
     */
    private void toggleSearch(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            sortGroup.setVisibility(View.INVISIBLE);
            sortByText.setVisibility(View.INVISIBLE);
            searchBox.setVisibility(View.VISIBLE);
            searchBox.setText("");
            searchBox.requestFocus();
            inputMethodManager.showSoftInput(searchBox, 0);
        } else {
            sortGroup.setVisibility(View.VISIBLE);
            searchBox.setVisibility(View.GONE);
            sortByText.setVisibility(View.VISIBLE);
            historyListView.requestFocus();
            inputMethodManager.hideSoftInputFromWindow(searchBox.getWindowToken(), 0);

            ArrayList<ContentValues> newRows = new ArrayList<>();
            String query = searchBox.getText().toString();
            for (int i = 0; i < projectRows.size(); ++i) {
                ContentValues rowValue = projectRows.get(i);
                if (rowValue.getAsString("project_name").toLowerCase().contains(query.toLowerCase())) {
                    newRows.add(rowValue);
                }
            }
            adapter.setRowValues(newRows);
            historyListView.invalidateViews();
        }
    }

    /**
     * Compares the lower-cased names by char code, so "alpha" sorts before "Beta" whatever the
     * case of the first letters.
     */
    private void sortByName() {
        Collections.sort(this.projectRows, (o1, o2) -> {
            String o1Name = o1.getAsString("project_name").toLowerCase();
            String o2Name = o2.getAsString("project_name").toLowerCase();
            return o1Name.compareTo(o2Name);
        });
        this.adapter.setRowValues(this.projectRows);
        this.historyListView.invalidateViews();
    }

    void initViews() {
        this.historyListView = (ListView) this.findViewById(R.id.history_listView);
        this.noRecordsText = (AppCompatTextView) this.findViewById(R.id.no_records_text);
        ImageView backButton = (ImageView) this.findViewById(R.id.back_button);
        backButton.setVisibility(View.VISIBLE);
        backButton.setOnClickListener(this);
        ((TextView) this.findViewById(R.id.top_bar_header_text_view)).setText(R.string.projects_header);
        // The delete icon and the bar's delete and cancel labels all go to onClick, which only
        // shows or hides the delete bar.
        this.findViewById(R.id.iv_delete).setOnClickListener(this);
        this.findViewById(R.id.tv_delete).setOnClickListener(this);
        this.findViewById(R.id.tv_cancel).setOnClickListener(this);
        ImageView notesButton = (ImageView) this.findViewById(R.id.iv_notes);
        notesButton.setVisibility(View.INVISIBLE);
        notesButton.setOnClickListener(this);
        deleteBar = (RelativeLayout) this.findViewById(R.id.rl_delete_bar);
        this.findViewById(R.id.rl_sort_or_search).setVisibility(View.VISIBLE);
        sortByText = (AppCompatTextView) this.findViewById(R.id.tv_sort_by);
        searchBox = (AppCompatEditText) this.findViewById(R.id.et_search_box);
        searchToggle = (CheckBox) this.findViewById(R.id.iv_search);
        sortGroup = (RadioGroup) this.findViewById(R.id.rg_sort_by);
        sortGroup.setOnCheckedChangeListener(this);
        sortByEntryButton = (RadioButton) this.findViewById(R.id.rb_sort_by_entry);
        // The adapter shares this activity's projectRows list at this point, and it gets the
        // selection, open and delete callbacks defined above.
        adapter = new ExistingProjectAdapter(this, this.projectRows);
        adapter.setRowListener(selectionListener);
        adapter.setOpenListener(openListener);
        adapter.setClickListener(deleteClickListener);
        this.historyListView.setAdapter(this.adapter);
    }

    void queryProjects() {
        // Left joins each project to the number of its rows across the seven tool tables, counted
        // after UNION ALL so duplicate rows all count. For example, a project with two Scope rows
        // and one Thermo row gets count 3. A project with no tool rows gets a null count, which
        // populateProjects turns into 0.
        String query = "select p.projectId,p.project_name,Devices.count,p.timestamp " +
                "from Projects p " +
                "left join(" +
                "SELECT COUNT(*) count,projectId " +
                "FROM (" +
                "SELECT projectId FROM Scope " +
                "UNION ALL " +
                "SELECT projectId FROM LaserLevel " +
                "UNION ALL " +
                "SELECT projectId FROM LaserPointer " +
                "UNION ALL " +
                "SELECT projectId FROM Moisture " +
                "UNION ALL " +
                "SELECT projectId FROM Distance " +
                "UNION ALL " +
                "SELECT projectId FROM Thermo " +
                "UNION ALL " +
                "SELECT projectId FROM HeadPhones" +
                ") " +
                "group by projectId " +
                ") as Devices on Devices.projectId = p.projectId " +
                "ORDER BY p.timestamp DESC";
        // The rows arrive in the callback and go to populateProjects, which applies the sort
        // chosen on screen, so this ORDER BY only sets the order in which the records are built.
        this.mDBAdapter.query(query, (rows, status) -> this.populateProjects(rows, status));
    }

    void registerListeners() {
        this.historyListView.setOnItemClickListener(this);
        // Search is driven by the checked state of the toggle and not by a click handler, so
        // performClick from onKeyUp runs the same path.
        this.searchToggle.setOnCheckedChangeListener((buttonView, isChecked) -> toggleSearch(buttonView, isChecked));
    }
}
