package tasks

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

object TaskRunner {
    /** Runs [task] to its end on the caller's thread. */
    fun runSync(task: suspend CoroutineScope.() -> Unit) = runBlocking(block = task)

    fun launchTask(
        scope: CoroutineScope,
        context: CoroutineContext?,
        task: suspend CoroutineScope.() -> Unit,
        flags: Int
    ): Job = scope.launch(context ?: EmptyCoroutineContext, block = task)
}
