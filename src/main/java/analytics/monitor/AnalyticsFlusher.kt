package analytics.monitor

/**
 * This interface aims to abstract any operation needed to flush data
 * on analysis tool to the backend
 */
interface AnalyticsFlusher
{
    // Sends any data held by the analytics tool to its backend.
    fun flush()
}
