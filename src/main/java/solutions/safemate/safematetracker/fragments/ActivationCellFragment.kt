/*
 * Builds one page of the activation pager by showing the stored activation code and a QR bitmap,
 * then picks a layout by hiding views. onCreateView obtains the DeviceModel before onViewCreated
 * binds the views, because the button listener set up there uses it. Pressing the button asks
 * DeviceModel for a new code using the stored device id and fades the returned code into place.
 */
package solutions.safemate.safematetracker.fragments

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider

import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView
import com.google.zxing.BarcodeFormat
import com.journeyapps.barcodescanner.BarcodeEncoder

import solutions.safemate.safematetracker.R
import solutions.safemate.safematetracker.core.Constants
import solutions.safemate.safematetracker.core.Variables
import solutions.safemate.safematetracker.models.DeviceModel
import solutions.safemate.safematetracker.networkLayer.Either
import solutions.safemate.safematetracker.utils.CommonUtils

/**
 * Page 0 shows the activation code, a link and a button that asks for a new code; page 1 shows
 * only the QR code. position is kept in the arguments, so a fragment recreated by the system
 * through the no-argument constructor shows the same page.
 */
class ActivationCellFragment() : Fragment() {

    /**
     * ActivationPageAdapter calls this, and the value goes under the same bundle key that position
     * reads.
     */
    constructor(position: Int) : this() {
        arguments = bundleOf("position" to position)
    }

    /**
     * Read lazily on first use in onViewCreated; requireArguments throws if the fragment has no
     * arguments bundle.
     */
    private val position by lazy { requireArguments().getInt("position") }

    private val sharedPreferences by lazy { CommonUtils.SharedPref.getSharedPreferences() }
    private lateinit var activationCodeView : ConstraintLayout
    private lateinit var activationText : TextView
    private lateinit var activationButton : MaterialButton
    private lateinit var activationCode : TextView
    private lateinit var deviceModel: DeviceModel
    private lateinit var clickableSpan: ClickableSpan
    private lateinit var spannableString: SpannableString
    private lateinit var qrCodeCard: MaterialCardView
    private lateinit var qrCodeImage: ImageView

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Scoped to this fragment, so each pager page gets its own DeviceModel instance.
        deviceModel = ViewModelProvider(this).get(DeviceModel::class.java)
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.activation_cell, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        activationCodeView = view.findViewById(R.id.activation_code_view)
        activationText = view.findViewById(R.id.activation_text)
        activationButton = view.findViewById(R.id.activation_code_button)
        activationCode = view.findViewById(R.id.activation_code)
        // A missing key shows an empty code rather than null.
        activationCode.text = sharedPreferences.getString(Constants.ACTIVATION_CODE, "")
        qrCodeCard = view.findViewById(R.id.qr_code_card)
        qrCodeImage = view.findViewById(R.id.qr_code_image)
        // Built for both pages, although page 0 keeps the card hidden.
        qrCodeImage.setImageBitmap(generateQRCode())
        if (position == 0) {
            // INVISIBLE keeps the card's space in the layout, unlike GONE.
            qrCodeCard.visibility = View.INVISIBLE
            spannableString = SpannableString (resources.getString(R.string.activation_text))
            clickableSpan = object : ClickableSpan() {
                override fun onClick(widget: View) {
                    val intent = Intent(Intent.ACTION_VIEW)
                    // ACTION_VIEW lets whatever app handles the URI open the link.
                    intent.data = Uri.parse("http://vendor.example")
                    requireContext().startActivity(intent)
                }
                // Draws the link bold, in the primary colour and without the default underline.
                override fun updateDrawState(ds: TextPaint) {
                    ds.isUnderlineText = false
                    ds.color = ContextCompat.getColor(requireContext(), R.color.colorPrimary)
                    ds.typeface = Typeface.DEFAULT_BOLD
                }
            }
            // Both ends come from the same indexOf call, so the span covers exactly the first
            // occurrence of the link text in the string resource.
            spannableString.setSpan(clickableSpan, spannableString.indexOf("www.vendor.example"), spannableString.indexOf("www.vendor.example") + "www.vendor.example".length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            // Without LinkMovementMethod, taps on the ClickableSpan are not delivered.
            activationText.movementMethod = LinkMovementMethod.getInstance()
            activationText.text = spannableString
        } else if (position == 1) {
            // Page 1 swaps in the QR hint text and hides the code and button, leaving only the
            // card.
            activationText.text = resources.getString(R.string.qr_code_text)
            activationCodeView.visibility = View.INVISIBLE
            activationButton.visibility = View.INVISIBLE
            qrCodeCard.visibility = View.VISIBLE
        }
        activationButton.setOnClickListener {
            // Observing with viewLifecycleOwner ties the observer to this view, and each press
            // starts a new observation.
            deviceModel.generateActivationCode(sharedPreferences.getString(Constants.DEVICE_ID, "")!!).observe(viewLifecycleOwner){
                when(it){
                    // Null and Left results leave the shown code unchanged.
                    null -> {}
                    is Either.Left -> {

                    }
                    is Either.Right -> {
                        // Fades out over 500 ms and swaps the text only when the fade ends, then
                        // fades in over 500 ms, so an update takes about one second.
                        activationCode.animate().alpha(0f).setDuration(500).withEndAction {
                            activationCode.text = it.b.activationCode
                            activationCode.animate().alpha(1f).setDuration(500).start()
                        }.start()
                    }
                }
            }

        }
    }

    private fun generateQRCode(): Bitmap {
        // The current IMEI from Variables is placed into a fixed key=value pattern.
        val text = "APP=SMW?=IMEI=${Variables.DeviceInformation.imei}?=V=V1?=PT=C"
        // Encoded as a 400 by 400 pixel QR bitmap.
        return BarcodeEncoder().encodeBitmap(text, BarcodeFormat.QR_CODE, 400, 400)
    }

}
