/*
 * Pairs a schedule status text with the tone used to show it.
 */
package com.talvifen.hub.ui.screens.schedule

data class ScheduleStatus(val text: String, val tone: ScheduleStatusTone)
