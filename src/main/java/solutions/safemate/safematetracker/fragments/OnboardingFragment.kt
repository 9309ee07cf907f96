/*
 * Hosts the onboarding pager. The view pager takes its pages from OnboardingPageAdapter through
 * the child fragment manager, and the dots indicator is attached to the pager so it follows the
 * current page.
 */
package solutions.safemate.safematetracker.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager

import com.afollestad.viewpagerdots.DotsIndicator

import solutions.safemate.safematetracker.R

class OnboardingFragment: Fragment() {

    private lateinit var viewPager: ViewPager
    private lateinit var tabDots: DotsIndicator

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_onboarding, container, false)

        viewPager = view.findViewById(R.id.onboarding_view_pager)
        // childFragmentManager ties the page fragments to this fragment's lifecycle rather than to
        // the activity's.
        viewPager.adapter = OnboardingPageAdapter(childFragmentManager)
        tabDots = view.findViewById(R.id.tab_dot)
        tabDots.attachViewPager(viewPager)

        viewPager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) {
                super.onPageSelected(position)
                // Selecting the first page shows the dots again; nothing in this code hides them.
                if (position == 0) {
                    tabDots.visibility = View.VISIBLE
                }
            }
        })
        return view
    }
}
