/*
 * Fixed set of five tones: Neutral, Active, Warning, Success, Error.
 */
package com.talvifen.hub.ui.screens.timeline

enum class StatusTone { Neutral, Active, Warning, Success, Error }
