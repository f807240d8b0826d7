package com.lanvinix.marketpulse.v6

/**
 * v6 navigation routes. [key] is the route's string key, built from its kind and target.
 */
sealed class Route {
    /**
     * Keys differ by prefix, e.g. Search is "search" and ChatSearch("a") is "search:a". Fields
     * left out of a key do not tell routes apart.
     */
    abstract val key: String

    data class Settings(val page: String) : Route() {
        override val key get() = "set:$page"
    }
    data object Search : Route() { override val key = "search" }
    data object Promo : Route() { override val key = "promo" }
    data object Tutorials : Route() { override val key = "tutorials" }

    /**
     * The key leaves out focusKey, so Chat routes for one id share a key whatever their focus.
     */
    data class Chat(val id: String, val focusKey: String? = null) : Route() { override val key get() = "chat:$id" }
    data class ChatInfo(val id: String) : Route() { override val key get() = "info:$id" }
    /** Stories of a chat, optionally opened at [storyId]. */
    data class Stories(val chatId: String, val storyId: String? = null) : Route() { override val key get() = "stories:$chatId" }
    /** Create a story for this chat. */
    data class StoryCompose(val chatId: String) : Route() { override val key get() = "storynew:$chatId" }
    data class ChatSearch(val chatId: String) : Route() { override val key get() = "search:$chatId" }
    /** Channel edit; a null [id] means a new channel. */
    data class ChannelEdit(val id: String?) : Route() { override val key get() = "chedit:${id ?: "new"}" }
    /** Viewer over a channel's photos, starting at [index]. */
    data class ChannelPhotos(val chatId: String, val index: Int = 0) : Route() { override val key get() = "photos:$chatId" }
    /**
     * Only path goes into the key, so one file opened under two names gives one key.
     */
    data class DocView(val path: String, val name: String) : Route() { override val key get() = "doc:$path" }
}
