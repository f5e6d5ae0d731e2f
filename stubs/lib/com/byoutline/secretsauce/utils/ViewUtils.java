// Stands in for com.byoutline.secretsauce.utils.ViewUtils (byoutline secretsauce, not served):
// showView, in an open class that utils.ImageViewUtils extends.
package com.byoutline.secretsauce.utils;

import android.view.View;

public class ViewUtils {

    /** Shows the view, or hides it (GONE) so it takes no space. */
    public static void showView(View view, boolean show) {
        view.setVisibility(show ? View.VISIBLE : View.GONE);
    }
}
