/*
 * Bundles an IntentSender, an optional fill-in Intent and two flag ints into one Parcelable
 * request. writeToParcel writes the four values in declaration order, and the shared CREATOR has
 * to read them back in exactly that order.
 */
package app.launch

import android.content.Intent
import android.content.IntentSender
import android.os.Parcel
import android.os.Parcelable
import shared.ParcelableCreator

/**
 * Represents a request for an [IntentSender].
 *
 * This class contains the [IntentSender], [Intent], flags mask, and flags values
 * to be used when requesting an intent sender.
 *
 * @property intentSender The intent sender to be used for the request.
 * @property fillInIntent The fill-in intent to be used for the request.
 * @property flagsMask The mask to be used for the flags.
 * @property flagsValues The values to be used for the flags.
 */
public class IntentSenderRequest
constructor(
    public val intentSender: IntentSender,
    public val fillInIntent: Intent?,
    public val flagsMask: Int,
    public val flagsValues: Int,
) : Parcelable {

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeParcelable(intentSender, flags)
        // writeParcelable records a null fill-in Intent as a null marker, so a request without one
        // still parcels.
        dest.writeParcelable(fillInIntent, flags)
        // The two flag ints come after both parcelables, so a reader must consume the parcelables
        // first.
        dest.writeInt(flagsMask)
        dest.writeInt(flagsValues)
    }

    /**
     * Companion object for the intent sender request.
     */
    public companion object {
        /** Creates IntentSenderRequest instances from a Parcel. */
        @Suppress("UNCHECKED_CAST")
        @JvmField
        public val CREATOR: Parcelable.Creator<IntentSenderRequest> =
            ParcelableCreator(10) as Parcelable.Creator<IntentSenderRequest>
    }
}
