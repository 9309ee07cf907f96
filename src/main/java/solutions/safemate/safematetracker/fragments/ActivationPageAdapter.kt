/*
 * Supplies the activation pager with two pages, each a new ActivationCellFragment given its index.
 */
package solutions.safemate.safematetracker.fragments

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter

/**
 * Only the visible page reaches RESUMED, and the state adapter may destroy pages and recreate them
 * from saved state.
 */
class ActivationPageAdapter(fragmentManager: FragmentManager) : FragmentStatePagerAdapter(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    override fun getItem(position: Int): Fragment {
        return ActivationCellFragment(position)
    }

    override fun getCount(): Int {
        // Matches the two layouts, 0 and 1, that ActivationCellFragment handles.
        return 2
    }


}
