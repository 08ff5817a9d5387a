/*
 * An upgrade step that reads system information JSON from a configuration string setting and
 * parses it. When parsing gives a non-null object, it saves that object to the repository. It
 * reports success whatever happens.
 */
package app.maintenance

import com.gallavio.client.configuration.Configuration
import com.gallavio.client.controller.Controller
import com.gallavio.json.JsonParserImpl
import com.gallavio.systeminformation.model.SystemInformation
import systeminformation.SystemInformationSource

class SystemInfoTask(
    private val configuration: Configuration,
    private val systemInformationRepository: SystemInformationSource
) : FeatureUpgrader {

    /**
     * The no-argument constructor takes both dependencies from the Controller singleton.
     */
    constructor() : this(
        Controller.getInstance().configuration,
        Controller.getInstance().systemInformationRepository
    )


    /**
     *  Run the upgrade task
     *  @return always true
     */
    override fun upgrade(): Boolean {
        // Any Throwable from parsing or saving is swallowed, so a malformed setting never makes
        // this upgrade return false.
        try {
            val json = JsonParserImpl.createDefault()
            val data = configuration.getStringSetting(
                "SYSTEM_INFORMATION_JSON", "{}"
            )
            val systemInformation: SystemInformation? =
                json.fromJson(data, SystemInformation::class.java)
            if (systemInformation != null) {
                systemInformationRepository.saveSystemInformation(systemInformation)
            }
        } catch (e: Throwable) {
            // ignored
        }

        return true
    }
}
