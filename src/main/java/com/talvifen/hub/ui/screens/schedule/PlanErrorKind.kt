/*
 * Lists the categories of problems a schedule plan can report.
 */
package com.talvifen.hub.ui.screens.schedule

enum class PlanErrorKind { NoDevice, WeeklyMissing, DurationInvalid, RepeatInvalid, Conflict }
