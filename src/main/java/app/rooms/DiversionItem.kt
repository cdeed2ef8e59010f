package app.rooms

import android.text.TextUtils
import com.evrizo.mobile.android.rx.services.diversion.model.CallDiversionViewObject
import util.DiversionLineFormatter

/**
 * What one forwarding rule row shows: the rule's title, the number calls go to and, when the two
 * lines divert to different numbers, the secondary line's number as the status.
 */
class DiversionItem(val viewObject: CallDiversionViewObject) {

    val title: String
        get() = DiversionLineFormatter.getRuleTitle(viewObject.diversionRoutingRulesType)

    val divertCallTo: String?
        get() = if (TextUtils.isEmpty(viewObject.phoneNumberPrimary)) viewObject.phoneNumberSecondary else viewObject.phoneNumberPrimary

    val status: String?
        get() = viewObject.phoneNumberSecondary

    val isDivertCallToVisible: Boolean
        get() = !TextUtils.isEmpty(divertCallTo)

    val isStatusVisible: Boolean
        get() = viewObject.multipleLines && !TextUtils.isEmpty(viewObject.phoneNumberPrimary)
                && !TextUtils.isEmpty(viewObject.phoneNumberSecondary)
                && !TextUtils.equals(viewObject.phoneNumberPrimary, viewObject.phoneNumberSecondary)

    /** A rule of two lines that diverts only one of them. */
    val isWarningIconVisible: Boolean
        get() = viewObject.multipleLines && (TextUtils.isEmpty(viewObject.phoneNumberPrimary) || TextUtils.isEmpty(viewObject.phoneNumberSecondary))

    val isCheckIconVisible: Boolean
        get() = !isWarningIconVisible
}
