/*
 * Shows one project's saved tool readings, drawn from six tables, as a single list with the newest
 * first. The user can filter the list by tool type, preview or play an entry, and delete selected
 * entries along with their files. onCreate creates the lists, binds the views, registers the
 * listeners and then calls loadAll, which sends one query per table. Each result callback turns
 * its rows into HistoryItem subclasses, appends them to records, re-sorts, copies records into
 * filteredRecords and enables that tool's checkbox. Checkbox changes rebuild filteredRecords from
 * clones of records, while row taps collect clones in selectedRecords for the delete bar;
 * onDestroy nulls records, which every callback checks first.
 */
package com.vallalor.tti;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;

import com.vallalor.tti.adapter.RecordAdapter;
import com.vallalor.tti.callback.StateListener;
import com.vallalor.tti.database.ResultCallback;
import com.vallalor.tti.history.PreviewImageActivity;
import com.vallalor.tti.history.rows.DistanceHistoryItem;
import com.vallalor.tti.history.rows.HeadphonesHistoryItem;
import com.vallalor.tti.history.rows.HistoryItem;
import com.vallalor.tti.history.rows.InspectionHistoryItem;
import com.vallalor.tti.history.rows.LaserLevelHistoryItem;
import com.vallalor.tti.history.rows.MoistureHistoryItem;
import com.vallalor.tti.history.rows.ThermoHistoryItem;
import com.vallalor.tti.notes.NotesActivity;
import com.vallalor.tti.tools.headphone.PlayRecordedFileActivity;
import com.vallalor.tti.utils.AppUtilities;
import com.vallalor.tti.utils.MediaSaver;
import com.vallalor.tti.utils.PlaceholderUtil;
import com.obrenia.phoneworks.R;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Acts as its own click, checkbox and list-item listener, which registerListeners wires up; the
 * row-level listeners are fields handed to RecordAdapter in bindViews.
 */
