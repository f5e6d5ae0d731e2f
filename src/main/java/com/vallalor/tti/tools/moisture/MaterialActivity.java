/*
 * One list screen serves three modes, chosen by the "listItemKey" extra: region, language and
 * moisture material. Tapping a region stores its country code and marks the screen as changed, so
 * leaving returns RESULT_OK. Tapping a material stores its row index. Tapping a language, when
 * "selectForFeedback" is MANUAL or VIDEO, requests the product list for that language, and
 * onFeedbackResult then opens the manual or the video list for the product matching the "module"
 * extra. Without a mode the screen closes at once.
 */
package com.vallalor.tti.tools.moisture;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import app.account.api.AccountApi;
import app.account.api.RequestType;

import com.vallalor.tti.ProjectActivity;
import com.vallalor.tti.SettingsBaseActivity;
import com.vallalor.tti.adapter.MaterialAdapter;
import com.vallalor.tti.productdata.Product;
import com.vallalor.tti.productdata.ProductParser;
import com.vallalor.tti.productdata.ProductRepository;
import com.vallalor.tti.regiondata.CountryUtil;
import com.vallalor.tti.settings.AppSettings;
import com.vallalor.tti.toast.MessageHelper;
import com.vallalor.tti.utils.AppUtilities;
import com.obrenia.phoneworks.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class MaterialActivity extends ProjectActivity implements AdapterView.OnItemClickListener,
        View.OnClickListener {
    
    public enum MaterialType {
        MOISTURE_MATERIAL, LANGUAGES, REGION;
    }
    
    /**
     * Only MANUAL and VIDEO lead to any action on this screen; the other values are ignored.
     */
    public enum FeedbackType {
        FEEDBACK, VIDEO, TC, PP, MANUAL, SUPPORT;
    }

    private ListView listView;
    private MaterialAdapter adapter;
    private MaterialType materialType;
    private ArrayList<String> codes;
    /**
     * Set only by a region tap. It decides whether onBackPressed returns RESULT_OK.
     */
    private boolean changed=false;
    
    /**
     * A method reference handed to AccountApi, which reports the fetch result back through
     * onFeedbackResult.
     */
    AccountApi.ResultCallback feedbackCallback = this::onFeedbackResult;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.activity_meterial);
        if ((getIntent() != null)
                && (getIntent().getSerializableExtra("listItemKey") != null)) {
            materialType = (MaterialType) getIntent()
                    .getSerializableExtra("listItemKey");
            initViews();
            setupList();
        } else {
            // No mode was given, so the screen finishes straight away without setting a result.
            onBackPressed();
        }
    }

    private void initViews() {
        listView = findViewById(R.id.meterial_list_view);
        listView.setOnItemClickListener(this);

        findViewById(R.id.back_button).setOnClickListener(this);

    }

    private void setupList() {
        TextView header = findViewById(R.id.meterial_header);
        String[] strings = null;
        switch (materialType) {
            case REGION:
                header.setText(R.string.select_region);
                List<String> countryList = CountryUtil.getSupportedCountryNames();
                // Rows are "Auto" at the start, then the supported countries, then "ROW(Others)"
                // at the end. populateCodes builds codes in the same shape so row indexes line up:
                // with N countries, row 0 maps to "", rows 1 to N map to their codes, and row N+1
                // maps to the US code.
                countryList.add(0,"Auto (Device Location : "+ CountryUtil.getSimCountryCode(getApplicationContext()) + ")");
                countryList.add("ROW(Others)");
                strings = countryList.toArray(new String[0]);
                // codes is filled only in REGION mode and stays null otherwise, since only the
                // REGION click branch reads it.
                populateCodes();
                break;
            case LANGUAGES:
                header.setText(R.string.select_language);
                // LANGUAGES rows come from languageNames, while clicks index languageCodes; both
                // lists must keep the same order and length.
                strings = CountryUtil.languageNames.toArray(new String[0]);
                break;
            case MOISTURE_MATERIAL:
                header.setText(R.string.material);
                // A material's row index is what gets stored, so reordering this array changes
                // what saved indexes mean.
                strings = getResources().getStringArray(R.array.meterial_labels);
                break;        
        }
        adapter = new MaterialAdapter(this, materialType, strings);
        listView.setAdapter(adapter);
    }

    @Override
    public void onBackPressed() {
        if(changed) {
            setResult(Activity.RESULT_OK, null);
        }
        finish();
        // The slide-down animation is applied after finish, and it runs on every exit path,
        // including the one taken when no mode was given.
        overridePendingTransition(R.anim.stay, R.anim.slide_out_down);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
        adapter.notifyDataSetChanged();
        switch(materialType){
            case REGION:
                changed=true;
                CountryUtil.setUserCountryCode(this,codes.get(index));
                break;
            case LANGUAGES:
                // LANGUAGES mode needs the "selectForFeedback" extra. Without it the cast yields
                // null and the switch throws.
                switch ((FeedbackType) getIntent().getSerializableExtra("selectForFeedback")) {
                    case MANUAL:
                    case VIDEO:
                        AccountApi accountApi = new AccountApi(this, feedbackCallback);
                        // The request path is the language code, a slash, then the GB country code
                        // string. The result arrives later in onFeedbackResult.
                        accountApi.fetchProduct(CountryUtil.languageCodes.get(index) + "/" + getString(R.string.country_code_gb));
                        break;
                }

                break;
            case MOISTURE_MATERIAL:
                // The index is saved right away. The screen stays open until back is pressed, and
                // this mode does not set changed.
                AppSettings.setMoistureMaterialIndex(this,index);
                break;
        }

    }

    private void populateCodes() {
        codes = new ArrayList<String>(CountryUtil.getSupportedCountryCodes());
        // The empty code stands for Auto.
        codes.add(0,"");    //For Auto option
        codes.add(getString(R.string.country_code_us));    //For Others option

    }

    @Override
    public void onClick(View v) {
        switch(v.getId()){
            case R.id.back_button:
                onBackPressed();
                break;
        }
    }


    /**
     * Only jsonObject is used; code and requestType are ignored. A null body shows an error toast
     * and opens nothing.
     */
    private void onFeedbackResult(int code, RequestType requestType, JSONObject jsonObject){
        if (jsonObject == null) {
            MessageHelper.showToast(this, getString(R.string.unable_to_process));
        } else {
            List<Product> productList = ProductParser.parseProducts(jsonObject);
            // Matches the parsed products against the "module" int extra from the launching
            // intent.
            Product product=ProductRepository.findProductByType(this,getIntent().getExtras().getInt("module"),productList);
            switch ((FeedbackType) getIntent().getSerializableExtra("selectForFeedback")) {
                case MANUAL:
                    AppUtilities.openManualItem(this, product);
                    break;
                case VIDEO:
                    SettingsBaseActivity.showVideoList(this, product);
                    break;
            }
        }
    }

}
