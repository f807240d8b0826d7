/*
 * Carries an edit's output, the title, description, entities, optional files and a text-changed
 * flag, into VideoEditSpec.onSave.
 */
package com.lanvinix.marketpulse.v6.video

import com.lanvinix.marketpulse.net.AttachedFile
import com.lanvinix.marketpulse.util.TextEntity

class VideoEditResult(
  val title: String,
  val description: String,
  val entities: List<TextEntity>,
  val files: List<AttachedFile>?,
  val textChanged: Boolean,
)
