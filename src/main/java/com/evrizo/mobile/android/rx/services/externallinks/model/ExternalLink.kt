/*
 * Holds a link's url and id, compared, hashed and printed by both fields. Nothing here assigns the
 * lateinit fields, so any member used before they are set throws
 * UninitializedPropertyAccessException.
 */
package com.evrizo.mobile.android.rx.services.externallinks.model

class ExternalLink {
    private lateinit var url:String
    private lateinit var linkId:String
    fun getUrl():String = url
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ExternalLink) return false

        if (url != other.url) return false
        if (linkId != other.linkId) return false

        return true
    }

    override fun hashCode(): Int {
        var result = url.hashCode()
        result = 31 * result + linkId.hashCode()
        return result
    }

    override fun toString(): String {
        return "ExternalLink(url=$url, linkId=$linkId)"
    }
}
