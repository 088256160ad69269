/*
 * Checks what a plain launch leaves behind: the channel answers, the switch list starts empty,
 * Tools holds the app's assets, and the boot job is scheduled.
 */
package com.dorbetix.tablet

import android.app.job.JobScheduler
import com.dorbetix.tablet.appService.BootJobService
import com.dorbetix.tablet.config.Tools
import com.dorbetix.tablet.modle.SwitchItem
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class StartTest : AppTest() {
    @Test
    fun launchedAppAnswersOnTheChannelAndSchedulesTheBootJob() {
        val reply = call("serviceIsRunning")
        assertTrue(reply.answered)
        assertEquals(false, reply.value)
        assertEquals(emptyList<SwitchItem>(), Tools.instance.getSetting())
        assertEquals(app.assets, Tools.assetManager)

        // Job id 1 must be pending and persisted, so it survives a reboot.
        val job = app.getSystemService(JobScheduler::class.java).getPendingJob(1)!!
        assertEquals(BootJobService::class.java.name, job.service.className)
        assertTrue(job.isPersisted)
    }

}
