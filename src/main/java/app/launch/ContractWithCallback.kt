package app.launch

import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.contract.ActivityResultContract

/** A registered contract with the callback its parsed results go to. */
class ContractWithCallback<I, O>(val contract: ActivityResultContract<I, O>, val callback: ActivityResultCallback<O>)
