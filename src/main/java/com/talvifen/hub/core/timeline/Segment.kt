/*
 * Holds one timeline span: an on/off state, start and end times, and a note.
 */
package com.talvifen.hub.core.timeline

data class Segment (
    var state:State = State.Off,
    var startTime:Double = 0.0,
    var endTime:Double = 0.0,
    var note:String = ""
){
    enum class State {
        Off,
        On
    }

    /**
     * No ordering check, so endTime before startTime gives a negative result; start 2.5, end 4.0
     * gives 1.5.
     */
    fun duration():Double = endTime-startTime

}
