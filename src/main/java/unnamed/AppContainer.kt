package unnamed

import android.content.Context
import com.alvinex.muzo.AppScope
import com.alvinex.muzo.discord.DiscordRepository
import com.alvinex.muzo.downloads.DownloadLibrary
import com.alvinex.muzo.downloads.StreamResolver
import com.alvinex.muzo.muzo.AndroidMuzoStore
import com.alvinex.muzo.muzo.MuzoAccount
import com.alvinex.muzo.muzo.MuzoClient
import com.alvinex.muzo.muzo.MuzoLibrary
import com.alvinex.muzo.muzo.MuzoSession
import com.alvinex.muzo.muzo.ServerNotificationManager
import okhttp3.OkHttpClient
import okio.FileSystem
import okio.Path.Companion.toOkioPath
import java.io.File

/** The app's objects, created once by CarmenApp. */
class AppContainer(context: Context) {
    private val appContext = context.applicationContext

    val appScope = AppScope.scope

    val settings = AppSettings(appContext)

    val okHttpClient = OkHttpClient()

    val muzoSession = MuzoSession(AndroidMuzoStore(appContext))

    val muzoClient = MuzoClient(settings, muzoSession)

    val muzoLibrary = MuzoLibrary(
        muzoClient,
        muzoSession,
        FileSystem.SYSTEM,
        File(appContext.filesDir, "muzo/library.json").toOkioPath(),
        appScope,
    )

    val muzoAccount = MuzoAccount(muzoClient, muzoSession, muzoLibrary)

    val serverNotifications = ServerNotificationManager(appContext, muzoClient, appScope)

    /** Resolves songs to their streams, for downloads and for the players. */
    val streamResolver = StreamResolver.attach(settings, okHttpClient)

    private val downloads by lazy { DownloadLibrary(appContext) }

    fun downloadLibrary(): DownloadLibrary = downloads

    private val discord by lazy { DiscordRepository(settings, okHttpClient) }

    fun discordRepository(): DiscordRepository = discord
}
