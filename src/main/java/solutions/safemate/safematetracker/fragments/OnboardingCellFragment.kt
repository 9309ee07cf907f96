/*
 * Fills one onboarding page chosen by its position argument. Page 0 shows an image and text and
 * hides the button. Page 1 turns a phrase in its text into a tappable link that opens a web page
 * in a viewer. Page 2 shows an activation button. Tapping the button stores the
 * onboarding-complete flag in shared preferences and then navigates to the activation screen.
 */
package solutions.safemate.safematetracker.fragments

import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController

import solutions.safemate.safematetracker.R
import solutions.safemate.safematetracker.core.Constants
import solutions.safemate.safematetracker.utils.CommonUtils

class OnboardingCellFragment(): Fragment() {

    // Kept in the arguments, so a fragment recreated by the system shows the same page.
    constructor(position: Int) : this() {
        arguments = bundleOf("position" to position)
    }

    /**
     * This is read lazily, on first use in onViewCreated, so it depends on the arguments that the
     * secondary constructor sets; a fragment built with the empty constructor and no arguments
     * fails here.
     */
    private val position by lazy { requireArguments().getInt("position") }

    private lateinit var backgroundImage: ImageView
    private lateinit var title: TextView
    private lateinit var description: TextView
    private lateinit var onboardingButton: Button

    /**
     * Lazy, so the shared preferences are only fetched when the button is first tapped.
     */
    private val sharedPreferences: SharedPreferences by lazy {
        CommonUtils.SharedPref.getSharedPreferences()
    }

    private lateinit var spannableString: SpannableString
    private lateinit var clickableSpan: ClickableSpan

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View
    {
        return inflater.inflate(R.layout.onboarding_cell, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?)
    {
        backgroundImage = view.findViewById(R.id.onboarding_image)
        title = view.findViewById(R.id.onboarding_heading)
        description = view.findViewById(R.id.onboarding_text)
        onboardingButton = view.findViewById(R.id.onboarding_button)

        // A position outside 0 to 2 matches no branch and keeps the layout's default image, texts
        // and button.
        when (position)
        {
            0 -> {
                backgroundImage.setImageResource(R.drawable.ic_onboard_image_one)
                title.text = resources.getString(R.string.onboarding_title_one)
                description.text = resources.getString(R.string.onboarding_info_one)
                onboardingButton.visibility = View.GONE
            }

            1 -> {
                backgroundImage.setImageResource(R.drawable.ic_onboard_image_two)
                title.text = resources.getString(R.string.onboarding_title_two)

                spannableString = SpannableString(resources.getString(R.string.onboarding_info_two))
                // Tapping the span opens the address with ACTION_VIEW through requireContext, so
                // it needs the fragment to still be attached.
                clickableSpan = object: ClickableSpan() {
                    override fun onClick(textView: View) {
                        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("http://trackerapp.example"))
                        requireContext().startActivity(intent)
                    }

                    // Replaces the default link look: no underline, bold text in the primary
                    // color.
                    override fun updateDrawState(ds: TextPaint) {
                        ds.isUnderlineText = false
                        ds.color = ContextCompat.getColor(requireContext(), R.color.colorPrimary)
                        ds.typeface = Typeface.DEFAULT_BOLD
                    }
                }
                // The end index is the start plus 22, which is the length of the phrase; for
                // example, a phrase found at index 40 is spanned from 40 to 62.
                // SPAN_EXCLUSIVE_EXCLUSIVE keeps the span from growing over text inserted at
                // either edge.
                spannableString.setSpan(clickableSpan, spannableString.indexOf("www.trackerapp.example"), spannableString.indexOf("www.trackerapp.example") + 22, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                // Without LinkMovementMethod the TextView does not pass taps to the ClickableSpan.
                description.movementMethod = LinkMovementMethod.getInstance()
                description.text = spannableString
            }

            2 -> {
                backgroundImage.setImageResource(R.drawable.ic_onboard_image_three)
                title.text = resources.getString(R.string.onboarding_title_three)
                description.text = resources.getString(R.string.onboarding_info_three)
                onboardingButton.text = "ACTIVATE THIS DEVICE"
                onboardingButton.visibility = View.VISIBLE
            }
        }

        // The listener is set on every page, but in this code only page 2 makes the button
        // visible.
        onboardingButton.setOnClickListener(object: View.OnClickListener {
            override fun onClick(view: View?) {
                // The flag is queued with apply before navigating, so onboarding counts as
                // complete once the user moves on to activation.
                sharedPreferences.edit().putBoolean(Constants.ONBOARDING_COMPLETE, true).apply()
                findNavController().navigate(R.id.action_onboardingFragment_to_activationFragment)
            }
        })
    }
}
