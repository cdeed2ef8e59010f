/*
 * Shows call diversion rules in a RecyclerView and lets the user add, edit and delete them through
 * dialogs. onCreateView creates the binding, the view model and the adapter, then loads data
 * through observeDiversions. Swipe-to-refresh, an accepted form result and a successful delete
 * each call observeDiversions again. That method observes the LiveData returned by
 * fetchDiversionRules, and updateDiversions fills the adapter, toggles the empty view and updates
 * the add button. The binding exists only between onCreateView and onDestroyView, and most helpers
 * reach it through a non-null accessor.
 */
package com.evrizo.mobile.android.ui.fragments

import app.rooms.DiversionAdapter
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.evrizo.mobile.android.R
import com.evrizo.mobile.android.EvrizoApplication
import com.evrizo.mobile.android.rx.services.diversion.model.CallDiversionViewObject
import com.evrizo.mobile.android.rx.services.diversion.model.Diversion
import app.databinding.CallDiversionFragmentBinding
import util.DiversionLineFormatter
import app.event.viewmodel.CallDiversionViewModel

/**
 * A call diversion fragment
 */
class CallDiversionFragment : Fragment(), SwipeRefreshLayout.OnRefreshListener, CallDiversionActions {

    private lateinit var viewModel: CallDiversionViewModel
    private lateinit var adapter: DiversionAdapter
    /**
     * Set in onCreateView and cleared in onDestroyView, so it is null whenever no view exists.
     */
    private var binding: CallDiversionFragmentBinding? = null

    companion object {
        fun newInstance() = CallDiversionFragment()
    }

    /**
     * Passing null opens the form empty for a new rule, while a non-null object is passed in the
     * arguments for editing.
     */
    override fun showAddEditDialog(callDiversionViewObject: CallDiversionViewObject?) {
        val fragment = CallDiversionFormFragment()
        val args = Bundle()

        // 1001 edits an existing rule, 1000 adds a new one
        val requestCode = if (callDiversionViewObject != null) {
            args.putParcelable("call_diversion_view_object", callDiversionViewObject)
            1001
        } else {
            1000
        }

        // The loaded diversion is forwarded only when present, so the form may get no diversion if
        // data has not arrived yet.
        if (viewModel.diversion != null) {
            args.putParcelable("call_diversion_object", viewModel.diversion)
        }

        fragment.arguments = args
        // Registers this fragment as the target with the request code, so the form's result comes
        // back through onActivityResult.
        fragment.setTargetFragment(this, requestCode)

        val fm = parentFragmentManager
        fragment.show(fm.beginTransaction(), "addEditFragment")
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only result code 100 with non-null data triggers a reload, and any other result is
        // ignored.
        if (resultCode == 100 && data != null) {
            observeDiversions()
        }
    }

    override fun showDeleteConfirmation(callDiversionViewObject: CallDiversionViewObject) {
        val message = getString(R.string.delete_confirmation)
        // Runs only while a context is available, so no dialog appears if the fragment is
        // detached.
        context?.run {
            AlertDialog.Builder(this).apply {
                setMessage(message)

                setPositiveButton(resources.getString(R.string.button_ok)) { dialog, _ ->
                    onDeleteConfirmed(callDiversionViewObject, dialog)
                }

                setNegativeButton(resources.getString(R.string.button_cancel)) { dialog, _ ->
                    onDeleteCancelled(dialog)
                }
            }.show()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = CallDiversionFragmentBinding.inflate(inflater, container, false)
        viewModel = ViewModelProvider(this).get(CallDiversionViewModel::class.java)

        // Passes this fragment as the CallDiversionActions handler for the adapter.
        adapter = DiversionAdapter(context as Context, this)
        val recyclerView: RecyclerView = binding().callsDiversionRecyclerView
        recyclerView.adapter = adapter
        val layoutManager = LinearLayoutManager(activity)
        binding().callsDiversionRecyclerView.layoutManager = layoutManager
        binding().callsDiversionRecyclerView.itemAnimator = DefaultItemAnimator()
        val itemAnimator = binding().callsDiversionRecyclerView.itemAnimator as SimpleItemAnimator
        // Turning off change animations stops changed rows from cross-fading when the list is
        // refreshed.
        itemAnimator.supportsChangeAnimations = false

        // Shown until the first non-null list arrives and updateDiversions decides.
        binding().emptyView.visibility = View.VISIBLE

        registerForContextMenu(binding().callsDiversionRecyclerView)

        // Runs before any data arrives, so the add button stays disabled while viewModel.diversion
        // is null.
        updateButtonState()
        observeDiversions()

        binding().swipeContainer.setOnRefreshListener(this)

        binding().addButton.setOnClickListener(this::onAddClicked)

        return binding().root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        binding = null
    }

    override fun onRefresh() {
        observeDiversions()

        // Allows for at least 1 second of visible refreshing
        EvrizoApplication.runOnMainThreadDelayed({ stopRefreshing() }, 1000)
    }

    /**
     * Throws if called before onCreateView or after onDestroyView.
     */
    private fun binding(): CallDiversionFragmentBinding = binding!!

    private fun observeDiversions() {
        viewModel.fetchDiversionRules().observe(viewLifecycleOwner, Observer(this::updateDiversions))
    }

    /**
     * A null list is ignored, leaving the empty view, rows and button as they were.
     */
    private fun updateDiversions(diversions: List<CallDiversionViewObject>?) {
        if (diversions != null) {
            if (diversions.isEmpty()) {
                binding().emptyView.visibility = View.VISIBLE
            } else {
                binding().emptyView.visibility = View.GONE
            }
            adapter.setItems(diversions)
            adapter.notifyDataSetChanged()

            updateButtonState()
        }
    }

    /**
     * Example: no diversion gives disabled at alpha 0x80, a formatter result of "" gives disabled,
     * and a non-empty or null formatter result gives enabled at full alpha 0xFF.
     */
    private fun updateButtonState() {
        var isEnabled = false

        // Disabled until a diversion is loaded, then enabled only if it has lines
        viewModel.diversion?.run {
            val diversion: String? = viewModel.diversion?.run {
                DiversionLineFormatter.format(this)
            }

            isEnabled = diversion?.isNotEmpty() ?: true
        }

        binding().addButton.isEnabled = isEnabled
        binding().addButton.imageAlpha = if (isEnabled) 0xFF else 0x80
    }

    private fun onAddClicked(view: View) {
        showAddEditDialog(null)
    }

    private fun onDeleteConfirmed(callDiversionViewObject: CallDiversionViewObject, dialog: DialogInterface) {
        dialog.dismiss()
        // The dialog is already dismissed before this request starts, and the rule type and
        // multipleLines select what to delete.
        viewModel.deleteDiversionRule(
            callDiversionViewObject.diversionRoutingRulesType,
            callDiversionViewObject.multipleLines
        ).observe(viewLifecycleOwner, Observer {
            onDeleteResult(it)
        })
    }

    private fun onDeleteCancelled(dialog: DialogInterface) {
        dialog.dismiss()
    }

    private fun onDeleteResult(result: Boolean?) {
        // A null or false result skips the reload, so the list is refreshed only after a confirmed
        // delete.
        if (true == result) {
            observeDiversions()
        }
    }

    private fun stopRefreshing() {
        // Uses safe calls because the delayed callback can run after onDestroyView has cleared the
        // binding.
        binding?.swipeContainer?.isRefreshing = false
    }
}
