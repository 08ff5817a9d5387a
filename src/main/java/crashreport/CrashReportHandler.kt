package crashreport

import android.util.Log
import app.instrument.ExceptionLogger
import app.instrument.getCrashReportFiles
import app.instrument.postCrashReports
import app.instrument.shouldLogCrash
import com.facebook.GraphRequest
import com.facebook.GraphResponse
import com.facebook.i_2
import com.facebook.internal.d_2
import com.facebook.internal.instrument.InstrumentData
import org.json.JSONArray
import org.json.JSONException

class CrashReportHandler private constructor(private val previousHandler: Thread.UncaughtExceptionHandler?): Thread.UncaughtExceptionHandler {

    companion object {
        private var instance: CrashReportHandler? = null
        private val tag = CrashReportHandler::class.java.canonicalName

        /**
         * Synchronized so concurrent calls cannot install two handlers. The upload step runs on
         * every call, before the already-enabled check.
         */
        @Synchronized
        fun enable() {
            if (i_2.j()) {
                uploadCrashReports()
            }

            if (instance != null) {
                Log.w(tag, "Already enabled!")
                return
            }
            // Keep the previous default handler so each crash still reaches it after being handled
            // here.
            instance = CrashReportHandler(Thread.getDefaultUncaughtExceptionHandler())
            Thread.setDefaultUncaughtExceptionHandler(instance)
        }

        private fun uploadCrashReports() {
            if (d_2.R()) {
                return
            }
            // Reports are sorted with CrashReportComparator, and at most the first five are sent.
            val reports = getCrashReportFiles()
                    .map { InstrumentData.a_2.d(it) }
                    .filter { it.f() }
                    .sortedWith(CrashReportComparator)

            val reportsArray = JSONArray().apply {
                for (i in 0 until Math.min(reports.size, 5)) {
                    put(reports[i])
                }
            }

            postCrashReports("crash_reports", reportsArray, object : GraphRequest.b_2 {
                override fun b(response: GraphResponse) {
                    try {
                        // a() runs on the reports only when the response has no error and success
                        // is true. A JSONException is ignored.
                        if (response.b() == null && response.d()?.getBoolean("success") == true) {
                            for (report in reports) { report.a() }
                        }
                    } catch (e: JSONException) { }

                }
            })
        }
    }

    override fun uncaughtException(t: Thread, e: Throwable) {
        // Only crashes that pass shouldLogCrash are logged, but every crash is still forwarded to
        // the previous handler, if there is one.
        if (e.shouldLogCrash()) {
            ExceptionLogger.logException(e)
            InstrumentData.a_2.b(e, InstrumentData.Type.CrashReport).g()
        }

        previousHandler?.uncaughtException(t, e)
    }

    private object CrashReportComparator : Comparator<InstrumentData> {
        override fun compare(o1: InstrumentData, o2: InstrumentData): Int {
            return o1.b(o2)
        }
    }
}
