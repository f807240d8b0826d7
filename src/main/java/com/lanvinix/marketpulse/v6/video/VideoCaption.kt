/*
 * Pairs caption text with the text entities that apply to it.
 */
package com.lanvinix.marketpulse.v6.video

import com.lanvinix.marketpulse.util.TextEntity

class VideoCaption(val text: String, val entities: List<TextEntity>)
