/*
 * Holds a Diversion loaded from DiversionService and, when an existing rule is being edited, the
 * CallDiversionViewObject for it. It turns them into rule choices, line labels, and LiveData that
 * fetch, create/update or delete rules. Whether mCallDiversionViewObject is set decides between
 * edit mode and new mode: ruleOptions narrows to the edited rule's type, and createDiversionRule
 * sends only the lines whose number changed. fetchDiversionRule stores the fetched diversion when
 * none is set yet, so until it has run (or the field is assigned directly) ruleOptions stays empty
 * and both labels stay blank. Each LiveData runs its block when observed, in viewModelScope's
 * context.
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
import com.evrizo.mobile.android.rx.services.diversion.model.UserDiversionLineRules.LineType
import com.evrizo.mobile.android.rx.services.diversion.model.UserDiversionLineRules.LineType.PRIMARY
import com.evrizo.mobile.android.rx.services.diversion.model.UserDiversionLineRules.LineType.SECONDARY
import com.evrizo.mobile.android.rx.services.diversion.model.UserDiversionRules
import com.evrizo.mobile.android.rx.services.diversion.model.UserDiversionRules.RuleType

import diversion.DiversionService

import util.DiversionLineFormatter

import logging.Logger2

import java.util.Locale

class AddEditCallDiversionViewModel : ViewModel() {
    val tag = "AddEditCallDiversionViewModel"
    /**
     * Lateinit, so every reader in this class checks isInitialized before touching it.
     */
    lateinit var mDiversionsObject: Diversion
    /**
     * The rule being edited. Its presence switches ruleOptions and createDiversionRule into edit
     * mode.
     */
    lateinit var mCallDiversionViewObject: CallDiversionViewObject
    fun hasCallDiversionViewObject() = this::mCallDiversionViewObject.isInitialized
    /**
     * True only when the diversion is loaded and has at least two line rules. With one line or
     * none, both labels return an empty string.
     */
    fun hasMultipleDiversionRules() = this::mDiversionsObject.isInitialized && (mDiversionsObject.userDiversionLineRules.isNotEmpty() && mDiversionsObject.userDiversionLineRules.size > 1)

    /**
     * Pairs a rule type with its display title. NONE and an empty title are the defaults.
     */
    class DiversionRule(val ruleType: RuleType = RuleType.NONE,
                        val ruleTitle: String = "") {
        // Two entries are equal only when both type and title match, which keeps them consistent
        // with hashCode.
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is DiversionRule) return false
            if (ruleType != other.ruleType) return false
            if (ruleTitle != other.ruleTitle) return false
            return true
        }

        override fun hashCode(): Int {
            var result = ruleType.hashCode()
            result = 31 * result + ruleTitle.hashCode()
            return result
        }

        override fun toString(): String {
            return "DiversionRule(ruleType=$ruleType, ruleTitle=$ruleTitle)"
        }
    }

    /**
     * Rebuilt into a new list on every read. It is empty when the diversion is unloaded or has no
     * line rules. In edit mode only the PRIMARY line is scanned, so it is empty if that line is
     * missing, and each matching rule adds its own entry.
     */
    val ruleOptions: MutableList<DiversionRule>
        get() {
            val ruleTitles = mutableListOf<DiversionRule>()
            if (this::mDiversionsObject.isInitialized && mDiversionsObject.userDiversionLineRules.isNotEmpty()) {
                if (hasCallDiversionViewObject()) {
                    // editing an existing rule: only its own rule type
                    val line = DiversionLineFormatter.findLineRules(mDiversionsObject, PRIMARY)
                    line?.let {
                        for (rule in it.userDiversionRules) {
                            if (rule.diversionRoutingRulesType == mCallDiversionViewObject.diversionRoutingRulesType) {
                                ruleTitles.add(DiversionRule(rule.diversionRoutingRulesType, DiversionLineFormatter.getRuleTitle(rule.diversionRoutingRulesType)))
                            }
                        }
                    }
                } else {
                    // new rule: every available rule type
                    val rules = DiversionLineFormatter.getRuleTypes(mDiversionsObject)
                    for (rule in rules) {
                        ruleTitles.add(DiversionRule(rule, DiversionLineFormatter.getRuleTitle(rule)))
                    }
                }
            }
            return ruleTitles
        }

    /**
     * Emits one list per run. A cached diversion emits its line rules, or an empty list if it has
     * none. Otherwise the default is fetched and stored for the getters, and a null fetch re-emits
     * any value this LiveData already holds, else an empty list.
     */
    fun fetchDiversionRule(): LiveData<List<UserDiversionLineRules>> = liveData(viewModelScope.coroutineContext) {
        val fallback = mutableListOf<UserDiversionLineRules>()
        if(this@AddEditCallDiversionViewModel::mDiversionsObject.isInitialized){
            if(mDiversionsObject.userDiversionLineRules.isNotEmpty()){
                emit(mDiversionsObject.userDiversionLineRules)
            }else{
                emit(fallback)
            }
        }else {
            val diversion:Diversion? = DiversionService.fetchDefaultDiversion()
            diversion?.let {
                this@AddEditCallDiversionViewModel.mDiversionsObject = it
                if(diversion.userDiversionLineRules.isNotEmpty()){
                    emit(diversion.userDiversionLineRules)
                }else{
                    emit(fallback)
                }
            }?: latestValue?.let {
                emit(it)
            }?: emit(fallback)
        }
    }

    /**
     * Emits true whatever deleteRule returns. Its results are only logged, so an observer
     * cannot tell from this LiveData whether either line was affected.
     */
    fun deleteDiversionRule( ruleType: RuleType,
                             isMultiLineRules:Boolean): LiveData<Boolean> = liveData(viewModelScope.coroutineContext) {
        // Multi-line mode removes the rule type from PRIMARY and then SECONDARY, passing enum
        // names as strings. Both calls run even if the first fails.
        if(isMultiLineRules){
            //delete primary
            val primaryRule = DiversionService.deleteRule(PRIMARY.name, ruleType.name)
            Logger2.log(tag, "deleteDiversionRule multiline PRIMARY $primaryRule")
            //delete secondary
            val secondaryRule = DiversionService.deleteRule(SECONDARY.name, ruleType.name)
            Logger2.log(tag, "deleteDiversionRule multiline SECONDARY $secondaryRule")
            emit(true)
        }else {
            val deleteRule = DiversionService.deleteRule(PRIMARY.name, ruleType.name)
            Logger2.log(tag, "deleteDiversionRule PRIMARY $deleteRule")
            emit(true)

        }
    }

    /**
     * Emits false only when the update call returns false. Otherwise it emits true, with any
     * deletions having run first and their results only logged.
     */
    fun createDiversionRule(callDiversionViewObject: CallDiversionViewObject): LiveData<Boolean> = liveData(viewModelScope.coroutineContext) {
        var deletePrimary = false
        var deleteSecondary = false
        // Builds one line holding a single rule for the given number and type, leaving the other
        // fields null.
        val buildLineRules = { lineNumber: String,
                               lineType: LineType,
                               rules: RuleType ->
            val userDiversionRules = mutableListOf<UserDiversionRules>()
            val rule = UserDiversionRules(null, null, null, lineNumber, rules)
            userDiversionRules.add(rule)
            UserDiversionLineRules(null, lineType, null, userDiversionRules)
        }

        //update primary
        val isUpdatePrimaryLine = !hasCallDiversionViewObject() || !TextUtils.equals(callDiversionViewObject.phoneNumberPrimary, mCallDiversionViewObject.phoneNumberPrimary)
        //update secondary
        val isUpdateSecondaryLine = !hasCallDiversionViewObject() || !TextUtils.equals(callDiversionViewObject.phoneNumberSecondary, mCallDiversionViewObject.phoneNumberSecondary)
        val userDiversionLineRulesArr = mutableListOf<UserDiversionLineRules>()
        // A new rule always updates both lines. In edit mode TextUtils.equals treats two nulls as
        // equal, so an unchanged line is left out of the update.
        if (isUpdatePrimaryLine) {
            // TextUtils.isEmpty is true for null as well as "", so a blanked number flags the line
            // for deletion instead of sending it.
            if(!TextUtils.isEmpty(callDiversionViewObject.phoneNumberPrimary)) {
                userDiversionLineRulesArr.add(buildLineRules(callDiversionViewObject.phoneNumberPrimary!!,
                        PRIMARY,
                        callDiversionViewObject.diversionRoutingRulesType))
            }else{
                deletePrimary = true
            }
        }
        // The secondary line is only considered when the view object has multiple lines.
        if (callDiversionViewObject.multipleLines && isUpdateSecondaryLine) {
            if(!TextUtils.isEmpty(callDiversionViewObject.phoneNumberSecondary)){
                userDiversionLineRulesArr.add(buildLineRules(callDiversionViewObject.phoneNumberSecondary!!,
                        SECONDARY,
                        callDiversionViewObject.diversionRoutingRulesType))
            }else{
                deleteSecondary = true
            }

        }
        // Sent even when the list is empty. Example: editing with primary unchanged and secondary
        // changed from a number to "" sends no lines, sets deleteSecondary, then deletes
        // SECONDARY.
        val update = Diversion(null, userDiversionLineRulesArr)
        Logger2.log(tag, update.toJson(true))
        val update_rules_status = DiversionService.updateDiversionRule(null, update)
        Logger2.log(tag, "createDiversionRule $update_rules_status")
        when {
            // A false update skips both deletions, so a blanked line keeps its old rule.
            update_rules_status == false -> emit(false)
            deletePrimary || deleteSecondary -> {
                // Each flagged line is handled. Primary is checked first.
                if (deletePrimary) {
                    val deletePrimary = DiversionService.deleteRule(PRIMARY.name, callDiversionViewObject.diversionRoutingRulesType.name)
                    Logger2.log(tag, "createDiversionRule delete PRIMARY $deletePrimary")
                }
                if(deleteSecondary){
                    val deleteSecondary = DiversionService.deleteRule(SECONDARY.name, callDiversionViewObject.diversionRoutingRulesType.name)
                    Logger2.log(tag, "createDiversionRule delete SECONDARY $deleteSecondary")
                }
                emit(true)
            }
            else -> emit(true)
        }
    }

    /**
     * Formats the PRIMARY line as "number (TYPE)", upper-casing the formatted type in the default
     * locale. If the number is 100 and formatLineType gives "main", the label is "100 (MAIN)". It
     * is blank unless hasMultipleDiversionRules holds and a PRIMARY line exists.
     */
    val primaryRuleLabel: String
        get() {
            if (hasMultipleDiversionRules()){
                val primaryRules = DiversionLineFormatter.findLineRules(mDiversionsObject, PRIMARY)
                primaryRules?.let {
                    val phoneNumber = it.lineNumber
                    val lineType = DiversionLineFormatter.formatLineType(it.lineType).toUpperCase(Locale.getDefault())
                    return "$phoneNumber ($lineType)"
                }
            }
            return ""
        }

    /**
     * Same format as primaryRuleLabel, but for the SECONDARY line, and blank under the same
     * conditions.
     */
    val secondaryRuleLabel: String
        get() {
            if (hasMultipleDiversionRules()){
                val secondaryRules = DiversionLineFormatter.findLineRules(mDiversionsObject, SECONDARY)
                secondaryRules?.let {
                    val phoneNumber = it.lineNumber
                    val lineType = DiversionLineFormatter.formatLineType(it.lineType).toUpperCase(Locale.getDefault())
                    return "$phoneNumber ($lineType)"
                }
            }
            return ""
        }
}
