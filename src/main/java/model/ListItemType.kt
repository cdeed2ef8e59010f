package model

/**
 * What a row of the rooms list shows: a chat room, a conference, an event, or the closing footer.
 */
enum class ListItemType {
    ROOM, CONFERENCE, EVENT, FOOTER
}
