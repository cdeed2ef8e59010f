/*
 * Shows diversion settings in a dialog whose layout depends on two flags read from a
 * DiversionOptions view model scoped to this fragment. With both flags on, the two kinds sit in
 * tabs over a view pager with swiping disabled. With only one on, its single child fragment goes
 * into a container and the toolbar title names it. The binding lives from onCreateView to
 * onDestroyView, and onDestroy reports RESULT_OK to any target fragment.
 */
package com.evrizo.mobile.android.ui.fragments

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.lifecycle.ViewModelProvider

import app.rooms.TabsPagerAdapter
import app.databinding.DiversionBinding
import app.event.viewmodel.DiversionOptions

import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import com.evrizo.mobile.android.R

class CallDiversionDialogFragment : BaseDialogFragment() {

    companion object {

        fun newInstance(): CallDiversionDialogFragment {
            return CallDiversionDialogFragment()
        }
    }

    /**
     * Non-null only between onCreateView and onDestroyView; it is cleared there so the dialog
     * holds no views after they are destroyed.
     */
    private var binding: DiversionBinding? = null

    private lateinit var viewModel: DiversionOptions

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        binding = DiversionBinding.inflate(inflater, container, false)
        viewModel = ViewModelProvider(this).get(DiversionOptions::class.java)

        binding!!.toolbar.setNavigationOnClickListener { v: View? -> dismiss() }
        val isCallForwardingEnabled = viewModel.isUserDefinedDiversionEnabled()
        val isActivityDiversionEnabled = viewModel.isActivityDiversionEnabled()

        // Tabs appear only when both flags are on. Otherwise the tab row and pager are hidden and
        // the child container is shown; with neither flag on, the container stays empty and the
        // toolbar keeps its inflated title.
        if (isCallForwardingEnabled && isActivityDiversionEnabled) {
            val tabsPagerAdapter: TabsPagerAdapter? = if (context != null) {
                TabsPagerAdapter(childFragmentManager, lifecycle)
            } else {
                null
            }
            binding!!.viewPager.adapter = tabsPagerAdapter

            /* TabLayout */
            val tabTitles = viewModel.getDiversionTypes()
            // Tab titles come from getDiversionTypes by page position, so that list needs an entry
            // for each page the adapter reports.
            TabLayoutMediator(
                binding!!.tabLayout, binding!!.viewPager
            ) { tab: TabLayout.Tab, position: Int ->
                tab.text = tabTitles[position]
            }.attach()
            // disable view pager scroll by swipe gesture
            binding!!.viewPager.setUserInputEnabled(false)
        } else {
            binding!!.tabLayout.visibility = View.GONE
            binding!!.viewPager.visibility = View.GONE
            binding!!.childFragmentContainer.visibility = View.VISIBLE
            if (isActivityDiversionEnabled) {
                binding!!.toolbar.title = getString(R.string.activity_diversion)
                childFragmentManager.beginTransaction().replace(
                    R.id.child_fragment_container,
                    DiversionFragment()
                ).commit()
            } else if (isCallForwardingEnabled) {
                binding!!.toolbar.title = getString(R.string.call_diversion)
                childFragmentManager.beginTransaction().replace(
                    R.id.child_fragment_container,
                    CallDiversionFragment.newInstance()
                ).commit()
            }
        }
        return binding!!.root
    }

    override fun onDestroy() {
        super.onDestroy()
        // Sent on every destroy, whether or not anything changed, with no result data.
        if (targetFragment != null) {
            targetFragment!!.onActivityResult(targetRequestCode, Activity.RESULT_OK, null)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        binding = null
    }

    override fun onStart() {
        super.onStart()
        val dialog = dialog
        if (dialog != null) {
            val window = dialog.window
            if (window != null) {
                window.setWindowAnimations(R.style.dialog_animation_fade)
            }
        }
    }
}
