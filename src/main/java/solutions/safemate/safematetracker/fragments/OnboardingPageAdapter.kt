/*
 * Supplies the three onboarding pages and builds a new OnboardingCellFragment for each position.
 * With BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT, only the visible page is resumed.
 */
package solutions.safemate.safematetracker.fragments

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter

class OnboardingPageAdapter(fragmentManager: FragmentManager): FragmentStatePagerAdapter(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT)
{
    override fun getCount(): Int {
        return 3
    }

    override fun getItem(position: Int): Fragment {
        return OnboardingCellFragment(position)
    }
}
