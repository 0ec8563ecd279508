package org.ixledor.helper

import android.content.AttributionSource
import android.content.Context
import android.content.ContextWrapper
import android.content.pm.ApplicationInfo
import android.media.AudioManager
import android.os.Looper

/**
 * Provides a usable Context for a privileged-shell process, built from a bare
 * ActivityThread's system context and presented as the shell package.
 */
object ShellEnv {
    const val SHELL_PACKAGE = "com.android.shell"
    @Volatile private var ctx: Context? = null

    /** AudioManager built on the shell context; falls back to getSystemService. */
    val audioManager: AudioManager by lazy {
        // Built directly on the shell context so audio calls carry the shell identity. Otherwise
        // the context's own service is used.
        runCatching {
            val ctor = AudioManager::class.java.getDeclaredConstructor(Context::class.java)
                .apply { isAccessible = true }
            ctor.newInstance(getContext())
        }.getOrElse {
            getContext().getSystemService(AudioManager::class.java)
        }
    }

    fun init() {
        // A completed init() is never repeated. If it throws, ctx stays null and the next
        // getContext() retries.
        if (ctx != null) return

        // Prepare a main looper if there is none yet.
        if (Looper.getMainLooper() == null) Looper.prepareMainLooper()

        // Construct an ActivityThread instance and register it as the current one.
        val atCls = Class.forName("android.app.ActivityThread")
        val atObj = atCls.getDeclaredConstructor().apply { isAccessible = true }.newInstance()
        val sCurField = atCls.getDeclaredField("sCurrentActivityThread").apply { isAccessible = true }
        // Lets the static ActivityThread.currentActivityThread() return this instance.
        sCurField.set(null, atObj)

        // `mBoundApplication` is null until bindApplication() populates it; seed
        // it with an AppBindData carrying the shell's ApplicationInfo.
        runCatching {
            val bindDataCls = Class.forName("android.app.ActivityThread\$AppBindData")
            val bindData = bindDataCls.getDeclaredConstructor().apply { isAccessible = true }.newInstance()
            val ai = ApplicationInfo().apply {
                packageName = SHELL_PACKAGE
                // Uses the process's own uid, so the package and uid describe the same caller.
                uid = android.os.Process.myUid()
            }
            bindDataCls.getDeclaredField("appInfo").apply { isAccessible = true }.set(bindData, ai)
            atCls.getDeclaredField("mBoundApplication").apply { isAccessible = true }.set(atObj, bindData)
        }.onFailure {
            log("AppBindData workaround skipped: $it")
        }

        // Give the ActivityThread a ConfigurationController where the class exists.
        runCatching {
            val controllerCls = Class.forName("android.app.ConfigurationController")
            val ctor = controllerCls.getDeclaredConstructor(Class.forName("android.app.ActivityThreadInternal"))
            ctor.isAccessible = true
            val ctrl = ctor.newInstance(atObj)
            atCls.getDeclaredField("mConfigurationController")
                .apply { isAccessible = true }.set(atObj, ctrl)
        }.onFailure {
            log("ConfigurationController workaround skipped: $it")
        }

        val sysCtx = atCls.getDeclaredMethod("getSystemContext")
            .apply { isAccessible = true }
            .invoke(atObj) as Context
        // Package queries on the wrapper report the shell package, not the system context's.
        ctx = ShellContext(sysCtx)
    }

    fun getContext(): Context {
        if (ctx == null) init()
        return ctx!!
    }

    fun log(msg: String) = System.err.println("[tether-helper] $msg")

    private class ShellContext(base: Context) : ContextWrapper(base) {
        override fun getPackageName() = SHELL_PACKAGE
        // Report the shell package as the op package too, instead of forwarding
        // to the wrapped system context.
        override fun getOpPackageName() = SHELL_PACKAGE
        override fun getAttributionSource(): AttributionSource =
            AttributionSource.Builder(android.os.Process.SHELL_UID).setPackageName(SHELL_PACKAGE).build()
        // Returns this, so code that switches to the application context keeps the shell identity.
        override fun getApplicationContext(): Context = this
    }
}
