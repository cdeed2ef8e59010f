package app.dispatch

import kotlinx.coroutines.Delay
import kotlinx.coroutines.MainCoroutineDispatcher

/**
 * Abstraction over [Dispatchers.Main]
 */
sealed class MainDispatcherBase : MainCoroutineDispatcher(), Delay
