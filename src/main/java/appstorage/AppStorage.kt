package appstorage

import client.SystemInformationClient

/**
 * The app's server-side storage; SystemInformationRepository reads the system information from it.
 */
interface AppStorage : SystemInformationClient
