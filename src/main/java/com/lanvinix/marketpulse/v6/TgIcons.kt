/*
 * Maps each icon name the app uses to one Material icon vector, so screens ask for a TgIcons name
 * instead of choosing a Material style themselves. Every entry is a get-only property with no
 * backing field. Each read goes straight to the Material icons object, so this object keeps no
 * state and needs no setup or call order. Entries come from the outlined set, the rounded set and,
 * for five of them, the auto-mirrored set. The deprecation suppression covers the plain rounded
 * arrows, which the library marks deprecated in favour of their auto-mirrored forms.
 */
package com.lanvinix.marketpulse.v6

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.Forward
import androidx.compose.material.icons.automirrored.rounded.Logout
import androidx.compose.material.icons.automirrored.rounded.Send
import androidx.compose.material.icons.automirrored.rounded.TrendingUp
import androidx.compose.material.icons.automirrored.rounded.VolumeOff
import androidx.compose.material.icons.outlined.AccountCircle
import androidx.compose.material.icons.outlined.AddPhotoAlternate
import androidx.compose.material.icons.outlined.Archive
import androidx.compose.material.icons.outlined.Campaign
import androidx.compose.material.icons.outlined.ChatBubble
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.CloudDownload
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material.icons.outlined.DarkMode
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.EditNote
import androidx.compose.material.icons.outlined.Image
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.LaptopWindows
import androidx.compose.material.icons.outlined.LightMode
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material.icons.outlined.Notifications
import androidx.compose.material.icons.outlined.NotificationsActive
import androidx.compose.material.icons.outlined.NotificationsOff
import androidx.compose.material.icons.outlined.Palette
import androidx.compose.material.icons.outlined.PhoneAndroid
import androidx.compose.material.icons.outlined.PieChart
import androidx.compose.material.icons.outlined.PlayArrow
import androidx.compose.material.icons.outlined.PlayCircle
import androidx.compose.material.icons.outlined.PushPin
import androidx.compose.material.icons.outlined.Schedule
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material.icons.outlined.SmartDisplay
import androidx.compose.material.icons.outlined.Timer
import androidx.compose.material.icons.outlined.Videocam
import androidx.compose.material.icons.outlined.WorkspacePremium
import androidx.compose.material.icons.rounded.AccountCircle
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.AddPhotoAlternate
import androidx.compose.material.icons.rounded.ArrowBack
import androidx.compose.material.icons.rounded.ArrowForward
import androidx.compose.material.icons.rounded.AttachFile
import androidx.compose.material.icons.rounded.ChatBubble
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.ChevronLeft
import androidx.compose.material.icons.rounded.ChevronRight
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Description
import androidx.compose.material.icons.rounded.DoneAll
import androidx.compose.material.icons.rounded.Download
import androidx.compose.material.icons.rounded.FormatColorFill
import androidx.compose.material.icons.rounded.GraphicEq
import androidx.compose.material.icons.rounded.Group
import androidx.compose.material.icons.rounded.History
import androidx.compose.material.icons.rounded.KeyboardArrowDown
import androidx.compose.material.icons.rounded.Link
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material.icons.rounded.MoreHoriz
import androidx.compose.material.icons.rounded.MoreVert
import androidx.compose.material.icons.rounded.Notifications
import androidx.compose.material.icons.rounded.NotificationsActive
import androidx.compose.material.icons.rounded.Pause
import androidx.compose.material.icons.rounded.Person
import androidx.compose.material.icons.rounded.PhotoCamera
import androidx.compose.material.icons.rounded.PhotoLibrary
import androidx.compose.material.icons.rounded.PieChart
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material.icons.rounded.PushPin
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.material.icons.rounded.SmartDisplay
import androidx.compose.material.icons.rounded.TextFields
import androidx.compose.material.icons.rounded.Tune
import androidx.compose.material.icons.rounded.Verified
import androidx.compose.material.icons.rounded.Wallpaper
import androidx.compose.material.icons.rounded.WorkspacePremium
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * The app's icons, each name mapped to one Material icon. A plain name is the outlined (or the
 * only) form and a `…Fill` name the filled, rounded one. [arrowBack]/[arrowForward] and the
 * chevrons are not mirrored, because their callers pick the direction for the language themselves.
 */
