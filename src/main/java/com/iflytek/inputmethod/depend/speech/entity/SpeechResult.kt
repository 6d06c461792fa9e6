/*
 * Carries one speech-recognition text chunk and a flag marking the final chunk across process
 * boundaries. It writes the text and a 1/0 flag to a Parcel, and CREATOR reads them back in the
 * same order.
 */
package com.iflytek.inputmethod.depend.speech.entity

import android.os.Parcel
import android.os.Parcelable

class SpeechResult() : Parcelable {
    var result: String = ""
    var isLast: Boolean = false
        private set

    /**
     * Reads must follow writeToParcel's order. A null string becomes empty.
     */
    constructor(parcel: Parcel) : this() {
        result = parcel.readString() ?: ""
        isLast = parcel.readInt() == 1
    }

    fun setIsLast(value: Boolean) {
        isLast = value
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(result)
        dest.writeInt(if (isLast) 1 else 0)
    }

    override fun describeContents(): Int = 0

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<SpeechResult> = object : Parcelable.Creator<SpeechResult> {
            override fun createFromParcel(parcel: Parcel): SpeechResult = SpeechResult(parcel)
            override fun newArray(size: Int): Array<SpeechResult?> = arrayOfNulls(size)
        }
    }
}
