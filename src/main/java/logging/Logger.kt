package logging

import callback.ErrorCallback
import timber.log.Timber
import java.io.IOException

/**
 * Log calls of the services and the update path, over Timber; untagged or under one tag.
 */
class Logger private constructor(private val tag: String?) : ErrorCallback {

    fun debug(fmt: String, vararg args: Any?) {
        tree().d(fmt, *args)
    }

    fun info(fmt: String, vararg args: Any?) {
        tree().i(fmt, *args)
    }

    fun error(t: Throwable) {
        tree().e(t)
    }

    fun exception(t: Throwable) {
        tree().e(t)
    }

    override fun onError(e: IOException) {
        tree().e(e)
    }

    private fun tree(): Timber.Tree = if (tag != null) Timber.tag(tag) else Timber.asTree()

    companion object {
        private val instance = Logger(null)

        @JvmStatic
        fun getInstance(): Logger = instance

        @JvmStatic
        fun tag(tag: String): Logger = Logger(tag)
    }
}
