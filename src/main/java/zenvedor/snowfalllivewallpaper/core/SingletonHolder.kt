package zenvedor.snowfalllivewallpaper.core

/**
 * Generic thread-safe lazy singleton holder.
 *
 * The creator function is invoked exactly once with the supplied argument, and the
 * reference is dropped afterwards so that the argument (typically a
 * [android.content.Context]) can be garbage collected.
 */
open class SingletonHolder<out T, in A>(creator: (A) -> T) {
    private var creator: ((A) -> T)? = creator

    @Volatile
    private var instance: T? = null

    operator fun get(arg: A): T {
        val checkInstance = instance
        // A volatile read without the lock covers every call after creation.
        if (checkInstance != null) return checkInstance
        return synchronized(this) {
            val checkInstanceAgain = instance
            if (checkInstanceAgain != null) {
                checkInstanceAgain
            } else {
                // creator is cleared only after instance is set, under the same lock, so it is
                // non-null here. If it throws, instance stays null and the next call retries.
                val created = creator!!.invoke(arg)
                instance = created
                creator = null
                created
            }
        }
    }
}
