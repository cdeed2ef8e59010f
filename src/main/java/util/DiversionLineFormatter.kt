package util

import com.evrizo.mobile.android.EvrizoApplication
import com.evrizo.mobile.android.R
import com.evrizo.mobile.android.rx.services.diversion.model.Diversion
import com.evrizo.mobile.android.rx.services.diversion.model.UserDiversionLineRules
import com.evrizo.mobile.android.rx.services.diversion.model.UserDiversionRules
import java.util.Locale

/**
 * Reads and labels the lines and rules of a call diversion.
 */
object DiversionLineFormatter {

    /**
     * The rules of the line with the given order (primary or secondary), or null.
     */
    @JvmStatic
    fun getLineRules(diversion: Diversion?, lineType: UserDiversionLineRules.LineType): UserDiversionLineRules? {
        return lineRules(diversion?.userDiversionLineRules, lineType)
    }

    @JvmStatic
    fun findLineRules(diversion: Diversion?, lineType: UserDiversionLineRules.LineType): UserDiversionLineRules? {
        return getLineRules(diversion, lineType)
    }

    private fun lineRules(lines: List<UserDiversionLineRules>?, lineType: UserDiversionLineRules.LineType): UserDiversionLineRules? {
        return lines?.firstOrNull { it.lineOrderType == lineType }
    }

    /**
     * The number the rule of the given type diverts to, or null.
     */
    @JvmStatic
    fun findPhoneNumber(rules: List<UserDiversionRules>?, ruleType: UserDiversionRules.RuleType): String? {
        return rules?.firstOrNull { it.diversionRoutingRulesType == ruleType }?.phoneNumber
    }

    /**
     * The number the given rule of the given line diverts to, or null.
     */
    @JvmStatic
    fun format(lines: List<UserDiversionLineRules>?, lineType: UserDiversionLineRules.LineType,
               ruleType: UserDiversionRules.RuleType): String? {
        return findPhoneNumber(lineRules(lines, lineType)?.userDiversionRules, ruleType)
    }

    /**
     * The diversion's line numbers joined with ", "; empty when it has no lines.
     */
    @JvmStatic
    fun format(diversion: Diversion): String {
        return diversion.userDiversionLineRules.mapNotNull { it.lineNumber }.joinToString(", ")
    }

    /**
     * The rule types the primary line does not use yet, in declaration order, NONE left out.
     */
    @JvmStatic
    fun getRuleTypes(diversion: Diversion): List<UserDiversionRules.RuleType> {
        val used = getLineRules(diversion, UserDiversionLineRules.LineType.PRIMARY)
            ?.userDiversionRules?.map { it.diversionRoutingRulesType } ?: emptyList()
        return UserDiversionRules.RuleType.values()
            .filter { it != UserDiversionRules.RuleType.NONE && it !in used }
    }

    /**
     * The line type with only its first letter in upper case, e.g. "MOBILE" gives "Mobile"; null
     * gives "".
     */
    @JvmStatic
    fun formatLineType(lineType: String?): String {
        if (lineType.isNullOrEmpty()) {
            return ""
        }
        val lower = lineType.lowercase(Locale.getDefault())
        return lower.substring(0, 1).uppercase(Locale.getDefault()) + lower.substring(1)
    }

    @JvmStatic
    fun getRuleTitle(ruleType: UserDiversionRules.RuleType): String {
        val resId = when (ruleType) {
            UserDiversionRules.RuleType.NONE -> R.string.diversion_rule_none
            UserDiversionRules.RuleType.CFWD_ALL -> R.string.diversion_rule_all
            UserDiversionRules.RuleType.CFWD_ON_BUSY_IN_CALL -> R.string.diversion_rule_busy_in_call
            UserDiversionRules.RuleType.CFWD_ON_BUSY -> R.string.diversion_rule_busy
            UserDiversionRules.RuleType.CFWD_NO_ANSWER -> R.string.diversion_rule_no_answer
            UserDiversionRules.RuleType.CFWD_UNREACHABLE -> R.string.diversion_rule_unreachable
            UserDiversionRules.RuleType.CFWD_NO_ANSWER_OR_UNREACHABLE -> R.string.diversion_rule_no_answer_or_unreachable
            UserDiversionRules.RuleType.CFWD_ON_BUSY_OR_UNREACHABLE -> R.string.diversion_rule_busy_or_unreachable
            UserDiversionRules.RuleType.CFWD_ON_BUSY_IN_CALL_OR_UNREACHABLE -> R.string.diversion_rule_busy_in_call_or_unreachable
        }
        return EvrizoApplication.getInstance().getString(resId)
    }
}
