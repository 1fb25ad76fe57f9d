/*
 * Runs tasks on a shared cached thread pool, either at once or after a delay.
 */
package com.mt.app.spaces.classes

import java.util.concurrent.Executors

object ThreadPool {

    private val mDecodeThreadPool = Executors.newCachedThreadPool()

    @JvmStatic
    fun post(runnable: Runnable){
        mDecodeThreadPool.execute(runnable)
    }

    fun postDelayed(runnable: Runnable, delayMillis: Long){
        val time = System.currentTimeMillis()
        // The delay is counted from the call, not from when a pool thread starts. An interrupt
        // recomputes the remaining wait instead of cancelling, so the task still runs.
        mDecodeThreadPool.execute{
            while(true){
                try {
                    val waitTime = time + delayMillis - System.currentTimeMillis()
                    if(waitTime > 0)
                        Thread.sleep(waitTime)
                    break
                } catch (e: InterruptedException) {
                    continue
                }
            }

            runnable.run()
        }
    }

}
