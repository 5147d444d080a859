/*
 * Shared @After cleanup for the login-package tests.
 */
package com.quavarix.mianji.login

import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry
import androidx.test.runner.lifecycle.Stage
import org.greenrobot.eventbus.EventBus

/** Unregisters the screens a test left resumed from the shared EventBus, so later tests' events don't reach them. */
fun releaseScreens() = ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED).forEach {
    // Only screens still registered are unregistered.
    if (EventBus.getDefault().isRegistered(it)) EventBus.getDefault().unregister(it)
}
