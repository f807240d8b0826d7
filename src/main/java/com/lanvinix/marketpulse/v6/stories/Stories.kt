package com.lanvinix.marketpulse.v6.stories

import androidx.compose.runtime.Composable
import com.lanvinix.marketpulse.ui.AppViewModel

/**
 * صفحه‌های نمایشگر و سازندهٔ استوری که کار را به [StoryViewer] و [StoryComposer] می‌سپارند.
 */
@Composable
fun StoryViewerScreen(vm: AppViewModel, chatId: String, storyId: String?) =
    StoryViewer(vm, chatId, storyId)

/**
 * Only forwards the view model and chat id; all composer behaviour lives in StoryComposer.
 */
@Composable
fun StoryComposeScreen(vm: AppViewModel, chatId: String) =
    StoryComposer(vm, chatId)
