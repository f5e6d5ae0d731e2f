/*
 * An activity that adds nothing to ProjectActivity; all of its behaviour is inherited.
 */
package com.vallalor.tti.tools.headphone;

import com.vallalor.tti.ProjectActivity;

public class HeadPhonesHistoryActivity extends ProjectActivity {

}
