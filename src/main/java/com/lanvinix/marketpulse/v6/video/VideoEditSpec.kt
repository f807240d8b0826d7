package com.lanvinix.marketpulse.v6.video

import com.lanvinix.marketpulse.util.TextEntity

/** What the edit card edits for a video (create or edit). */
class VideoEditSpec(
  val heading: String,
  val saveLabel: String,
  val title: String,
  val body: String,
  val entities: List<TextEntity> = emptyList(),
  val titleMax: Int,
  val bodyMax: Int,
  val titleEditable: Boolean,
  val bodyEditable: Boolean = true,
  /** Optional line describing the picked file. */
  val notice: String? = null,
  val filesSpec: VideoFilesSpec? = null,
  /** Returns null on success, else the error to show in the card. */
  val onSave: suspend (VideoEditResult) -> String?,
  val onDone: () -> Unit = {},
)
