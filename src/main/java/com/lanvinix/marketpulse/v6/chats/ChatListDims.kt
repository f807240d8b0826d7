package com.lanvinix.marketpulse.v6.chats

import androidx.compose.ui.unit.dp

/**
 * Dimensions of the chat list; sizes in dp, text sizes in sp.
 */
object ChatListDims {
    /** Row height. */
    val RowHeight = 70.dp

    /** Avatar circle diameter. */
    val Avatar = 52.dp

    /** Row-start padding and avatar-to-text gap. */
    val AvatarStart = 11.dp
    /**
     * Row start 11 plus avatar 52 plus gap 13 puts the row text 76 dp from the row start.
     */
    val AvatarGap = 13.dp

    /** Separator start offset — under the row text, never full width. */
    val SeparatorStart = 76.dp

    /** Text sizes. */
    const val Name = 16f
    /**
     * These are bare Floats, not TextUnit, so they can be const val; each value is meant as sp.
     */
    const val Preview = 15f
    const val Time = 12f
    const val FolderText = 14f
    const val BadgeText = 13f
    const val FolderCounterText = 11f

    /** Row-end padding. */
    val End = 15.dp

    /** Unread badge height. */
    val Badge = 20.67.dp

    /** Unread badge horizontal padding. */
    val BadgePad = 6.33.dp

    /** Preview pin size. */
    val PinChip = 17.dp

    /** Folder tabs row: slack on each side. */
    val FolderSide = 10.67.dp

    /** Folder tabs bar height. */
    val FolderBar = 36.67.dp

    /** Folder tabs row padding. */
    val FolderPad = 4.33.dp

    /** Folder tab chip height. */
    val FolderTab = 28.dp

    /** Folder tab label horizontal padding. */
    val FolderTabPad = 12.5.dp

    /** Selected-folder chat counter circle diameter. */
    val FolderCounter = 17.33.dp

    /** Counter circle gap from the label. */
    val FolderCounterGap = 5.dp
}
