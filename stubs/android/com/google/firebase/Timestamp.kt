// Stand-in for the Firebase Timestamp type, which no registry serves here (firebase-common 20.1.0 lacks it):
// a point in time as seconds and nanoseconds since the epoch, used by the chat messages and the in-memory Firestore.
package com.google.firebase

import java.util.Date

class Timestamp(val seconds: Long, val nanoseconds: Int) : Comparable<Timestamp> {

    constructor(date: Date) : this(Math.floorDiv(date.time, 1000L), (Math.floorMod(date.time, 1000L) * 1_000_000L).toInt())

    fun toDate(): Date = Date(seconds * 1000L + nanoseconds / 1_000_000)

    override fun compareTo(other: Timestamp): Int =
        if (seconds != other.seconds) seconds.compareTo(other.seconds) else nanoseconds.compareTo(other.nanoseconds)

    override fun equals(other: Any?): Boolean =
        other is Timestamp && other.seconds == seconds && other.nanoseconds == nanoseconds

    override fun hashCode(): Int = (seconds * 31 + nanoseconds).hashCode()

    override fun toString(): String = "Timestamp(seconds=$seconds, nanoseconds=$nanoseconds)"

    companion object {
        @JvmStatic
        fun now(): Timestamp {
            val millis = System.currentTimeMillis()
            return Timestamp(Math.floorDiv(millis, 1000L), (Math.floorMod(millis, 1000L) * 1_000_000L).toInt())
        }
    }
}
