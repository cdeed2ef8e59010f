/*
 * Supplies a ViewPager2 with two tabs: position 0 creates a DiversionFragment, and any other
 * position creates a CallDiversionFragment.
 */
package app.rooms

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Lifecycle
import androidx.viewpager2.adapter.FragmentStateAdapter
import com.evrizo.mobile.android.ui.fragments.CallDiversionFragment
import com.evrizo.mobile.android.ui.fragments.DiversionFragment

class TabsPagerAdapter(fragmentManager: FragmentManager, lifecycle: Lifecycle) : FragmentStateAdapter(
        fragmentManager, lifecycle) {

    override fun createFragment(position: Int): Fragment {
        return if (position == 0) {
            DiversionFragment()
        } else CallDiversionFragment.newInstance()
    }

    /**
     * Fixed at two, matching the two pages that createFragment builds.
     */
    override fun getItemCount(): Int {
        return 2
    }

}
