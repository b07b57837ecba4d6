package shared

import android.content.Context
import android.content.Intent
import androidx.activity.result.contract.ActivityResultContract
import androidx.activity.result.contract.ActivityResultContracts

/**
 * The contract of one onboarding launcher: [kind] 2 requests one runtime permission (a permission
 * name in, a Boolean out); 3 starts an activity for its result (an Intent in, an ActivityResult out).
 */
class ActivityContract(val kind: Int) : ActivityResultContract<Any?, Any?>() {

    @Suppress("UNCHECKED_CAST")
    private val contract = (
        if (kind == 2) ActivityResultContracts.RequestPermission() else ActivityResultContracts.StartActivityForResult()
        ) as ActivityResultContract<Any?, Any?>

    override fun createIntent(context: Context, input: Any?): Intent = contract.createIntent(context, input)

    override fun getSynchronousResult(context: Context, input: Any?): SynchronousResult<Any?>? =
        contract.getSynchronousResult(context, input)

    override fun parseResult(resultCode: Int, intent: Intent?): Any? = contract.parseResult(resultCode, intent)
}
