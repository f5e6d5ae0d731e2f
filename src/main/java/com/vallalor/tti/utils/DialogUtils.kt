/*
 * Builds a progress dialog from the progress_dialog layout, showing the given string resource in
 * its text view. Because it isn't cancelable, back presses and outside touches leave it open, so
 * the caller has to dismiss it.
 */
package com.vallalor.tti.utils

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.view.LayoutInflater
import android.widget.TextView
import com.obrenia.phoneworks.R

class DialogUtils {

    companion object FACTORY {

        fun createProgressDialog(context: Context, messageRes: Int): Dialog {
            val builder = AlertDialog.Builder(context)
            val dialogView = LayoutInflater.from(context).inflate(R.layout.progress_dialog, null)
            dialogView.findViewById<TextView>(R.id.text).setText(messageRes)
            builder.setView(dialogView)
            builder.setCancelable(false)
            return builder.create()
        }

    }

}
