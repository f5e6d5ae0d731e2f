/*
 * Screen that shows a project's moisture readings as a horizontal bar graph over a date range the
 * user chooses. onCreate wires up the views, sets a default range from ten days back through the
 * end of today, and loads the project name. The adapter is built only after the dummy column has
 * been laid out, because bar heights depend on its measured height; that layout listener then runs
 * the first moisture query. Start and end dates are edited through DatePickerFragment, which reads
 * and bounds the two shared Calendars and reports to onDateSet, which queries again. The share
 * button passes the project and range on to GraphShareActivity.
 */
package com.vallalor.tti.graph;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.devsmart.android.ui.HorizontalListView;
import com.vallalor.tti.database.DatabaseManager;
import com.vallalor.tti.database.DatabaseSchema;
import com.vallalor.tti.utils.PlaceholderUtil;
import com.obrenia.phoneworks.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class GraphActivity extends AppCompatActivity implements View.OnClickListener,
    DatePickerDialog.OnDateSetListener, DialogInterface.OnClickListener {
    private TextView startDateView;
    private TextView endDateView;
    private int projectId;
    private String projectName;
    private HorizontalListView listView;
    @SuppressLint("SimpleDateFormat")
    SimpleDateFormat dateFormat = new SimpleDateFormat("MM.dd.yyyy");
    private BarGraphAdapter adapter;
    /**
     * Tells onDateSet which Calendar to update. onClick sets it before opening the picker, and the
     * fragment restores it after the activity is recreated.
     */
    private boolean pickingStartDate;
    private int barAreaHeight;
    /**
     * Both Calendars are handed to DatePickerFragment by reference, so the picker always opens on,
     * and is bounded by, the current range.
     */
    private final Calendar startCalendar = Calendar.getInstance();
    private final Calendar endCalendar = Calendar.getInstance();

    private void refreshGraph(){
        queryMoisture(this.projectId, startCalendar.getTimeInMillis(), endCalendar.getTimeInMillis());
    }
    
    /**
     * Expects at least one row and reads project_name from the first; the name is also kept for
     * the share intent.
     */
    private void onProjectLoaded(ArrayList data, byte status){
        this.projectName = ((ContentValues)data.get(0)).getAsString("project_name");
        TextView projectNameView = findViewById(R.id.graph_project_name);
        projectNameView.setText(this.projectName);
    }

    /**
     * Turns each row into a reading. Null or empty data yields an empty list, which clears the
     * graph and makes the share button show the no-data toast.
     */
    private void onMoistureLoaded(ArrayList data, byte status){
        ArrayList<MoistureReading> readings = new ArrayList<>();
        if(data!=null && data.size()>0){
            int n = data.size();
            for(int i=0; i<n;i++) {
                String woodHumidity = ((ContentValues) data.get(i)).getAsString("wood_humidity");
                Long timestamp = ((ContentValues) data.get(i)).getAsLong("timestamp");
                // The stored humidity is text that may end in a percent sign: "12.5%" becomes
                // 12.5f. Text that is not a number throws NumberFormatException here.
                float humidityValue = Float.parseFloat(woodHumidity.replace("%", ""));
                MoistureReading reading = new MoistureReading(timestamp, humidityValue);
                readings.add(reading);
            }
        }
        // The list is replaced rather than mutated, then the adapter is told to redraw every bar.
        adapter.readings = readings;
        adapter.notifyDataSetChanged();
    }

    /**
     * Initialize start and end dates with default range
     */
    private void initDateRange(){
        /*
         * set number of days to subtract for graph start date
         */
        startCalendar.add(Calendar.DAY_OF_MONTH, -10);
        // Keeps the date from the ten-day shift but moves the time to 00:00:00, so the range
        // starts at midnight. This six-argument set leaves the milliseconds field unchanged.
        startCalendar.set(startCalendar.get(Calendar.YEAR), startCalendar.get(Calendar.MONTH),
            startCalendar.get(Calendar.DAY_OF_MONTH),
            0, 0, 0);
        // Ends the range at 23:59:59 today, so readings taken later today still fall inside the
        // BETWEEN bounds.
        endCalendar.set(endCalendar.get(Calendar.YEAR), endCalendar.get(Calendar.MONTH),
            endCalendar.get(Calendar.DAY_OF_MONTH),
            23, 59, 59);
    }

    /**
     * Besides refreshing the text, this resets both labels to white, which undoes the yellow
     * highlight that onClick applies while a date is being picked.
     */
    private void updateDateLabels() {
        startDateView.setText(dateFormat.format(startCalendar.getTime()));
        endDateView.setText(dateFormat.format(endCalendar.getTime()));
        startDateView.setTextColor(getResources().getColor(android.R.color.white));
        endDateView.setTextColor(getResources().getColor(android.R.color.white));
    }

    /**
     * allows user to choose a start or end date
     */
    public void showDatePicker(){
        // configure must run before show, since onCreateDialog reads the fields it sets.
        DatePickerFragment df = new GraphActivity.DatePickerFragment();
        df.configure(this,this,pickingStartDate, startCalendar, endCalendar);
        df.show(getFragmentManager(),"datePicker");
    }

    @Override
    public void onClick(View v){
        switch (v.getId()) {
            case R.id.iv_back:
                this.finish();
                break;
            case R.id.iv_share:
                // With no bars loaded there is nothing to render, so the share screen is not
                // opened.
                if(adapter.getCount()==0)
                    Toast.makeText(this, R.string.no_data_to_share, Toast.LENGTH_SHORT).show();
                else {
                    // GraphShareActivity reads these exact extra keys and reloads the readings
                    // itself from the millisecond bounds.
                    Intent intent = new Intent(this, GraphShareActivity.class);
                    intent.putExtra("projectId", this.projectId);
                    intent.putExtra("project_name", projectName);
                    intent.putExtra("startDate", startCalendar.getTimeInMillis());
                    intent.putExtra("endDate", endCalendar.getTimeInMillis());
                    startActivity(intent);
                }
                break;
            case R.id.graph_date_start:
                ((TextView)v).setTextColor(getResources().getColor(R.color.yellow));
                // The yellow highlight stays on until updateDateLabels runs after a date is
                // chosen, or until the cancel button resets it.
                pickingStartDate = true;
                showDatePicker();
                break;
            case R.id.graph_date_end:
                ((TextView)v).setTextColor(getResources().getColor(R.color.yellow));
                pickingStartDate = false;
                showDatePicker();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, which is why this comes ahead
        // of it.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_graph);
        // The range must be initialised before updateDateLabels formats it below.
        initDateRange();
        findViewById(R.id.iv_back).setOnClickListener(this);
        listView = (HorizontalListView) findViewById(R.id.graph_h_listview);
        startDateView = (TextView) findViewById(R.id.graph_date_start);
        startDateView.setOnClickListener(this);
        endDateView = (TextView) findViewById(R.id.graph_date_end);
        endDateView.setOnClickListener(this);
        findViewById(R.id.iv_share).setOnClickListener(this);
        updateDateLabels();

        Bundle extras = getIntent().getExtras();
        // The project id is read from the int extra under the key "projectName", so the launching
        // code must store it under that key.
        projectId = extras.getInt("projectName");
        DatabaseManager dbManager = new DatabaseManager(this,
                "TTIDatabase",
                3, DatabaseSchema.createStatements);
        String query = PlaceholderUtil.replacePlaceholder("SELECT * FROM Projects WHERE projectId = '~';", this.projectId);
        // The project row is delivered to onProjectLoaded, which fills in the title.
        dbManager.query(query, this::onProjectLoaded);

        final View dummyColumn = findViewById(R.id.graph_dummy_bar_white);
        // Measured heights are known only after a layout pass, so the bar area size and the
        // adapter are set up from this listener.
        dummyColumn.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @SuppressLint("NewApi")
            @Override
            public void onGlobalLayout() {
                // usable bar height: dummy column height minus 52dp
                barAreaHeight = (int) (dummyColumn.getMeasuredHeight() - (52 * getResources().getDisplayMetrics().density));
                // Removing the listener at once makes the adapter creation and the first query
                // happen exactly once, even though later layout passes occur.
                dummyColumn.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                // The activity's own background bands use the same 30/50/70% split as each bar.
                // For example, a 500 px column at density 2 gives 500 − 104 = 396, so the bands
                // are 118, 198 and 277 px.
                findViewById(R.id.bar_bg_4).getLayoutParams().height= (int) (barAreaHeight * 0.3);
                findViewById(R.id.bar_bg_3).getLayoutParams().height= (int) (barAreaHeight * 0.5);
                findViewById(R.id.bar_bg_2).getLayoutParams().height= (int) (barAreaHeight * 0.7);

                adapter = new BarGraphAdapter(new ArrayList<MoistureReading>(), (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE), barAreaHeight);
                listView.setAdapter(adapter);
                // The first query runs here rather than in onCreate, because onMoistureLoaded
                // needs the adapter to exist.
                refreshGraph();
            }
        });

    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int day){
        if(pickingStartDate){
            startCalendar.set(Calendar.YEAR, year);
            startCalendar.set(Calendar.MONTH, month);
            startCalendar.set(Calendar.DAY_OF_MONTH, day);
        } else {
            endCalendar.set(Calendar.YEAR, year);
            endCalendar.set(Calendar.MONTH, month);
            endCalendar.set(Calendar.DAY_OF_MONTH, day);
        }
        updateDateLabels();
        queryMoisture(this.projectId, startCalendar.getTimeInMillis(), endCalendar.getTimeInMillis());
    }

    /*
        queries moisture readings for project based on start and end date range
         */
    void queryMoisture(int projectId, long start, long end){
        String query = "Select * from Moisture where (timestamp between '~' and '~') and (projectId='~') " +
                " ORDER BY timestamp;";
        query = PlaceholderUtil.replacePlaceholders(query, new String[]{""+start, ""+end, ""+projectId});
        // A new DatabaseManager is created for each query, with the same name, version 3 and
        // schema statements as in onCreate.
        DatabaseManager dbManager = new DatabaseManager(this,
                "TTIDatabase",
                3, DatabaseSchema.createStatements);
        dbManager.query(query, this::onMoistureLoaded);
    }

    /**
     * DialogInterface callback for when cancel button clicked on date picker
     * (reset start and end date colors to white)
     */
    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        // Only the cancel button resets the highlight; a confirmed date goes through onDateSet
        // instead.
        if (which == Dialog.BUTTON_NEGATIVE) {
            startDateView.setTextColor(getResources().getColor(android.R.color.white));
            endDateView.setTextColor(getResources().getColor(android.R.color.white));
        }
    }

    /**
     * Creates a Date Picker popup window for the user to choose start or end date range
     * onDateSet method will be invoked once date is set
     */
    public static class DatePickerFragment extends DialogFragment {
        private Calendar startCalendar;
        private Calendar endCalendar;
        private DatePickerDialog.OnDateSetListener dateListener;
        private DialogInterface.OnClickListener cancelListener;
        /**
         * Chooses which Calendar seeds the dialog and which bound is applied.
         */
        private boolean isStartPicker;

        /**
         * Must be called before show(), since onCreateDialog reads these fields; a fragment the
         * framework recreates (e.g. after a rotation) takes them from its new activity instead.
         */
        public void configure(DatePickerDialog.OnDateSetListener listener, DialogInterface.OnClickListener cancelListener,
                              boolean isStartPicker, Calendar startCalendar, Calendar endCalendar){
            this.isStartPicker = isStartPicker;
            this.startCalendar = startCalendar;
            this.endCalendar = endCalendar;
            dateListener = listener;
            this.cancelListener = cancelListener;
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);
            outState.putBoolean("isStartPicker", isStartPicker);
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // A null Calendar means configure was never called on this instance, which is the case
            // when the framework has recreated the fragment. The flag is copied into the activity
            // as well, so onDateSet updates the correct Calendar.
            if (startCalendar == null) {
                GraphActivity graph = (GraphActivity) getActivity();
                graph.pickingStartDate = savedInstanceState.getBoolean("isStartPicker");
                configure(graph, graph, graph.pickingStartDate, graph.startCalendar, graph.endCalendar);
            }
            final Calendar c;
            if(this.isStartPicker)
                c = startCalendar;
            else
                c = endCalendar;
            int year = c.get(Calendar.YEAR);
            int month = c.get(Calendar.MONTH);
            int day = c.get(Calendar.DAY_OF_MONTH);

            DatePickerDialog datePicker = new DatePickerDialog(getActivity(), R.style.PopupDialogTheme, dateListener, year, month, day);
            // The start date cannot be picked after the current end, and the end cannot be picked
            // before the current start, so the range can never be inverted.
            if(this.isStartPicker){
                datePicker.getDatePicker().setMaxDate(endCalendar.getTimeInMillis());
            } else {
                datePicker.getDatePicker().setMinDate(startCalendar.getTimeInMillis());
            }
            // The cancel button goes to the activity's DialogInterface onClick, which clears the
            // yellow label highlight.
            datePicker.setButton(DialogInterface.BUTTON_NEGATIVE, getString(android.R.string.cancel), cancelListener);
            return datePicker;
        }
    }
}
