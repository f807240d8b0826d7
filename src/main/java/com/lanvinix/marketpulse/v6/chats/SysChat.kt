package com.lanvinix.marketpulse.v6.chats

/**
 * The system channel chats, identified by a string [id].
 */
enum class SysChat(val id: String) {
    Actions("actions"),
    Signals("signals"),
    Advice("advice"),
    VipVideos("vipvideos"),
    Daily("daily"),
    Support("support");

    companion object {
        /**
         * Exact, case-sensitive match on id; an unknown id returns null.
         */
        fun of(id: String): SysChat? = entries.firstOrNull { it.id == id }
    }
}