public class ToolHistoryActivity extends ProjectActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener,
        AdapterView.OnItemClickListener {
    private AppCompatTextView noRecordsText, headerText;
    private ImageView backButton, deleteIcon, notesIcon;
    private CheckBox moistureCheckBox, inspectionCheckBox, thermometerCheckBox, distanceCheckBox,
            headphonesCheckBox, laserLevelCheckBox;
    private RelativeLayout deleteBar;
    private ListView historyListView;
    private RecordAdapter historyAdapter;
    private TextView deleteText,cancelText;

    /**
     * Static, so one list is shared by every instance of this activity, and each onCreate replaces
     * it. It holds clones of the records that pass the type checkboxes, or a full copy of records
     * after each load.
     */
    public static  ArrayList<HistoryItem> filteredRecords;
    /**
     * Master list of every loaded item for the project, in newest-first order after each load
     * callback; set to null in onDestroy.
     */
    public   ArrayList<HistoryItem> records;
    /**
     * Clones of the rows toggled by selectClickListener; the delete handler works through this
     * list and then clears it.
     */
    ArrayList<HistoryItem> selectedRecords=null ;
    private String projectName;
    private int projectId;

    void loadHeadphonesRecords(int projectId) {
        String query = PlaceholderUtil.replacePlaceholder("SELECT * FROM HeadPhones WHERE projectId = '~' ORDER BY timestamp DESC", projectId);
        mDBAdapter.query(query, (items, status) -> onHeadphonesLoaded(items, status));
    }

    /**
     * Each row becomes a HeadphonesHistoryItem whose label holds the wav_file column and whose
     * duration holds the length column; that label is later what gets played, previewed and
     * deleted as a file. The same callback shape is shared by all the load handlers.
     */
    private void onHeadphonesLoaded(ArrayList<ContentValues> items, byte status) {
        // Returns at once if onDestroy has already run, so a late result touches neither the list
        // nor the views.
        if (records == null) return;
        if(items!=null && items.size()>0) {
            ArrayList<HistoryItem> temp= new ArrayList<HistoryItem>();
            for (int i=0,length=items.size();i<length;i++) {
                HeadphonesHistoryItem headphonesHistoryItem = new HeadphonesHistoryItem();
                headphonesHistoryItem.onProjectIdSet(items.get(i).getAsInteger("projectId"));
                headphonesHistoryItem.setTimestamp(items.get(i).getAsLong("timestamp"));
                headphonesHistoryItem.setLabel(items.get(i).getAsString("wav_file"));
                headphonesHistoryItem.setDuration(items.get(i).getAsInteger("length"));
                temp.add(headphonesHistoryItem);
            }
            records.addAll(temp);
        }
        // Only a non-empty result re-sorts and refreshes. Re-sorting is needed because each
        // table's rows are appended to the end of records. filteredRecords is reset to all records
        // here, so any filter the user set earlier is dropped from the list.
        if (items != null
                && items.size() > 0) {
            sortRecords();
            filteredRecords.clear();
            filteredRecords.addAll(records);
            historyAdapter.setItems(records);
            historyListView.invalidateViews();
            headphonesCheckBox.setEnabled(true);

        } else {
            // With no rows the headphones filter stays disabled, as bindViews left it.
            headphonesCheckBox.setEnabled(false);
        }
        // setting visibility for no records text view
        if (records != null && records.size() > 0) {
            noRecordsText.setVisibility(View.INVISIBLE);
        }
        else {
            // The check covers records as a whole, so the message shows only while no table has
            // delivered any rows.
            noRecordsText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Queries the project's Scope rows; onScopeLoaded turns them into InspectionHistoryItem
     * entries.
     */
    void loadScopeRecords( int projectId) {
        String query = PlaceholderUtil.replacePlaceholder("SELECT * FROM Scope WHERE projectId = '~' ORDER BY timestamp DESC", projectId);
        mDBAdapter.query(query, (items, status) -> onScopeLoaded(items, status));
    }

    /**
     * Maps path to the file path and length to the duration, then follows the same append, sort,
     * copy and checkbox steps as onHeadphonesLoaded, enabling the inspection filter.
     */
    private void onScopeLoaded(ArrayList<ContentValues> items, byte status) {
        if (records == null) return;
        if(items!=null && items.size()>0) {
            ArrayList<HistoryItem> temp= new ArrayList<HistoryItem>();
            for (int i=0,length=items.size();i<length;i++) {
                InspectionHistoryItem inspectionHistoryItem = new InspectionHistoryItem();
              inspectionHistoryItem.setTimestamp(items.get(i).getAsLong("timestamp"));
                inspectionHistoryItem.onProjectIdSet(items.get(i).getAsInteger("projectId"));
                inspectionHistoryItem.setFilePath(items.get(i).getAsString("path"));
                inspectionHistoryItem.setDuration(items.get(i).getAsInteger("length"));
                temp.add(inspectionHistoryItem);
            }
            records.addAll(temp);
        }
        if (items != null
                && items.size() > 0) {
            sortRecords();
            filteredRecords.clear();
            filteredRecords.addAll(records);
            historyAdapter.setItems(records);
            historyListView.invalidateViews();
            inspectionCheckBox.setEnabled(true);

        } else {
            inspectionCheckBox.setEnabled(false);
        }
        // setting visibility for no records text view
        if (records != null&&records.size()>0) {
            noRecordsText.setVisibility(View.INVISIBLE);
        }
        else {
            noRecordsText.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Unlike the other loaders, this one handles its result in an anonymous ResultCallback rather
     * than a separate method.
     */
    void loadLaserLevelRecords(int projectId) {
        String query = PlaceholderUtil.replacePlaceholder("SELECT * FROM LaserLevel WHERE projectId = '~' ORDER BY timestamp DESC", projectId);
        mDBAdapter.query(query, new ResultCallback() {
            @Override
            public void onResult(ArrayList<ContentValues> items, byte status) {
                if (records == null) return;
                if(items!=null&&items.size()>0) {
                    ArrayList<HistoryItem> temp = new ArrayList<HistoryItem>();
                    for (int i = 0, length = items.size(); i < length; i++) {
                        LaserLevelHistoryItem laserLevelHistoryItem = new LaserLevelHistoryItem();
                        // The deviationLevel column feeds the horizontal deviation and deviceLevel
                        // feeds the vertical one.
                        laserLevelHistoryItem.setHorizontalDeviation(items.get(i).getAsInteger("deviationLevel"));
                        laserLevelHistoryItem.setVerticalDeviation(items.get(i).getAsInteger("deviceLevel"));
                        laserLevelHistoryItem.onProjectIdSet(items.get(i).getAsInteger("projectId"));
                        laserLevelHistoryItem.setFilePath(items.get(i).getAsString("path"));
                        laserLevelHistoryItem.setTimestamp(items.get(i).getAsLong("timestamp"));
                        temp.add(laserLevelHistoryItem);
                    }
                    records.addAll(temp);
                }
                if(items!=null&&items.size()>0) {
                    sortRecords();
                    filteredRecords.clear();
                    filteredRecords.addAll(records);
                    historyAdapter.setItems(records);
                    historyListView.invalidateViews();
                    laserLevelCheckBox.setEnabled(true);
                    // This sets the empty-text visibility from this table alone; the records-wide
                    // check below runs afterwards and decides the final state. Example: if there
                    // are 0 laser rows but 3 moisture rows are already loaded, the text is set
                    // VISIBLE here and then INVISIBLE below.
                    noRecordsText.setVisibility(View.INVISIBLE);
                }
                else{
                    laserLevelCheckBox.setEnabled(false);
                    noRecordsText.setVisibility(View.VISIBLE);
                }

                // setting visibility for no records text view
                if (records != null && records.size() > 0) {
                    noRecordsText.setVisibility(View.INVISIBLE);
                }
                else {
                    noRecordsText.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Queries the project's Moisture rows; onMoistureLoaded builds MoistureHistoryItem entries
     * from them.
     */
    void loadMoistureRecords(int projectId) {
        String query = PlaceholderUtil.replacePlaceholder("SELECT * FROM Moisture WHERE projectId = '~' ORDER BY timestamp DESC", projectId);
        mDBAdapter.query(query, (items, status) -> onMoistureLoaded(items, status));
    }

    private void onMoistureLoaded(ArrayList<ContentValues> items, byte status) {
        if (records == null) return;
        if(items!=null && items.size()>0) {
            ArrayList<HistoryItem> temp= new ArrayList<HistoryItem>();
            for (int i=0,length=items.size();i<length;i++) {
                MoistureHistoryItem moistureHistoryItem = new MoistureHistoryItem();
                // wood_humidity is kept as a string reading, and wood_name becomes the material.
                moistureHistoryItem.setMaterialReading(items.get(i).getAsString("wood_humidity"));
                moistureHistoryItem.setMaterial(items.get(i).getAsString("wood_name"));
                moistureHistoryItem.setTimestamp(items.get(i).getAsLong("timestamp"));
                moistureHistoryItem.onProjectIdSet(items.get(i).getAsInteger("projectId"));
                moistureHistoryItem.setFilePath(items.get(i).getAsString("path"));
                temp.add(moistureHistoryItem);
            }
            records.addAll(temp);
        }
        if (items != null  && items.size() > 0) {
            sortRecords();
            filteredRecords.clear();
            filteredRecords.addAll(records);
            historyAdapter.setItems(records);
            historyListView.invalidateViews();
            moistureCheckBox.setEnabled(true);

        } else {
            moistureCheckBox.setEnabled(false);
        }
        // setting visibility for no records text view
        if (records != null&&records.size() > 0) {
            noRecordsText.setVisibility(View.INVISIBLE);
        }
        else {
            noRecordsText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Queries the project's Distance rows; onDistanceLoaded turns them into DistanceHistoryItem
     * entries.
     */
    private void loadDistanceRecords( int projectId) {
        String query = PlaceholderUtil.replacePlaceholder("SELECT * FROM Distance WHERE projectId = '~' ORDER BY timestamp DESC", projectId);
        mDBAdapter.query(query, (items, status) -> onDistanceLoaded(items, status));

    }

    private void onDistanceLoaded(ArrayList<ContentValues> items, byte status) {
        if (records == null) return;
        if(items!=null && items.size()>0) {
            ArrayList<HistoryItem> temp= new ArrayList<HistoryItem>();
            for (int i=0,length=items.size();i<length;i++) {
                DistanceHistoryItem distanceHistoryItem = new DistanceHistoryItem();
                distanceHistoryItem.setTimestamp(items.get(i).getAsLong("timestamp"));
                distanceHistoryItem.onProjectIdSet(items.get(i).getAsInteger("projectId"));
                distanceHistoryItem.setFilePath(items.get(i).getAsString("path"));
                // The float reading is turned into a string and passed to onValueSet,
                // separately from the path set just above.
                distanceHistoryItem.onValueSet(items.get(i).getAsFloat("value") + "");
                distanceHistoryItem.onUnitsSet(items.get(i).getAsString("units"));
                temp.add(distanceHistoryItem);
            }
            records.addAll(temp);
        }
        if (items != null && items.size() > 0) {
            sortRecords();
            filteredRecords.clear();
            filteredRecords.addAll(records);
            historyAdapter.setItems(records);
            historyListView.invalidateViews();
            distanceCheckBox.setEnabled(true);
        } else {
            distanceCheckBox.setEnabled(false);
        }

        // setting visibility for no records text view
        if (records != null && records.size() > 0) {
            noRecordsText.setVisibility(View.INVISIBLE);
        }
        else {
            noRecordsText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Queries the project's Thermo rows; onThermoLoaded stores temperature and units as strings in
     * ThermoHistoryItem entries and enables the thermometer filter.
     */
    private void loadThermoRecords(int projectId) {
        String query = PlaceholderUtil.replacePlaceholder("SELECT * FROM Thermo WHERE projectId = '~' ORDER BY timestamp DESC", projectId);
        mDBAdapter.query(query, (items, status) -> onThermoLoaded(items, status));
    }

    private void onThermoLoaded(ArrayList<ContentValues> items, byte status) {
        if (records == null) return;
        if(items!=null && items.size()>0) {
            ArrayList<HistoryItem> temp= new ArrayList<HistoryItem>();
            for (int i=0,length=items.size();i<length;i++) {
                ThermoHistoryItem thermoHistoryItem = new ThermoHistoryItem();
                thermoHistoryItem.setTemperatureValue(items.get(i).getAsString("temperature"));
                thermoHistoryItem.setTemperatureUnit(items.get(i).getAsString("units"));
                thermoHistoryItem.setTimestamp(items.get(i).getAsLong("timestamp"));
                thermoHistoryItem.onProjectIdSet(items.get(i).getAsInteger("projectId"));
                thermoHistoryItem.setFilePath(items.get(i).getAsString("path"));
                temp.add(thermoHistoryItem);
            }
            records.addAll(temp);
        }
        if (items != null && items.size() > 0) {
            sortRecords();
            filteredRecords.clear();
            filteredRecords.addAll(records);
            historyAdapter.setItems(records);
            historyListView.invalidateViews();
            thermometerCheckBox.setEnabled(true);

        } else {
            thermometerCheckBox.setEnabled(false);
        }
        // setting visibility for no records text view
        if (records != null && records.size() > 0) {
            noRecordsText.setVisibility(View.INVISIBLE);
        }
        else {
            noRecordsText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reads only the first row, so the query must return at least one project row. The name
     * replaces the records_header title set in bindViews and is later passed to the notes and
     * preview screens.
     */
    private void onProjectLoaded(ArrayList<ContentValues> items, byte status) {
        projectName = items.get(0).getAsString("project_name");
        headerText.setText(projectName);
    }

    /**
     * Sorts records in place, newest first, because a larger timestamp compares as smaller.
     * Example: timestamps 100, 300, 200 end up as 300, 200, 100. Equal timestamps return 0, and
     * since Collections.sort is stable they keep their current relative order.
     */
    private synchronized void sortRecords() {
        Collections.sort(records, (o1, o2) -> {
            long time1= o1.getTimestamp();
            long time2= o2.getTimestamp();

            if (time1 > time2) {
                return -1;
            } else if (time1 < time2) {
                return 1;
            }
            return 0;

        });
    }

    /**
     * Play button on a headphones row. The item at the tagged position is cast to
     * HeadphonesHistoryItem, and its label is sent to PlayRecordedFileActivity as AUDIOFILE.
     */
    View.OnClickListener playClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v instanceof ImageView) {
                // The row index comes from the view's tag and is used on the shown list.
                int position = Integer.parseInt(v.getTag().toString());
                HeadphonesHistoryItem record = (HeadphonesHistoryItem) historyAdapter.getItem(position);
                Intent intent = new Intent(ToolHistoryActivity.this, PlayRecordedFileActivity.class);
                intent.putExtra("AUDIOFILE", record.getLabel());
                startActivity(intent);
            }

        }
    };

    /**
     * Selection toggle for delete mode. The position from the tag indexes filteredRecords when it
     * has entries and records otherwise, so an empty filter falls back to the master list.
     */
    View.OnClickListener selectClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v instanceof ImageView) {
                int position = Integer.parseInt(v.getTag().toString());
                try {

                    HistoryItem historyItem=null;
                    if(filteredRecords.size()>0) {
                        historyItem= filteredRecords.get(position);
                    }
                    else{
                        historyItem= records.get(position);
                    }

                    // Flips the item's edit mode and adds or removes a clone in selectedRecords.
                    // List.remove matches by equals, so removing a fresh clone relies on how
                    // HistoryItem defines equality.
                    if (historyItem.isEditMode()) {
                        historyItem.setEditMode(false);
                        selectedRecords.remove(historyItem.clone());
                    } else {
                        historyItem.setEditMode(true);
                        selectedRecords.add(historyItem.clone());
                    }
                } catch (CloneNotSupportedException e) {
                    e.printStackTrace();
                }
                // Redraws the rows so the changed edit mode shows at once.
                historyListView.invalidateViews();

            }

        }
    };
    /**
     * Adapter callback that sets an item's edit mode in records from isSelected. Position -1 with
     * isSelected true does nothing, and an item already in the wanted state is left alone; the
     * adapter is then told its data changed.
     */
    StateListener selectionListener = new StateListener() {
        @Override
        public void onStateChange(int position, boolean isSelected) {
            if (isSelected) {
                if (position == -1) ;
                else if (records.get(position).isEditMode()) {
                } else {
                    records.get(position).setEditMode(true);
                }
            } else if (records.get(position).isEditMode()) {
                records.get(position).setEditMode(false);
            }

            historyAdapter.notifyDataSetChanged();
        }
    };

    /**
     * Finds and configures the views. It must run after records exists, because the adapter is
     * built on that list, and before registerListeners, which needs the views assigned here.
     */
    void bindViews() {


        historyListView = (ListView) findViewById(R.id.history_listView);
        noRecordsText = (AppCompatTextView) findViewById(R.id.no_records_text);
        backButton = (ImageView) findViewById(R.id.back_button);
        headerText = (AppCompatTextView) findViewById(R.id.top_bar_header_text_view);
        headerText.setText(R.string.records_header);
        backButton.setVisibility(View.VISIBLE);
        historyAdapter = new RecordAdapter(this, records);
        historyListView.setAdapter(historyAdapter);

        // The adapter receives four row-level listeners: selection state, select toggle, tap to
        // preview, and play.
        historyAdapter.setListener(selectionListener);
        historyAdapter.setActionListener(selectClickListener);
        historyAdapter.setTapListener(previewClickListener);
        historyAdapter.setClickListener(playClickListener);
        historyAdapter.notifyDataSetChanged();

        // The tool filter row is shown, but every checkbox starts disabled; a load callback
        // enables one only when its table returns rows.
        findViewById(R.id.rl_tool_filter).setVisibility(View.VISIBLE);
        moistureCheckBox = (CheckBox) findViewById(R.id.cb_type_moister);
        inspectionCheckBox = (CheckBox) findViewById(R.id.cb_type_inspection);
        thermometerCheckBox = (CheckBox) findViewById(R.id.cb_type_ir_thermometer);
        distanceCheckBox = (CheckBox) findViewById(R.id.cb_type_distance);
        headphonesCheckBox = (CheckBox) findViewById(R.id.cb_type_headphones);
        laserLevelCheckBox = (CheckBox) findViewById(R.id.cb_type_laser_level);
        moistureCheckBox.setEnabled(false);
        inspectionCheckBox.setEnabled(false);
        thermometerCheckBox.setEnabled(false);
        distanceCheckBox.setEnabled(false);
        headphonesCheckBox.setEnabled(false);
        laserLevelCheckBox.setEnabled(false);


        // The delete bar keeps its layout visibility until iv_delete is tapped.
        deleteIcon = (ImageView) findViewById(R.id.iv_delete);
        deleteIcon.setVisibility(View.VISIBLE);
        notesIcon = (ImageView) findViewById(R.id.iv_notes);
        notesIcon.setVisibility(View.VISIBLE);
        deleteText =  (TextView) findViewById(R.id.tv_delete);
        cancelText=  (TextView) findViewById(R.id.tv_cancel);
        deleteBar=  (RelativeLayout) findViewById(R.id.rl_delete_bar);

    }

    /**
     * Reads the project id, asks for the project name, then starts the six table loads.
     */
    void loadAll() {


        // getting project id from bundle intent
        Bundle bundle=getIntent().getBundleExtra("bundle");
        // The int is stored under the key PROJECTNAME but holds the project id used in every
        // query; the intent must carry a bundle named "bundle".
        projectId = bundle.getInt("PROJECTNAME");

        //getting project name from table using project id
        mDBAdapter.query(PlaceholderUtil.replacePlaceholder("SELECT * FROM Projects WHERE projectId = '~';", projectId), (items, status) -> onProjectLoaded(items, status));

        // Each loader appends to records from its own callback, so the final order comes from the
        // re-sort in each callback, not from this call order.
        loadLaserLevelRecords(projectId);
        loadHeadphonesRecords( projectId);
        loadMoistureRecords(projectId);
        loadScopeRecords(projectId);
        loadThermoRecords(projectId);
        loadDistanceRecords(projectId);
        // This sort and refresh act on whatever records holds at this moment, which may include
        // none of the query results.
        sortRecords();
        historyAdapter.setItems(records);
        historyListView.invalidateViews();

    }

    /**
     * Runs on any checkbox change, including the unchecking done after a delete. It rebuilds
     * filteredRecords from clones of the items whose type checkbox is checked and shows that list.
     * Example: with 2 moisture and 3 thermo items and only moisture checked, 2 rows show; with
     * nothing checked, none show.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        filteredRecords.clear();
        for(int i=0;i<records.size();i++) {

            HistoryItem historyItem= null;
            try {
                // If cloning throws, historyItem stays null, matches no instanceof test and is
                // skipped.
                historyItem = records.get(i).clone();
            } catch (CloneNotSupportedException e) {
                e.printStackTrace();
            }
            if(historyItem instanceof MoistureHistoryItem) {

                if(moistureCheckBox.isChecked()) {
                    filteredRecords.add(historyItem);
                }
            }
            else if(historyItem instanceof InspectionHistoryItem) {

                if(inspectionCheckBox.isChecked()) {
                    filteredRecords.add(historyItem);
                }
            }
            else if(historyItem instanceof ThermoHistoryItem) {

                if(thermometerCheckBox.isChecked()) {
                    filteredRecords.add(historyItem);
                }
            }
            else if(historyItem instanceof DistanceHistoryItem) {

                if(distanceCheckBox.isChecked()) {
                    filteredRecords.add(historyItem);
                }
            }
            else if(historyItem instanceof HeadphonesHistoryItem) {

                if(headphonesCheckBox.isChecked()) {
                    filteredRecords.add(historyItem);
                }
            }
            else if(historyItem instanceof LaserLevelHistoryItem) {

                if(laserLevelCheckBox.isChecked()) {
                    filteredRecords.add(historyItem);
                }
            }


        }
        // From here the adapter shows the filtered list instead of records until a load callback
        // hands it records again.
        historyAdapter.setItems(filteredRecords);
        historyAdapter.notifyDataSetChanged();
        historyListView.invalidateViews();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.back_button: finish(); break;
            // Confirms deletion. The bar is hidden, then for each selected item every row with the
            // same timestamp is removed from seven tables. The item is also removed from both
            // lists, and its file, its screenshot file and the file named by its label are
            // deleted.
            case R.id.tv_delete:
                  deleteBar.setVisibility(View.GONE);
                for(int i=0,length=selectedRecords.size();i<length;i++) {
                    HistoryItem historyItem = selectedRecords.get(i);
                    // The where clause matches on timestamp alone, for example "timestamp=12345",
                    // so any row in any listed table with that timestamp is deleted.
                    String where= "timestamp="+historyItem.getTimestamp();

                    mDBAdapter.delete("LaserLevel", where,null);
                    mDBAdapter.delete("LaserPointer", where,null);
                    mDBAdapter.delete("Moisture", where,null);
                    mDBAdapter.delete("HeadPhones", where,null);
                    mDBAdapter.delete("Scope", where,null);
                    mDBAdapter.delete("Thermo", where,null);
                    mDBAdapter.delete("Distance", where,null);
                    records.remove(historyItem);
                    filteredRecords.remove(historyItem);
                    historyAdapter.notifyDataSetChanged();
                    MediaSaver.deleteFile(historyItem.getFilePath());
                    // The screenshot path is derived from the item's file path by AppUtilities.
                    MediaSaver.deleteFile(AppUtilities.toScreenshotPath(historyItem.getFilePath()));
                    MediaSaver.deleteFile(historyItem.getLabel());
                }
                // Leaves selection mode and clears the picks so the next selection starts empty.
                selectedRecords.clear();
                historyAdapter.selectionMode=false;
                historyListView.invalidateViews();
                // Counts what remains of each type so that filters with nothing left can be
                // unchecked and disabled.
                int moistureCount = 0;
                int inspectionCount= 0;
                int thermoCount= 0;
                int distanceCount= 0;
                int headphonesCount= 0;
                int laserLevelCount= 0;
                for(HistoryItem historyItem:records) {
                    if(historyItem instanceof MoistureHistoryItem) {
                        ++moistureCount;
                    }
                    else if(historyItem instanceof InspectionHistoryItem) {
                        ++inspectionCount;
                    }
                    else if(historyItem instanceof ThermoHistoryItem) {
                        ++thermoCount;
                    }
                    else if(historyItem instanceof DistanceHistoryItem) {
                        ++distanceCount;

                    }
                    else if(historyItem instanceof HeadphonesHistoryItem) {
                        ++headphonesCount;

                    }
                    else if(historyItem instanceof LaserLevelHistoryItem) {
                        ++laserLevelCount;
                    }
                }

                if (moistureCount == 0) {
                    // If the box was checked, setChecked(false) fires onCheckedChanged, which
                    // rebuilds filteredRecords and the adapter's list.
                    moistureCheckBox.setChecked(false);
                    moistureCheckBox.setEnabled(false);
                }
                if (inspectionCount== 0) {
                    inspectionCheckBox.setChecked(false);
                    inspectionCheckBox.setEnabled(false);
                }
                if (thermoCount== 0) {
                    thermometerCheckBox.setChecked(false);
                    thermometerCheckBox.setEnabled(false);
                }
                if (distanceCount== 0) {
                    distanceCheckBox.setChecked(false);
                    distanceCheckBox.setEnabled(false);
                }

                if (headphonesCount == 0) {
                    headphonesCheckBox.setChecked(false);
                    headphonesCheckBox.setEnabled(false);
                }
                if (laserLevelCount == 0) {
                    laserLevelCheckBox.setChecked(false);
                    laserLevelCheckBox.setEnabled(false);
                }
                break;
            // Cancel leaves selection mode without clearing selectedRecords or resetting item edit
            // modes.
            case R.id.tv_cancel:
                deleteBar.setVisibility(View.GONE);
                historyAdapter.selectionMode=false;
                historyListView.invalidateViews();
                break;
            // Enters selection mode only when the adapter has rows; otherwise it shows a toast and
            // returns.
            case R.id.iv_delete:
                if(historyAdapter.getCount()==0)
                {
                    showToast(R.string.no_items_to_delete);
                    return;
                }
                historyAdapter.selectionMode=true;
                  deleteBar.setVisibility(View.VISIBLE);
                historyListView.invalidateViews();
                break;
            // Opens NotesActivity with the project name and id.
            case R.id.iv_notes:
                Intent intent= new Intent(this, NotesActivity.class);
                intent.putExtra("project_name", projectName);
                intent.putExtra("projectId", projectId);
                startActivity(intent);
                break;
        }
    }

    /**
     * The order matters: the three lists must exist before bindViews builds the adapter, the
     * listeners need the bound views, and loadAll needs both the adapter and the list view.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history);
        records = new ArrayList<HistoryItem>();
        filteredRecords= new  ArrayList<HistoryItem>();
        selectedRecords=  new ArrayList<HistoryItem>();
        bindViews();
        registerListeners();
        loadAll();
    }

    /**
     * records is set to null here; a load callback arriving after this returns at once.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        records.clear();
        records = null;
    }

    /**
     * Ignored in selection mode. Otherwise it opens PreviewImageActivity for the tapped item,
     * passing the project name, id and list position. Headphones items pass their label instead of
     * their file path.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        if(historyAdapter.selectionMode) {
            return;
        }
        HistoryItem historyItem= (HistoryItem) historyAdapter.getItem(position);

        String imagePath = historyItem.getFilePath();
        if (historyItem instanceof HeadphonesHistoryItem) {
            imagePath = historyItem.getLabel();
        }

        Intent intent = new Intent(getApplicationContext(),
                PreviewImageActivity.class);
        intent.putExtra("project_name", projectName);
        intent.putExtra("projectId", projectId);
        intent.putExtra("imagePath", imagePath);
        intent.putExtra("position", position);

        startActivity(intent);
    }

    /**
     * Tap handler given to the adapter. The position is read from the tag of the delete_row child
     * inside the tapped view, so that child must be present and tagged. An empty or null path
     * shows a toast instead of opening the preview; this path sends no projectId and treats
     * headphones items like any other.
     */
    View.OnClickListener previewClickListener=new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int index= Integer.parseInt(v.findViewById(R.id.delete_row).getTag().toString());
            String path= ((HistoryItem) historyAdapter.getItem(index)).getFilePath();
            if( TextUtils.isEmpty(path) ) {
                showToast("No Preview Available");
                return;
            }
            Intent intent = new Intent(getApplicationContext(),
                    PreviewImageActivity.class);
            intent.putExtra("project_name", projectName);
            intent.putExtra("imagePath", path);
            intent.putExtra("position", index);
            startActivity(intent);
        }
    };

    /**
     * Must run after bindViews, since every view used here is assigned there; the row-level
     * listeners go to the adapter in bindViews instead.
     */
    void registerListeners() {

        backButton.setOnClickListener(this);
        historyListView.setOnItemClickListener(this);
        moistureCheckBox.setOnCheckedChangeListener(this);
        inspectionCheckBox.setOnCheckedChangeListener(this);
        thermometerCheckBox.setOnCheckedChangeListener(this);
        distanceCheckBox.setOnCheckedChangeListener(this);
        headphonesCheckBox.setOnCheckedChangeListener(this);
        laserLevelCheckBox.setOnCheckedChangeListener(this);
        notesIcon.setOnClickListener(this);
        deleteIcon.setOnClickListener(this);
        deleteText.setOnClickListener(this);
        cancelText.setOnClickListener(this);

    }
}
