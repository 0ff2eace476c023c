// Stand-in for kotlinx-coroutines-play-services (it needs the real Play services Tasks): Task.await().
package kotlinx.coroutines.tasks

import com.google.android.gms.tasks.Task

// Stand-in Tasks are complete when handed out, so the result or the failure is there at once.
suspend fun <T> Task<T>.await(): T {
    // Unlike the library's await, this one never suspends or waits.
    exception?.let { throw it }
    return result
}
