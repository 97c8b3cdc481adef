/*
 * Lists the five tones a schedule status can carry.
 */
package com.talvifen.hub.ui.screens.schedule

enum class ScheduleStatusTone { Success, Warning, Error, Neutral, Disabled }
