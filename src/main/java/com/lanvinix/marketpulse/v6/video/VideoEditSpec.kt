package com.lanvinix.marketpulse.v6.video

import com.lanvinix.marketpulse.util.TextEntity

/** What the edit card edits for a video (create or edit). */
class VideoEditSpec(
  val heading: String,
  val actionLabel: String,
  val title: String,
  val description: String,
  val descriptionEntities: List<TextEntity>? = null,
  val titleMax: Int,
  val descriptionMax: Int,
  val titleRequired: Boolean,
  val isNew: Boolean = false,
  /** Optional line describing the picked file. */
  val fileLine: String? = null,
  val files: VideoFilesSpec? = null,
  val save: suspend (VideoEditResult) -> String,
  val onDone: () -> Unit = {},
)
