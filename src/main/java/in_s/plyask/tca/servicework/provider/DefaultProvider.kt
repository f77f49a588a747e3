package in_s.plyask.tca.servicework.provider

import android.content.Context

import in_s.plyask.tca.TcaApp

import kotlinx.coroutines.CoroutineScope

/**
 * Common base of the providers: each emits into TcaApp's flows and stops its listener when scope
 * is cancelled (the owning service's lifecycleScope).
 */
abstract class DefaultProvider(protected val context: Context, protected val scope: CoroutineScope) {
    protected val app: TcaApp = TcaApp.instance

    /**
     * Registers the provider's listener and ties its removal to scope.
     */
    abstract fun initProvider()
}
