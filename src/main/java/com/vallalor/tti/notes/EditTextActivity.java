/*
 * Edits one text file. It shows the passed content, and on save it writes the text back to the
 * named file only if it changed, returning RESULT_OK in that case so the caller knows to reload.
 */
package com.vallalor.tti.notes;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.vallalor.tti.ProjectActivity;
import com.vallalor.tti.utils.AppUtilities;
import com.obrenia.phoneworks.R;

public class EditTextActivity extends ProjectActivity implements View.OnClickListener {
    private String originalContent;
    private String fileName;
    private EditText editText;

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.edittext_close:
                finish();
                break;
            case R.id.edittext_save: {
                String newContent = editText.getText().toString();
                // Closing, or saving unchanged text, leaves the default cancelled result, so the
                // caller sees no change.
                if (!originalContent.equals(newContent)) {
                    AppUtilities.writeTextToFile(fileName, newContent);
                    setResult(RESULT_OK);
                }
                finish();
            }
            break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle extras = getIntent().getExtras();
        // Expects extras named filename, content and title.
        fileName = extras.getString("filename");
        String tempContent = extras.getString("content");
        // Null or empty content becomes "", so the equals check in onClick always has a value to
        // compare.
        originalContent = TextUtils.isEmpty(tempContent) ? "" : tempContent;

        setContentView(R.layout.activity_edittext);
        findViewById(R.id.edittext_close).setOnClickListener(this);
        findViewById(R.id.edittext_save).setOnClickListener(this);
        TextView title = (TextView) findViewById(R.id.edittext_title);
        title.setText(extras.getString("title"));
        editText = (EditText) findViewById(R.id.edittext_et);
        editText.setText(originalContent);
    }

    @Override
    protected void onPause() {
        super.onPause();
        closeKeyboard();
    }
}
