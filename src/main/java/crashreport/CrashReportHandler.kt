/*
 * Installs a process-wide uncaught exception handler that saves SDK-related crashes as instrument
 * data and still passes every crash to the handler it replaced. Enabling it can also upload saved
 * crash reports. The upload sends at most five reports, sorted by the reports' own ordering, and
 * clears the reports once the server confirms success. Enable is synchronized, so two threads
 * cannot both install the handler.
 */
package crashreport

import android.util.Log
import com.facebook.FacebookSdk
import com.facebook.GraphRequest
import com.facebook.GraphResponse
import com.facebook.internal.Utility
import com.facebook.internal.instrument.ExceptionAnalyzer
import com.facebook.internal.instrument.InstrumentData
import com.facebook.internal.instrument.InstrumentUtility
import org.json.JSONArray
import org.json.JSONException

class CrashReportHandler private constructor(private val previousHandler: Thread.UncaughtExceptionHandler?): Thread.UncaughtExceptionHandler {

    companion object {
        private var instance: CrashReportHandler? = null
        private val tag = CrashReportHandler::class.java.canonicalName

        @Synchronized
        fun enable() {
            if (FacebookSdk.getAutoLogAppEventsEnabled()) {
                // The upload runs before the already-enabled check, so every call to enable can
                // trigger an upload.
                uploadCrashReports()
            }

            if (instance != null) {
                Log.w(tag, "Already enabled!")
                return
            }
            // Keeps the current default handler before replacing it, so crashes still reach it.
            // Without this, the app's earlier handler would be cut out.
            instance = CrashReportHandler(Thread.getDefaultUncaughtExceptionHandler())
            Thread.setDefaultUncaughtExceptionHandler(instance)
        }

        private fun uploadCrashReports() {
            // Nothing is read or sent when data processing is restricted.
            if (Utility.isDataProcessingRestricted) {
                return
            }
            // Reports that fail to load as valid are dropped before sorting.
            val reports = InstrumentUtility.listExceptionReportFiles()
                    .map { InstrumentData.Builder.load(it) }
                    .filter { it.isValid }
                    .sortedWith(CrashReportComparator)

            val reportsArray = JSONArray().apply {
                // Caps the batch at five. With eight valid reports, only indices 0 to 4 are put
                // into the array.
                for (i in 0 until Math.min(reports.size, 5)) {
                    put(reports[i])
                }
            }

            InstrumentUtility.sendReports("crash_reports", reportsArray, object : GraphRequest.Callback {
                override fun onCompleted(response: GraphResponse) {
                    try {
                        // clear() runs on the reports only when the response has no error and success
                        // is true. A JSONException is ignored.
                        if (response.error == null && response.jsonObject?.getBoolean("success") == true) {
                            for (report in reports) { report.clear() }
                        }
                    } catch (e: JSONException) { }

                }
            })
        }
    }

    override fun uncaughtException(t: Thread, e: Throwable) {
        // Only crashes that pass isSDKRelatedException are logged, but every crash is still
        // forwarded to the previous handler, if there is one.
        if (InstrumentUtility.isSDKRelatedException(e)) {
            ExceptionAnalyzer.execute(e)
            // Data is saved to storage here and only sent on a later call to enable.
            InstrumentData.Builder.build(e, InstrumentData.Type.CrashReport).save()
        }

        previousHandler?.uncaughtException(t, e)
    }

    /**
     * Passes ordering straight to InstrumentData's own compareTo.
     */
    private object CrashReportComparator : Comparator<InstrumentData> {
        override fun compare(o1: InstrumentData, o2: InstrumentData): Int {
            return o1.compareTo(o2)
        }
    }
}
