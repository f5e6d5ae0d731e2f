/*
 * Screen that redraws a project's bar graph for a date range passed in by GraphActivity and
 * exports it as PNG images to share by email or on Facebook. The export is a chain of save
 * callbacks. startExport clears the graph directory and renders the first page of up to pageSize
 * bars into one bitmap. Once that page is saved, a background screenshot is taken, and each page
 * is then composited over it into a numbered final image. onPageRendered advances pageOffset until
 * every reading is covered, then deletes the background and shares the files that remain.
 */
package com.vallalor.tti.graph;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.devsmart.android.ui.HorizontalListView;
import com.vallalor.tti.database.DatabaseManager;
import com.vallalor.tti.database.DatabaseSchema;
import com.vallalor.tti.notes.NoteStorage;
import com.vallalor.tti.utils.AppUtilities;
import com.vallalor.tti.utils.MediaSaver;
import com.vallalor.tti.utils.PlaceholderUtil;
import com.obrenia.phoneworks.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

public class GraphShareActivity extends AppCompatActivity implements View.OnClickListener {
    private HorizontalListView listView;
    private int projectId;
    private long startDate;
    private long endDate;
    private String projectName;
    SimpleDateFormat dateFormat = new SimpleDateFormat("MM.dd.yyyy");
    /**
     * Solid black paint; composeFinalImage uses it both to fill the canvas and to draw each
     * bitmap.
     */
    Paint paint = new Paint();
    private TextView startDateView;
    private TextView projectNameView;
    private BarGraphAdapter adapter;
    private int barAreaHeight;
    /**
     * Numeric prefix for page and final file names. It is incremented once per rendered page, so a
     * page and its composite share the same number.
     */
    int imageCount = 0;
    int pageOffset = 0;
    /**
     * Bars per exported image: 45 readings give pages covering 0–19, 20–39 and 40–44, so three
     * final images.
     */
    int pageSize = 20;
    /**
     * Stays false until the background screenshot has been saved. It tells onPageSaved whether to
     * take the screenshot first or to composite straight away.
     */
    boolean composeFinal = false;
    private ProgressDialog progressDialog;
    /**
     * Chooses the share target in shareFiles; it is set by the button that started the export.
     */
    boolean mailMode = true;


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.gshare_close:
                this.finish();
                break;
            case R.id.gshare_mail:
                mailMode = true;
                this.startExport();
                break;
            case R.id.gshare_facebook:
                mailMode = false;
                this.startExport();
                break;
            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_graph_share);
        this.progressDialog = new ProgressDialog(this);
        this.progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        this.progressDialog.setMessage(this.getString(R.string.preparing));
        // Not cancelable, so the dialog stays up until the callback chain either finishes or finds
        // no items to render.
        this.progressDialog.setCancelable(false);
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.FILL);


        Bundle extras = this.getIntent().getExtras();
        // These keys match the extras put in by GraphActivity's share button.
        projectId = extras.getInt("projectId");
        projectName = extras.getString("project_name");
        projectNameView = findViewById(R.id.gshare_project_name);
        // Concatenating with an empty string shows the text "null" when the name extra is missing,
        // instead of passing null to setText.
        projectNameView.setText(""+projectName);
        startDate = extras.getLong("startDate");
        endDate = extras.getLong("endDate");

        findViewById(R.id.gshare_mail).setOnClickListener(this);
        findViewById(R.id.gshare_facebook).setOnClickListener(this);
        findViewById(R.id.gshare_close).setOnClickListener(this);

        listView = (HorizontalListView) findViewById(R.id.graph_h_listview);
        startDateView = (TextView) findViewById(R.id.graph_date_start);
        startDateView.setText(dateFormat.format(new Date(startDate)));
        TextView endDateView = (TextView) findViewById(R.id.graph_date_end);
        endDateView.setText(dateFormat.format(new Date(endDate)));

        final View dummyColumn = findViewById(R.id.graph_dummy_bar_white);
        dummyColumn.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @SuppressLint("NewApi")
            @Override
            public void onGlobalLayout() {
                // usable bar height: dummy column height minus 52dp
                barAreaHeight = (int) (dummyColumn.getMeasuredHeight() - (52 * getResources().getDisplayMetrics().density));
                // Removed at once so the adapter is built and the data loaded only once.
                dummyColumn.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                findViewById(R.id.bar_bg_4).getLayoutParams().height= (int) (barAreaHeight * 0.3);
                findViewById(R.id.bar_bg_3).getLayoutParams().height= (int) (barAreaHeight * 0.5);
                findViewById(R.id.bar_bg_2).getLayoutParams().height= (int) (barAreaHeight * 0.7);

                adapter = new BarGraphAdapter(new ArrayList<MoistureReading>(), (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE), barAreaHeight);
                listView.setAdapter(adapter);
                // The readings are loaded only after the adapter exists, because onMoistureLoaded
                // writes into it.
                loadData();
            }
        });

    }
    /*
        queries moisture readings for project based on start and end date range
         */
    void queryMoisture(int projectId, long start, long end) {
        String query = "Select * from Moisture where (timestamp between '~' and '~') and (projectId='~') " +
                " ORDER BY timestamp;";
        query = PlaceholderUtil.replacePlaceholders(query, new String[]{"" + start, "" + end, "" + projectId});
        DatabaseManager dbManager = new DatabaseManager(this,
                "TTIDatabase",
                3, DatabaseSchema.createStatements);
        dbManager.query(query, this::onMoistureLoaded);
    }
    private void loadData(){
        this.queryMoisture(this.projectId, this.startDate, endDate);
    }

    /**Renders a specific subset of views into 1 bitmap*/
    private void renderPages(int startItem, int endItem){
        Bitmap pageBitmap=null;
        int offset=0;
        Canvas pageCanvas=null;
        boolean firstPage=true;
        // Clamps the last page: (40, 60) with 45 readings renders items 40 to 44.
        if(endItem>adapter.getCount())
            endItem = adapter.getCount();
        /*
         *Assemble 1 bitmap containing multiple views
         */
        for(int i=startItem;i<endItem;i++) {
            // Passing no convertView makes the adapter inflate a fresh bar view each time, so
            // every bar has its own drawing cache.
            View view = adapter.getView(i, null, listView);
            view.setLayoutParams(new ViewGroup.LayoutParams(0, 0));
            // The bar is not attached to a window, so it is measured by hand at its natural width
            // and the exact list height, then laid out, before its drawing cache can be built.
            view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(listView.getHeight(), View.MeasureSpec.EXACTLY));

            view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());

            view.setDrawingCacheEnabled(true);
            view.buildDrawingCache();
            if(firstPage) {
                // The page width assumes every bar is as wide as the first: 20 bars of 60 px give
                // a 1200 px bitmap.
                pageBitmap = Bitmap.createBitmap(view.getMeasuredWidth() * (endItem-startItem), listView.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
                pageCanvas = new Canvas(pageBitmap);
                firstPage=false;
            }
            Bitmap barBitmap = view.getDrawingCache();
            pageCanvas.drawBitmap(barBitmap, offset, 0, paint);
            // Advancing by the drawn width places the bars side by side from left to right.
            offset += barBitmap.getWidth();
            barBitmap.recycle();
        }
        // With no items in range nothing is saved, the export chain ends and the dialog closes.
        if(pageBitmap!=null) {
            // The counter is bumped before getPagePath, so the save and the later composite both
            // use the new number.
            imageCount++;
            AppUtilities.saveBitmapToFile(this, pageBitmap, getPagePath(), this::onPageSaved);
        } else {
            this.progressDialog.dismiss();
        }
    }
    private String getBackgroundPath(){
        return AppUtilities.getGraphDir(this.getApplicationContext()).getAbsolutePath() + File.separator +"graph_bg.png";
    }

    private String getFinalImagePath(){
        // Per-page composite, for example "3graph_final.png"; these are the files left in the
        // directory for sharing.
        return AppUtilities.getGraphDir(this.getApplicationContext()).getAbsolutePath() + File.separator +imageCount+"graph_final.png";
    }
    private String getPagePath(){
        // Temporary single-page bitmap, for example "3graph.png"; it is deleted in onPageRendered
        // once it has been composited.
        return AppUtilities.getGraphDir(this.getApplicationContext()).getAbsolutePath() + File.separator +imageCount+"graph.png";
    }

    /**
     * Same parsing as in GraphActivity, except the humidity is truncated to a whole number:
     * "12.7%" becomes 12.0.
     */
    private void onMoistureLoaded(ArrayList data, byte status){
        ArrayList<MoistureReading> readings = new ArrayList<>();
        if(data!=null && data.size()>0){
            int n = data.size();
            for(int i=0; i<n;i++) {
                String woodHumidity = ((ContentValues) data.get(i)).getAsString("wood_humidity");
                Long timestamp = ((ContentValues) data.get(i)).getAsLong("timestamp");
                float humidityValue = Float.parseFloat(woodHumidity.replace("%", ""));
                MoistureReading reading = new MoistureReading(timestamp, (int) humidityValue);
                readings.add(reading);
            }
        }
        adapter.readings = readings;
        adapter.notifyDataSetChanged();
    }

    /*
   Merges the saved background screenshot with the current graph page into one image.
    */
    private void composeFinalImage(){
        View rootView = findViewById(R.id.rootView);
        int parentWidth = rootView.getWidth();
        int parentHeight = rootView.getHeight();
        float listViewX = listView.getX();
        // The graph is placed at the list's x position, just below the bottom edge of the start
        // date label.
        float listViewY = startDateView.getY() + startDateView.getHeight();
        String parentDims = parentWidth+":"+parentHeight;
        String listViewDims = listViewX+":"+listViewY;

        Bitmap graphBitmap = BitmapFactory.decodeFile(this.getPagePath());
        Bitmap backgroundBitmap = BitmapFactory.decodeFile(this.getBackgroundPath());

        // The wider of the two bitmaps is widened by listViewX so a page wider than the screen is
        // not clipped; for example, max(1200, 1080) + 40 = 1240 px.
        int width = graphBitmap.getWidth() > backgroundBitmap.getWidth()? graphBitmap.getWidth() : backgroundBitmap.getWidth();

        width += listViewX;
        Bitmap compositeBitmap = Bitmap.createBitmap(width , backgroundBitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas compositeCanvas = new Canvas(compositeBitmap);
        // Fills the whole canvas black first, so any area to the right of the screenshot stays
        // black.
        compositeCanvas.drawPaint(paint);
        compositeCanvas.drawBitmap(backgroundBitmap,0,0, paint);

        backgroundBitmap.recycle();
        compositeCanvas.drawBitmap(graphBitmap, listViewX, listViewY,paint);

        graphBitmap.recycle();
        // Saving the composite continues the chain in onPageRendered.
        AppUtilities.saveBitmapToFile(this, compositeBitmap, this.getFinalImagePath(), this::onPageRendered);
    }

    void shareFiles(){
        if(mailMode)
            this.sendEmail();
        else {
            // Shares every file in the graph directory; by this point the page files and the
            // background have been deleted, so only the final images remain.
            AppUtilities.shareMultipleToFacebook(Arrays.asList(NoteStorage.listFilesInDir(AppUtilities.getGraphDir(this.getApplicationContext()).getAbsolutePath())), this);
        }
    }

    /**
     * Saves a screenshot of the root view with the bar list hidden, used as background of the final image
     */
    void saveBackgroundImage(){
        // The list is hidden so the screenshot keeps the labels and frame without any bars; the
        // bars are added afterwards from each page bitmap.
        listView.setVisibility(View.INVISIBLE);
        Bitmap backgroundBmp = AppUtilities.captureScreenshot(this, findViewById(R.id.rootView), null);
        listView.setVisibility(View.VISIBLE);
        AppUtilities.saveBitmapToFile(this, backgroundBmp, this.getBackgroundPath(), this::onBackgroundSaved);
    }

    private void onBackgroundSaved(String path){
        // Set before compositing, so pages saved later skip the screenshot and go straight to
        // composeFinalImage.
        this.composeFinal = true;
        this.composeFinalImage();
    }

    private void onPageRendered(String path){
        // The page's content now lives in its final image, so the temporary page file is removed.
        new File(getPagePath()).delete();
        // With 45 readings, offset 20 continues to 40, but 40 + 20 = 60 is not below 45, so the
        // export ends there.
        if(pageOffset + pageSize < adapter.getCount()){
            pageOffset+=pageSize;
            renderPages(pageOffset, pageOffset + pageSize);
        } else {
            // The background is deleted only after the last page, because every composite reuses
            // it.
            new File(getBackgroundPath()).delete();
            this.progressDialog.dismiss();
            this.shareFiles();
        }
    }

    private void onPageSaved(String path){
        if(this.composeFinal){
            this.composeFinalImage();
        } else {
            this.saveBackgroundImage();
        }
    }

    /**Clears any pre existing images of the last export, then initiates a new export process*/
    private void startExport(){
        this.progressDialog.show();
        // Old page and final images are cleared so the share step sends only this export's files.
        File[] previousFiles = NoteStorage.listFilesInDir(AppUtilities.getGraphDir(this.getApplicationContext()).getAbsolutePath());
        for(File previousFile : previousFiles) previousFile.delete();
        // Resetting both values restarts the chain at the first page and forces a fresh background
        // screenshot.
        pageOffset = 0;
        this.composeFinal=false;
        renderPages(pageOffset, pageOffset + pageSize);
    }

    void sendEmail(){
        Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE);

        sendIntent.setType("text/plain");
        // The subject is the app name string, a dash, and the project name as shown in the header.
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, this.getString(R.string.vallalor_phone_works)+"- "+this.projectNameView.getText().toString());
        ArrayList<Uri> uris = new ArrayList<>();
        File[] previousFiles = NoteStorage.listFilesInDir(AppUtilities.getGraphDir(this.getApplicationContext()).getAbsolutePath());
        // Each remaining final image is turned into a Uri through MediaSaver and attached as part
        // of the multiple-stream extra.
        for(File previousFile : previousFiles) uris.add(MediaSaver.getUriForFile(this, previousFile));
        sendIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        startActivity(Intent.createChooser(sendIntent, this.getString(R.string.send_email)));
    }
}
