/*
 * Declares the add/edit and delete-confirmation callbacks for call diversion rules, which the
 * fragment implements and hands to its list adapter.
 */
package com.evrizo.mobile.android.ui.fragments

import com.evrizo.mobile.android.rx.services.diversion.model.CallDiversionViewObject

interface CallDiversionActions {
    fun showAddEditDialog(callDiversionViewObject: CallDiversionViewObject?)
    fun showDeleteConfirmation(callDiversionViewObject: CallDiversionViewObject)
}
