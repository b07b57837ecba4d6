package shared

import android.content.Intent
import android.content.IntentSender
import android.os.Parcel
import android.os.Parcelable
import app.launch.ActivityResult
import app.launch.IntentSenderRequest

/** The CREATOR of ActivityResult (kind 9) and IntentSenderRequest (kind 10): reads what writeToParcel wrote. */
class ParcelableCreator(private val kind: Int) : Parcelable.Creator<Any> {
    @Suppress("DEPRECATION")
    override fun createFromParcel(parcel: Parcel): Any = when (kind) {
        9 -> {
            val resultCode = parcel.readInt()
            ActivityResult(if (parcel.readInt() == 0) null else Intent.CREATOR.createFromParcel(parcel), resultCode)
        }
        10 -> IntentSenderRequest(
            parcel.readParcelable<IntentSender>(IntentSender::class.java.classLoader)!!,
            parcel.readParcelable<Intent>(Intent::class.java.classLoader),
            parcel.readInt(),
            parcel.readInt(),
        )
        else -> throw IllegalArgumentException("No creator of kind $kind")
    }

    @Suppress("UNCHECKED_CAST")
    override fun newArray(size: Int): Array<Any> = when (kind) {
        9 -> arrayOfNulls<ActivityResult>(size)
        else -> arrayOfNulls<IntentSenderRequest>(size)
    } as Array<Any>
}
