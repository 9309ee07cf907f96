/*
 * Shows a seek-bar dialog for picking the upload frequency, which is held in the shared
 * Variables.uploadFrequency. The seek bar writes that value on every change, so both Close and
 * Submit keep whatever was last picked. Submit only sends a local broadcast that carries no data,
 * so receivers have to read the value back from Variables.
 */
package solutions.safemate.safematetracker.fragments

import android.app.AlertDialog
import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.SeekBar
import android.widget.TextView

import androidx.fragment.app.DialogFragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import solutions.safemate.safematetracker.R
import solutions.safemate.safematetracker.core.Constants
import solutions.safemate.safematetracker.core.Variables

class FrequencyUploadDialog : DialogFragment() {
    lateinit var input: SeekBar
    lateinit var value: TextView
    lateinit var closeButton: Button
    lateinit var submitButton: Button

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(activity)
        val inflater = requireActivity().layoutInflater
        val view: View = inflater.inflate(R.layout.seek_bar, null)
        builder.setView(view)

        input = view.findViewById(R.id.seek_bar)
        value = view.findViewById(R.id.value)
        closeButton = view.findViewById(R.id.close_button)
        submitButton = view.findViewById(R.id.submit_button)

        // Both are set before the change listener is attached, so setting the starting progress
        // does not write back to Variables.
        value.text = Variables.uploadFrequency.toString()
        input.progress = Variables.uploadFrequency

        closeButton.setOnClickListener(object: View.OnClickListener{
            override fun onClick(view: View?) {
                dialog?.dismiss()
            }
        })

        submitButton.setOnClickListener(object: View.OnClickListener{
            override fun onClick(view: View?) {
                submitFrequency()
            }
        })

        input.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener{
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                value.text = progress.toString()
                // This runs for every change, including changes not made by the user, and nothing
                // restores the old value when the dialog is closed.
                Variables.uploadFrequency = progress
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) { }

            override fun onStopTrackingTouch(seekBar: SeekBar) { }
        })

        return builder.create()
    }

    private fun submitFrequency() {
        // The intent has no extras, so listeners for this action must read
        // Variables.uploadFrequency themselves.
        val intent = Intent(Constants.ACTION_SEEK_BAR_BROADCAST)
        LocalBroadcastManager.getInstance(requireContext()).sendBroadcast(intent)
        dialog?.dismiss()
    }
}
