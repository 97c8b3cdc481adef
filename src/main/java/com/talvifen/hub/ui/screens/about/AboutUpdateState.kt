package com.talvifen.hub.ui.screens.about

/**
 * States of the About page's update checker; see [AboutState].
 */
internal enum class AboutUpdateState { Idle, Checking, UpToDate, Failed }
