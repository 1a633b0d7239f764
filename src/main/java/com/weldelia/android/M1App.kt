/*
 * Builds the app's shared services lazily, so each is created on first access and then reused. At
 * startup it schedules the caption queue and refreshes the account store. It also launches IO
 * coroutines that feed repository item lists into cover sharing and write the resulting local
 * cover URLs back into the repository. A count of started activities switches cover sharing and
 * remote downloads on at the first start and off at the last stop.
 */
package com.weldelia.android

import android.app.Activity
import android.app.Application
import android.os.Bundle
import androidx.work.Configuration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class M1App : Application(), Configuration.Provider {
    // WorkManager starts on demand with this configuration (CaptionQueue and CoverSharing schedule work).
    override val workManagerConfiguration: Configuration get() = Configuration.Builder().build()
    val repository: MediaRepository by lazy { MediaRepository(this) }
    val accountStore: AccountStore by lazy { AccountStore(this) }
    val captionService: CaptionService by lazy { CaptionService(this, accountStore) }
    val captionQueue: CaptionQueue by lazy { CaptionQueue(this) }
    val playbackCache: PlaybackCache by lazy { PlaybackCache(this) }
    val posterCache: PosterCache by lazy { PosterCache(this) }
    val coverSharing: CoverSharing by lazy { CoverSharing(this, repository) }
    val remoteDownloads: RemoteDownloads by lazy { RemoteDownloads(this, accountStore, repository) }

    override fun onCreate() {
        super.onCreate()
        // Reading these properties forces their lazy creation before the collectors begin.
        val repo = repository
        captionQueue.schedule()
        val sharing = coverSharing
        // With SupervisorJob, one failing coroutine does not cancel its siblings. The scope is not
        // stored, so nothing here cancels it.
        CoroutineScope(SupervisorJob() + Dispatchers.IO).apply {
            // 媒体列表每次变化都交给封面共享处理。
            launch {
                repo.items.collect { sharing.ingest(it) }
            }
            // 本地封面地址回写到仓库。
            launch {
                sharing.localUrls.collect { repo.setLocalCovers(it) }
            }
            launch { accountStore.refresh() }
        }
        // 封面共享与远程下载只在有 Activity 可见时运行。
        var foreground = 0
        registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityStarted(activity: Activity) { if (++foreground == 1) { sharing.start(); remoteDownloads.start() } }
            override fun onActivityStopped(activity: Activity) { if (--foreground == 0) { sharing.stop(); remoteDownloads.stop() } }
            override fun onActivityCreated(activity: Activity, state: Bundle?) {}
            override fun onActivityResumed(activity: Activity) {}
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, state: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {}
        })
    }
}