@Suppress("DEPRECATION")
object TgIcons {
    /**
     * AccountCircle and AccountCircleFill are a pair: the plain name draws the outlined circle and
     * the Fill name the rounded solid one. Code that switches between an empty look and a filled
     * look swaps between these two names.
     */
    val AccountCircle: ImageVector get() = Icons.Outlined.AccountCircle
    val AccountCircleFill: ImageVector get() = Icons.Rounded.AccountCircle
    val Archive: ImageVector get() = Icons.Outlined.Archive
    val ChatBubble: ImageVector get() = Icons.Outlined.ChatBubble
    /**
     * ChatBubbleFill is the Support system chat's avatar glyph, so changing it here also changes
     * that avatar.
     */
    val ChatBubbleFill: ImageVector get() = Icons.Rounded.ChatBubble
    val CloudDownload: ImageVector get() = Icons.Outlined.CloudDownload
    val EditNote: ImageVector get() = Icons.Outlined.EditNote
    /**
     * FormatColorFill, TextFields, Tune and Wallpaper keep a capitalised plain name but come from
     * the rounded set, because no outlined form of them is mapped. "Fill" inside FormatColorFill
     * is part of the Material name, not the filled-variant suffix.
     */
    val FormatColorFill: ImageVector get() = Icons.Rounded.FormatColorFill
    /**
     * Notifications is the outlined form. Its filled partner is the lower-case notificationsFill
     * further down, while notificationsActive, notificationsActiveFill and notificationsOff are
     * separate glyphs.
     */
    val Notifications: ImageVector get() = Icons.Outlined.Notifications
    val PieChart: ImageVector get() = Icons.Outlined.PieChart
    val PieChartFill: ImageVector get() = Icons.Rounded.PieChart
    val SmartDisplay: ImageVector get() = Icons.Outlined.SmartDisplay
    val TextFields: ImageVector get() = Icons.Rounded.TextFields
    val Tune: ImageVector get() = Icons.Rounded.Tune
    val Wallpaper: ImageVector get() = Icons.Rounded.Wallpaper
    /**
     * WorkspacePremium here is outlined. The rounded workspacePremiumFill near the end is the one
     * the VIP videos system chat uses as its avatar glyph.
     */
    val WorkspacePremium: ImageVector get() = Icons.Outlined.WorkspacePremium
    val add: ImageVector get() = Icons.Rounded.Add
    val addPhotoAlternate: ImageVector get() = Icons.Outlined.AddPhotoAlternate
    val addPhotoAlternateFill: ImageVector get() = Icons.Rounded.AddPhotoAlternate
    /**
     * arrowBack and arrowForward read the deprecated, non-mirrored rounded arrows, which is why
     * the object carries the deprecation suppression. If they were switched to auto-mirrored
     * forms, a caller that already picks the direction by language would see the arrow flipped
     * twice.
     */
    val arrowBack: ImageVector get() = Icons.Rounded.ArrowBack
    val arrowForward: ImageVector get() = Icons.Rounded.ArrowForward
    val attachFile: ImageVector get() = Icons.Rounded.AttachFile
    val campaign: ImageVector get() = Icons.Outlined.Campaign
    /**
     * check and checkFill both return Icons.Rounded.Check, the same vector, so switching between
     * them shows no change of shape.
     */
    val check: ImageVector get() = Icons.Rounded.Check
    val checkCircle: ImageVector get() = Icons.Outlined.CheckCircle
    val checkCircleFill: ImageVector get() = Icons.Rounded.CheckCircle
    val checkFill: ImageVector get() = Icons.Rounded.Check
    val chevronLeft: ImageVector get() = Icons.Rounded.ChevronLeft
    val chevronRight: ImageVector get() = Icons.Rounded.ChevronRight
    val close: ImageVector get() = Icons.Rounded.Close
    val contentCopy: ImageVector get() = Icons.Outlined.ContentCopy
    val darkMode: ImageVector get() = Icons.Outlined.DarkMode
    val delete: ImageVector get() = Icons.Outlined.Delete
    val description: ImageVector get() = Icons.Outlined.Description
    val descriptionFill: ImageVector get() = Icons.Rounded.Description
    val doneAll: ImageVector get() = Icons.Rounded.DoneAll
    val download: ImageVector get() = Icons.Rounded.Download
    val edit: ImageVector get() = Icons.Outlined.Edit
    /**
     * forward, logout, sendFill, trendingUp and volumeOff come from the auto-mirrored set. Unlike
     * arrowBack, they flip on their own in a right-to-left layout.
     */
    val forward: ImageVector get() = Icons.AutoMirrored.Rounded.Forward
    /**
     * graphicEq stands for voice: the chat list previews rows with a voice attachment with it, and
     * the Advice system chat uses it as its avatar glyph.
     */
    val graphicEq: ImageVector get() = Icons.Rounded.GraphicEq
    /**
     * groupFill, like personFill, pauseFill, photoCameraFill and photoLibraryFill below, has only
     * the Fill name, because no outlined form of these glyphs is mapped.
     */
    val groupFill: ImageVector get() = Icons.Rounded.Group
    val history: ImageVector get() = Icons.Rounded.History
    /**
     * image and attachFile are the preview icons for rows with images or files. A row with a voice
     * takes graphicEq first, so a row holding both a voice and an image shows graphicEq.
     */
    val image: ImageVector get() = Icons.Outlined.Image
    val info: ImageVector get() = Icons.Outlined.Info
    /**
     * keep and keepFill both draw the push pin, outlined and rounded.
     */
    val keep: ImageVector get() = Icons.Outlined.PushPin
    val keepFill: ImageVector get() = Icons.Rounded.PushPin
    val keyboardArrowDown: ImageVector get() = Icons.Rounded.KeyboardArrowDown
    val laptopWindows: ImageVector get() = Icons.Outlined.LaptopWindows
    val lightMode: ImageVector get() = Icons.Outlined.LightMode
    val link: ImageVector get() = Icons.Rounded.Link
    val lock: ImageVector get() = Icons.Outlined.Lock
    val lockFill: ImageVector get() = Icons.Rounded.Lock
    val logout: ImageVector get() = Icons.AutoMirrored.Rounded.Logout
    val moreHoriz: ImageVector get() = Icons.Rounded.MoreHoriz
    val moreVert: ImageVector get() = Icons.Rounded.MoreVert
    val notificationsActive: ImageVector get() = Icons.Outlined.NotificationsActive
    val notificationsActiveFill: ImageVector get() = Icons.Rounded.NotificationsActive
    val notificationsFill: ImageVector get() = Icons.Rounded.Notifications
    val notificationsOff: ImageVector get() = Icons.Outlined.NotificationsOff
    val palette: ImageVector get() = Icons.Outlined.Palette
    val pauseFill: ImageVector get() = Icons.Rounded.Pause
    val personFill: ImageVector get() = Icons.Rounded.Person
    val phoneAndroid: ImageVector get() = Icons.Outlined.PhoneAndroid
    val photoCameraFill: ImageVector get() = Icons.Rounded.PhotoCamera
    val photoLibraryFill: ImageVector get() = Icons.Rounded.PhotoLibrary
    /**
     * playArrow and playArrowFill differ only in style, outlined versus rounded. playCircle is a
     * separate glyph with its own circle.
     */
    val playArrow: ImageVector get() = Icons.Outlined.PlayArrow
    val playArrowFill: ImageVector get() = Icons.Rounded.PlayArrow
    val playCircle: ImageVector get() = Icons.Outlined.PlayCircle
    val refresh: ImageVector get() = Icons.Rounded.Refresh
    val schedule: ImageVector get() = Icons.Outlined.Schedule
    val search: ImageVector get() = Icons.Rounded.Search
    val sendFill: ImageVector get() = Icons.AutoMirrored.Rounded.Send
    val settings: ImageVector get() = Icons.Outlined.Settings
    val settingsFill: ImageVector get() = Icons.Rounded.Settings
    /**
     * smartDisplayFill is the Daily system chat's avatar glyph, and the capitalised SmartDisplay
     * near the top is its outlined partner.
     */
    val smartDisplayFill: ImageVector get() = Icons.Rounded.SmartDisplay
    val timer: ImageVector get() = Icons.Outlined.Timer
    /**
     * trendingUp is also the avatar glyph of the Actions system chat, so replacing it here changes
     * that avatar too.
     */
    val trendingUp: ImageVector get() = Icons.AutoMirrored.Rounded.TrendingUp
    val verifiedFill: ImageVector get() = Icons.Rounded.Verified
    /**
     * videocam marks video rows in the chat-list preview. It is also the Daily chat's preview
     * icon, since that chat has no feed rows and previews its newest daily video instead.
     */
    val videocam: ImageVector get() = Icons.Outlined.Videocam
    val volumeOff: ImageVector get() = Icons.AutoMirrored.Rounded.VolumeOff
    val workspacePremiumFill: ImageVector get() = Icons.Rounded.WorkspacePremium
}
