/*
 * Wraps an activity's result code and its optional returned Intent as a Parcelable, so it can be
 * stored in a Bundle and read back. writeToParcel writes the code, then a 0/1 presence flag, then
 * the Intent's own fields, and the shared CREATOR has to read them in that same order.
 */
package app.launch

import android.app.Activity
import android.content.Intent
import android.os.Parcel
import android.os.Parcelable
import shared.ParcelableCreator

/**
 * Represents the result of a launched activity.
 *
 * This class contains the result code and the data returned by the activity.
 *
 * @property data The intent data returned by the activity.
 * @property resultCode The result code returned by the activity.
 */
public class ActivityResult(
    public val data: Intent?,
    public val resultCode: Int,
) : Parcelable {

    override fun describeContents(): Int = 0

    /**
     * Returns a string representation of the activity result.
     *
     * @return A string representation of the activity result.
     */
    override fun toString(): String {
        return buildString {
            // The two well-known Activity codes print by name and any other code prints as its
            // number; for example, code 5 with no Intent prints ActivityResult{resultCode=5,
            // data=null}.
            val resultCodeStr =
                when (resultCode) {
                    Activity.RESULT_OK -> "RESULT_OK"
                    Activity.RESULT_CANCELED -> "RESULT_CANCELED"
                    else -> "$resultCode"
                }
            append("ActivityResult{")
            append("resultCode=")
            append(resultCodeStr)
            append(", data=")
            append(data)
            append("}")
        }
    }

    /**
     * Writes the result code, a presence flag for the data and, if present, the data itself.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(resultCode)
        // The flag tells a reader whether Intent fields follow, so a null result can be told apart
        // from a present one.
        dest.writeInt(if (data == null) 0 else 1)
        data?.writeToParcel(dest, flags)
    }

    /** Companion object for the activity result. */
    public companion object {
        /** Creates ActivityResult instances from a Parcel. */
        @Suppress("UNCHECKED_CAST")
        @JvmField
        public val CREATOR: Parcelable.Creator<ActivityResult> =
            ParcelableCreator(9) as Parcelable.Creator<ActivityResult>
    }
}
