/*
 * Builds one FiltersScript on a new thread and destroys it at once, so the caller does not wait
 * for it. preloadRsFilters is the Java-static entry point and only forwards to the private worker.
 * The worker times the run with the elapsed-time clock and logs either the duration or the
 * exception under the RT_FILTERS tag.
 */
package com.altarel.IMP.photoeditor.filters

import android.content.Context
import android.os.SystemClock
import android.renderscript.RenderScript
import kotlin.concurrent.thread
import logging.Logger
import renderscripts.FiltersScript

class RsUtils
{
    companion object
    {
        @JvmStatic
        fun preloadRsFilters(context: Context)
        {
            preloadRsFiltersScript(context)
        }

        // creates and destroys the filters script once on a background thread
        private fun preloadRsFiltersScript(context: Context)
        {
            thread {
                try
                {
                    val start = SystemClock.elapsedRealtime()

                    val rs = RenderScript.create(context)

                    val lut = FiltersScript(rs)
                    lut.setIntensity(1f)
                    // The script is destroyed before its RenderScript context, which is created
                    // for this call only and not kept.
                    lut.destroy()

                    rs.destroy()

                    val duration = SystemClock.elapsedRealtime() - start

                    Logger.info("RT_FILTERS", "Preloading filters finished in ${duration}ms")
                }
                catch (e: Exception)
                {
                    Logger.error("RT_FILTERS", "Error preloading filters", e)
                }
            }

        }
    }
}
