/*
 * Turns the account's default diversion from DiversionService into a list of view objects for the
 * screen, and deletes one rule type from one or both lines. Both public methods return a LiveData
 * built on the view model's coroutine context, so the work runs while the result is observed and
 * stops with the view model. The only state kept across calls is the diversion property, which
 * fetchDiversionRules fills. Nothing here refreshes the list after a delete.
 */
package app.event.viewmodel

import android.text.TextUtils
import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.liveData
import androidx.lifecycle.viewModelScope
import com.evrizo.mobile.android.rx.services.diversion.model.CallDiversionViewObject
import com.evrizo.mobile.android.rx.services.diversion.model.Diversion
import com.evrizo.mobile.android.rx.services.diversion.model.UserDiversionLineRules
import com.evrizo.mobile.android.rx.services.diversion.model.UserDiversionRules
import diversion.DiversionService
import util.DiversionLineFormatter
import logging.Logger2

class CallDiversionViewModel : ViewModel() {

    val tag = "CallDiversionViewModel"

    /**
     * Holds the latest non-null diversion from fetchDiversionRules and stays null until a fetch
     * returns one. The getter returns the stored value in both branches.
     */
    var diversion: Diversion? = null
        get() = if (field != null) {
            field
        } else {
            null
        }
        private set

    /**
     * Deletes the rule for each affected line and logs the reply; emits true once the deletes
     * return, whatever reply they give.
     */
    fun deleteDiversionRule(ruleType: UserDiversionRules.RuleType, multiline: Boolean): LiveData<Boolean> =
        liveData(viewModelScope.coroutineContext) {
            var primaryFuture: String?
            var multilineSecondaryPrimaryFuture: String?
            var multilineSecondaryFuture: String?
            if (!multiline) {
                // The service takes both the line type and the rule type by enum name, for example
                // PRIMARY plus the rule type's name.
                primaryFuture = DiversionService.deleteRule(
                    UserDiversionLineRules.LineType.PRIMARY.name,
                    ruleType.name
                )

                Logger2.log(tag, "deleteDiversionRule PRIMARY $primaryFuture")

                // The emitted value does not depend on the delete reply, so observers only learn
                // that the call finished.
                emit(true)
            } else {
                // Multiline deletes the rule on PRIMARY first, then on SECONDARY.
                multilineSecondaryPrimaryFuture = DiversionService.deleteRule(
                    UserDiversionLineRules.LineType.PRIMARY.name,
                    ruleType.name
                )

                Logger2.log(tag, "deleteDiversionRule multiline PRIMARY $multilineSecondaryPrimaryFuture")

                // The secondary delete runs after the primary one returns, whatever that reply
                // was.
                multilineSecondaryFuture = DiversionService.deleteRule(
                    UserDiversionLineRules.LineType.SECONDARY.name,
                    ruleType.name
                )

                Logger2.log(tag, "deleteDiversionRule multiline SECONDARY $multilineSecondaryFuture")


                emit(true)
            }
        }


    fun fetchDiversionRules(): LiveData<List<CallDiversionViewObject>> =
        liveData(viewModelScope.coroutineContext) {
            val callDiversionViewModels = mutableListOf<CallDiversionViewObject>()
            val diversion = DiversionService.fetchDefaultDiversion()
            // Only a non-null fetch replaces the stored property, so a failed fetch leaves the
            // earlier diversion in place.
            if (diversion != null) {
                this@CallDiversionViewModel.diversion = diversion
            }

            diversion.let {
                if (diversion?.userDiversionLineRules?.isNotEmpty() == true) {
                    // More than one line rule means multi-line mode. Rows are built from the
                    // primary line's rules, and each row also takes the secondary line's number
                    // for the same rule type.
                    if (diversion.userDiversionLineRules!!.count() > 1) {
                        val primaryLineRule =
                            DiversionLineFormatter.getLineRules(
                                diversion,
                                UserDiversionLineRules.LineType.PRIMARY
                            )

                        val secondaryLineRule =
                            DiversionLineFormatter.getLineRules(
                                diversion,
                                UserDiversionLineRules.LineType.SECONDARY
                            )

                        // Only the primary line's rules are iterated, so a rule type that exists
                        // only on the secondary line gets no row.
                        primaryLineRule?.userDiversionRules?.forEach { rule ->
                            val model = CallDiversionViewObject(
                                rule.diversionRoutingRulesType,
                                multipleLines = true
                            )
                            model.phoneNumberPrimary = DiversionLineFormatter.findPhoneNumber(
                                primaryLineRule.userDiversionRules, model.diversionRoutingRulesType
                            )

                            secondaryLineRule
                                ?.let { secondary ->
                                    model.phoneNumberSecondary =
                                        DiversionLineFormatter.findPhoneNumber(
                                            secondary.userDiversionRules,
                                            model.diversionRoutingRulesType
                                        )
                                }

                            // TextUtils.isEmpty treats null and an empty string alike. A row is
                            // kept if either line has a number, so a rule with no primary number
                            // but a secondary one still shows.
                            if (!TextUtils.isEmpty(model.phoneNumberPrimary) || !TextUtils.isEmpty(model.phoneNumberSecondary)) {
                                callDiversionViewModels.add(model)
                            }
                        }
                    } else {
                        val primaryLineRule =
                            DiversionLineFormatter.getLineRules(
                                diversion,
                                UserDiversionLineRules.LineType.PRIMARY
                            )

                        // With a single line rule only primary numbers count, and rules without
                        // one are dropped.
                        primaryLineRule?.userDiversionRules?.forEach { rule ->
                            val model = CallDiversionViewObject(rule.diversionRoutingRulesType)
                            model.phoneNumberPrimary = DiversionLineFormatter.findPhoneNumber(
                                primaryLineRule.userDiversionRules, model.diversionRoutingRulesType
                            )

                            if (!TextUtils.isEmpty(model.phoneNumberPrimary)) {
                                callDiversionViewModels.add(model)
                            }
                        }
                    }
                    emit(callDiversionViewModels)
                } else {
                    // Put previous or default of empty on screen.
                    latestValue?.let {
                        emit(it)
                    } ?: run {
                        emit(callDiversionViewModels!!)
                    }
                }
            }
        }
}
