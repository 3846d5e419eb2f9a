/*
 * Polls the server through MuzoClient when the app opens and turns the answers into two observable
 * UI states, a maintenance message and a single popup notice, plus system notifications sent
 * through NotificationDispatcher. checkServerOnAppOpen runs the status check, the notifications
 * fetch and the user notices fetch one after another on one IO coroutine. Each step catches and
 * logs its own failure, so the next step still runs. Popups always pass through showUserNotice,
 * which drops blank ids and any id dismissed here or flagged dismissed by the server. Dismiss and
 * mark-read calls change local state at once and report to the server in the background without
 * retrying.
 */
package com.alvinex.muzo.muzo

import android.content.Context
import android.content.Intent
import android.net.Uri
import java.util.Collections
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import unnamed.AppLog

class ServerNotificationManager(
    private val context: Context,
    private val client: MuzoClient,
    private val scope: CoroutineScope
) {
    // Maintenance state
    private val _maintenanceAlert = MutableStateFlow<String?>(null)
    val maintenanceAlert: StateFlow<String?> = _maintenanceAlert.asStateFlow()

    // Popup notice state
    private val _userPopup = MutableStateFlow<UserNoticeItem?>(null)
    val userPopup: StateFlow<UserNoticeItem?> = _userPopup.asStateFlow()

    /**
     * Ids dismissed in this instance, kept only in memory; a synchronized set because
     * dismissUserNotice can run on the UI side while showUserNotice runs on the IO coroutine.
     */
    private val dismissedNoticeIds = Collections.synchronizedSet(mutableSetOf<String>())

    /**
     * The channel exists before any fetch can dispatch notifications through it.
     */
    init {
        // Create Channel immediately
        NotificationDispatcher.createNotificationChannel(context)
    }

    /**
     * Performs checks on app open: server status, broadcast notifications and user notices.
     */
    fun checkServerOnAppOpen() {
        // Later steps overwrite earlier ones for the popup: a notice chosen by fetchUserNotices
        // replaces one set by fetchAndDispatchNotifications.
        scope.launch(Dispatchers.IO) {
            checkStatus()
            fetchAndDispatchNotifications()
            fetchUserNotices()
        }
    }

    fun dismissMaintenanceAlert() {
        _maintenanceAlert.value = null
    }

    fun dismissUserNotice(notice: UserNoticeItem) {
        // The id is recorded before the server call, so a refetch that finishes before the server
        // sees the dismissal still cannot show this notice again.
        if (!notice.id.isBlank()) {
            dismissedNoticeIds.add(notice.id)
            scope.launch(Dispatchers.IO) {
                runCatching {
                    client.dismissUserNotice(notice.id)
                }.onFailure {
                    AppLog.log("ServerNotificationManager", "Failed to dismiss notice ${notice.id}: ${it.message}", true)
                }
            }
        }

        // Only the notice currently shown is cleared; dismissing a different one leaves the
        // current popup in place.
        if (_userPopup.value?.id == notice.id) {
            _userPopup.value = null
        }
    }

    fun markUserNoticeRead(notice: UserNoticeItem) {
        if (notice.id.isBlank()) {
            return
        }

        scope.launch(Dispatchers.IO) {
            runCatching {
                client.markUserNoticeRead(notice.id)
            }.onFailure {
                AppLog.log("ServerNotificationManager", "Failed to mark notice read ${notice.id}: ${it.message}", true)
            }
        }
    }

    fun onUserNoticeAction(context: Context, notice: UserNoticeItem) {
        // A null or whitespace-only URL becomes empty and skips the launch; the notice is
        // dismissed either way.
        val actionUrl = notice.actionUrl?.trim().orEmpty()
        if (actionUrl.isNotBlank()) {
            runCatching {
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(actionUrl))
                // Needed when the given context is not an activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(intent)
            }.onFailure {
                AppLog.log("ServerNotificationManager", "Failed to open notice action url: $actionUrl - ${it.message}", true)
            }
        }
        dismissUserNotice(notice)
    }

    private suspend fun checkStatus() {
        runCatching {
            val status = client.systemStatus()
            
            if (status.isMaintenance) {
                // A blank reason counts as none, so the message never shows empty parentheses.
                val reason = status.maintenanceReason?.takeIf { !it.isBlank() }
                val message = if (reason != null) {
                    "Server is currently under maintenance ($reason). Cloud sync may not work properly for a few minutes."
                } else {
                    "Server is currently under maintenance. Cloud sync may not work properly for a few minutes."
                }
                // The alert is set only here and is not cleared when the server reports normal
                // status; it stays until dismissMaintenanceAlert.
                _maintenanceAlert.value = message
            }
        }.onFailure { e ->
            AppLog.log("ServerNotificationManager", "Failed to check server status: ${e.message}", true)
        }
    }

    private suspend fun fetchAndDispatchNotifications() {
        runCatching {
            val response = client.notifications()
            // 1. Send Push Notifications
            NotificationDispatcher.processNotifications(context, response.notifications)
            
            // 2. Trigger Popup if notice exists
            response.popup_notice?.let { notice ->
                showUserNotice(notice)
            }

            // Undismissed notices that are not popups go out as system notifications instead.
            val nonPopupNotices = response.user_notices.filter { !it.isPopup && !it.dismissed }
            if (nonPopupNotices.isNotEmpty()) {
                val mapped = nonPopupNotices.map { it.toBroadcastNotification() }
                NotificationDispatcher.processNotifications(context, mapped)
            }
        }.onFailure { e ->
            AppLog.log("ServerNotificationManager", "Failed to fetch notifications: ${e.message}", true)
        }
    }

    suspend fun fetchUserNotices() {
        runCatching {
            val response = client.getUserNotices()

            // The first source that yields a notice wins: popup_notice, then the first of popups,
            // then the first undismissed popup in notices. A candidate that showUserNotice rejects
            // still ends the chain, because let returns Unit, not null.
            response.popup_notice?.let { notice ->
                showUserNotice(notice)
            } ?: response.popups.firstOrNull()?.let { notice ->
                showUserNotice(notice)
            } ?: response.notices.firstOrNull { it.isPopup && !it.dismissed }?.let { notice ->
                showUserNotice(notice)
            }

            val nonPopupNotices = response.notices.filter { !it.isPopup && !it.dismissed }
            if (nonPopupNotices.isNotEmpty()) {
                val mapped = nonPopupNotices.map { it.toBroadcastNotification() }
                NotificationDispatcher.processNotifications(context, mapped)
            }
        }.onFailure { e ->
            AppLog.log("ServerNotificationManager", "Failed to fetch user notices: ${e.message}", false)
        }
    }

    fun showUserNotice(notice: UserNoticeItem?) {
        if (notice == null || notice.id.isBlank()) {
            return
        }
        // Both the local set and the server flag are checked, so a dismissal still in flight to
        // the server is honoured.
        if (dismissedNoticeIds.contains(notice.id) || notice.dismissed) {
            return
        }
        _userPopup.value = notice
    }
}
