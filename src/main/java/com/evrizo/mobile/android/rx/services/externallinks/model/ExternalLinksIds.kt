/*
 * Wraps a list of link id strings, with equality, hash and text all taken from that list.
 * getLinkIds returns the held list itself, so changing it changes equality and hash.
 */
package com.evrizo.mobile.android.rx.services.externallinks.model

class ExternalLinksIds(private val linkIds:ArrayList<String>) {
    fun getLinkIds():ArrayList<String> = linkIds

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ExternalLinksIds) return false

        if (linkIds != other.linkIds) return false

        return true
    }

    override fun hashCode(): Int {
        return linkIds.hashCode()
    }

    override fun toString(): String {
        return "ExternalLinksIds(linkIds=$linkIds)"
    }
}
