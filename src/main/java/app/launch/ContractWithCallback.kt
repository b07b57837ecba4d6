package app.launch

import helpers.ViewFinder

/** A registered contract with the callback its parsed results go to. */
class ContractWithCallback<I, O>(val contract: ViewFinder<I, O>, val callback: TimeoutRunnable<O>)
