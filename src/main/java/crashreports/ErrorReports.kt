/*
 * Collects stored error reports from the instrument report directory, keeps the valid ones, sorts
 * them and uploads them under "error_reports" in one request, then calls clear on the collected
 * reports once the server answers with success true. saveReport builds and saves a new report from
 * a string and swallows any failure. sendIfEnabled gates the upload on the SDK's auto-log app
 * events setting, and uploadReports itself returns early when data processing is restricted.
 */
package crashreports

import com.facebook.FacebookSdk
import com.facebook.GraphRequest
import com.facebook.GraphResponse
import com.facebook.internal.Utility
import com.facebook.internal.instrument.InstrumentUtility
import com.facebook.internal.instrument.errorreport.ErrorReportData as ErrorReport
import org.json.JSONArray
import org.json.JSONException
import java.io.File
import java.io.FilenameFilter

object ErrorReports {

    @JvmStatic
    fun sendIfEnabled() {
        // Without auto-logging enabled no upload is attempted.
        if (FacebookSdk.getAutoLogAppEventsEnabled())
            uploadReports()
    }

    @JvmStatic
    fun saveReport(data: String) {
        try {
            // Any exception from building or saving the report is dropped, so a failing save never
            // reaches the caller.
            ErrorReport(data).save()
        } catch (ignored: Exception) {
        }
    }

    @JvmStatic
    fun getReportFiles(): Array<File> {
        val dir = InstrumentUtility.getInstrumentReportDir()
        return if (dir != null)
            // Only names accepted by ReportFileFilter are returned; a missing directory yields an
            // empty array.
            dir.listFiles(ReportFileFilter)
        else
            emptyArray()
    }

    @JvmStatic
    fun uploadReports() {
        if (Utility.isDataProcessingRestricted) return

        val files = getReportFiles()

        val reports: MutableList<ErrorReport> = ArrayList()
        for (file in files) {
            val report = ErrorReport(file)
            if (report.isValid)
                reports.add(report)
        }

        // Order comes from ErrorReport.compareTo, so which reports fall within the 1000 cap
        // depends on it.
        reports.sortWith(ReportComparator)

        // At most 1000 reports are sent in one request
        val array = JSONArray()
        for (i in reports.indices) {
            if (i >= 1000)
                break

            array.put(reports[i])
        }
        InstrumentUtility.sendReports("error_reports", array,
            object : GraphRequest.Callback {
                override fun onCompleted(graphResponse: GraphResponse) {
                    try {
                        // The local reports are deleted only once the server confirms success
                        if (graphResponse.error == null) {
                            val success = graphResponse.jsonObject
                            // A missing body or success false returns before any report is
                            // cleared; a missing success key throws JSONException, which is caught
                            // below.
                            if (success == null || !success.getBoolean("success")) return
                            for (report in reports) {
                                report.clear()
                            }
                        }
                    } catch (ignored: JSONException) {
                    }
                }
            })
    }

    private object ReportComparator : Comparator<ErrorReport> {

        /**
         * Delegates to ErrorReport's own ordering.
         */
        override fun compare(o1: ErrorReport, o2: ErrorReport): Int =
            o1.compareTo(o2)
    }

    // Accepts report files named error_log_<digits>.json
    private object ReportFileFilter : FilenameFilter {

        override fun accept(dir: File, name: String): Boolean =
            String.format("^%s[0-9]+.json$", "error_log_").toRegex().matches(name)

    }

}
