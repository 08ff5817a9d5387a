package contract

/** Columns of the tables that the app's content providers answer with. */
object StatusColumns {

    /** The status row: whether a user is signed in, and the time of the last sync. */
    object Status {
        const val IS_LOGGED = "is_logged"
        const val SYNC_DATE = "sync_date"

        fun columns(): Array<String> = arrayOf(IS_LOGGED, SYNC_DATE)
    }
}
