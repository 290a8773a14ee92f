/*
 * Builds and holds the full server URL for each API call as mutable static strings. The server
 * base comes from a list of AppConfig entries plus an environment name stored in the
 * "DebugSettings" preferences. On first use the object adds a fallback production entry if the
 * list is empty, reads the stored environment name and runs refreshEndpoints, which joins the
 * matching entry's url, API/10 and a fixed path for every field. The set...Mode methods store a
 * new environment name and call setDebugMode, which rewrites most fields by keeping the part from
 * API/ onward and swapping in another base. Assigning a new appConfig list rebuilds every field
 * from config urls and drops any earlier rewrite.
 */
package com.cyrebex.asynctasks

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import com.cyrebex.activities.MainActivity
import com.cyrebex.activities.MyApplication
import com.cyrebex.custom.ApplicationContextProvider
import com.cyrebex.data.LocationHelper
import com.cyrebex.objects.AppConfig
import com.cyrebex.objects.AppConfigList

/**
 * Initialization runs on first access from Kotlin or Java. The property initializers and both init
 * blocks run top to bottom in source order, and the endpoint fields further down depend on that
 * order.
 */
object UrlManager {
    const val APP_CONFIG = "https://cdn.dev.acme.example/application_config.json"

    /**
     * Holds an environments constant name that is compared against AppConfig.code. It stays null
     * until the first init block reads it from preferences. The set...Mode methods replace it in
     * memory before persisting it.
     */
    private var ACTIVE_ENVIRONMENT: String? = null
    /**
     * Serves both as the path prefix added in refreshEndpoints and as the split marker in
     * replaceWithEnvironment. A config url must not itself contain "API/", or the split would keep
     * the wrong segment.
     */
    private const val API = "API/"
    /**
     * Appended directly after API with no slash, giving "API/10"; every endpoint path then starts
     * with "/".
     */
    private const val API_LEVEL = "10"

    var DEBUG_CLICKS: Int = 0
    var REQUIRED_CLICKS: Int = 20
    var MINIMAL_CLICKS: Int = 10
    /**
     * Set by the first init block to the "DebugSettings" preferences; that init block reads the
     * stored environment through it.
     */
    var sharedPr: SharedPreferences? = null

    /**
     * Only reassigning the property triggers the setter. Calling add or clear on the current list
     * leaves the endpoint fields untouched until refreshEndpoints runs again.
     */
    var appConfig: AppConfigList = AppConfigList()
        set(value) {
            field = value
            // Rebuilds every endpoint from the config urls, which overwrites any QA or production
            // base that setDebugMode had applied earlier.
            refreshEndpoints()
        }


    init {
        appConfig.apply {
            // Guarantees at least one entry, so appConfig[0] in refreshEndpoints has something to
            // fall back to when no code matches.
            if (isEmpty()) {
                add(
                    AppConfig(
                        brand = "Acme",
                        code = environments.OUTSMART_PRODUCTION.name,
                        label = "Acme Production",
                        production = true,
                        url = "https://api.acme.example/"
                    )
                )
            }
        }



        // Mode 0 is Context.MODE_PRIVATE, the same file and mode the other methods open by name.
        // The context comes from ApplicationContextProvider, so it must be available the first
        // time UrlManager is touched.
        sharedPr =
            ApplicationContextProvider.getContext().getSharedPreferences("DebugSettings", 0)
        // A fresh install has no stored value, so the production name is used and matches the
        // fallback entry's code.
        ACTIVE_ENVIRONMENT =
            sharedPr?.getString(
                "ActiveEnvironment",
                environments.OUTSMART_PRODUCTION.name
            )

        // The endpoint fields declared below get their "" initial values after this call, because
        // Kotlin runs the initializers in source order.
        refreshEndpoints()
    }

    @JvmStatic
    fun isDebugEnabled(context: Context): Boolean {
        // Comparing two different literals yields false, so the debug flag reads as off until
        // setDebugMode or setDebugModeStatus stores a value.
        return context.getSharedPreferences("DebugSettings", Context.MODE_PRIVATE)
            .getBoolean("isDebug", "release" == "debug")
    }

    fun refreshEndpoints() {
        // With an empty list nothing is written, and every endpoint keeps its previous value,
        // which is "" before the first successful build.
        if (appConfig.isNotEmpty()) {
            var baseURL = ""

            // The loop does not stop at the first match, so when two entries share a code, the
            // later one's url is used.
            appConfig.forEach { config ->
                if (config.code == ACTIVE_ENVIRONMENT) {
                    baseURL = config.url
                }
            }

            // This covers both an unknown or null ACTIVE_ENVIRONMENT and a matching entry whose
            // url is empty. In either case the first entry in the list supplies the base.
            if (baseURL.isEmpty()) {
                baseURL = appConfig[0].url
            }

            baseURL += API + API_LEVEL
            // Each field is the base plus a fixed path. A new endpoint field must be assigned
            // here, or it stays "" and replaceWithEnvironment cannot split it.
            REGISTER = "$baseURL/reg/index.php"
            AUTH2 = "$baseURL/reg/auth2.php"
            AUTHENTICATION = "$baseURL/reg/authentication.php"
            LOGIN_LINK = "$baseURL/reg/send_login_link.php"
            INVOICING_GET_INVOICE = "$baseURL/invoicing/get_invoice.php"
            INVOICING_TRANSACTION_TYPES = "$baseURL/invoicing/transaction_types.php"
            INVOICING_GENERATE = "$baseURL/invoicing/generate_invoice.php"
            INVOICING_ADD_LINE = "$baseURL/invoicing/add_line.php"
            INVOICING_SEND_INVOICE = "$baseURL/invoicing/send_invoice.php"
            INVOICING_ADD_TRANSACTION = "$baseURL/invoicing/add_transaction.php"
            OBJECTS_DOCUMENTS = "$baseURL/objects/object_documents.php"
            OBJECTS_HISTORY = "$baseURL/objects/object_history.php"
            OBJECTS = "$baseURL/objects/objects.php"
            UPDATE_OBJECTS = "$baseURL/objects/update_objects.php"
            UPDATE_OBJECT_PART = "$baseURL/objects/update_object_part.php"
            ADD_OBJECT = "$baseURL/objects/add_object.php"
            GETFORMS = "$baseURL/form/index.php"
            WORKORDER = "$baseURL/workorder/index.php"
            UPDATEWORKORDER = "$baseURL/updateworkorder/index.php"
            WORKSHEET_UPDATE = "$baseURL/worksheet/worksheet_update.php"
            WORKSHEET_COMPLETE = "$baseURL/worksheet/worksheet_complete.php"
            SETFLAGGED = "$baseURL/updateworkorder/setflagged.php"
            SAVEWORKORDER = "$baseURL/updateworkorder/save.php"
            SAVENEWWORKORDER = "$baseURL/worksheet/worksheet_create.php"
            SAVEWORKORDERSTATUS = "$baseURL/updateworkorder/savestatus.php"
            MATERIAL = "$baseURL/material/index.php"
            MATERIAL_CATEGORIES = "$baseURL/material/material_categories.php"
            WAREHOUSES = "$baseURL/reg/warehouses.php"
            WAREHOUSE_ARTICLE = "$baseURL/material/stock.php"
            CATEGORIES = "$baseURL/material/categories.php"
            CLIENTS = "$baseURL/clist/index.php"
            CLIENTS_SYNC = "$baseURL/clist/sync_client.php"
            REGISTER_PUSH = "$baseURL/registerpush/index.php"
            TRACKTRACE = "$baseURL/trace/index.php"
            GETWORKORDERS = "$baseURL/getworkorders/index.php"
            GETSHADOWWORKORDERS = "$baseURL/getworkorders/shadow.php"
            MAPS = "$baseURL/getworkorders/maps.php"
            INFO = "$baseURL/getinfo/index.php"
            CURRENTVERSION = "$baseURL/currentversion/index.php"
            SYNC = "$baseURL/getworkorders/sync.php"
            DATA = "$baseURL/tabletdata/index.php"
            TABLET_SETTINGS = "$baseURL/reg/tablet_settings.php"
            PROJECTS = "$baseURL/reg/projects.php"
            EMPLOYEES = "$baseURL/reg/employees.php"
            HOURTYPES = "$baseURL/reg/hourtypes.php"
            WORKTYPES = "$baseURL/reg/worktypes.php"
            PDFPREVIEW = "$baseURL/getworkorders/preview.php"
            PAYMENTMETHODS = "$baseURL/reg/paymentmethods.php"
            CUSTOM_FIELDS = "$baseURL/reg/custom_fields.php"
            FIELDS = "$baseURL/reg/fields.php"
            CLIENT_INFO = "$baseURL/clist/client_info.php"
            TRAVEL = "$baseURL/trace/distance.php"
            WORKSTATUS = "$baseURL/reg/workstatusses.php"
            IMAGE_UPLOAD = "$baseURL/images/upload.php"
            SOLUTIONS = "$baseURL/reg/solutions.php"
            ERRORS = "$baseURL/reg/errors.php"
            SNIPPETS = "$baseURL/reg/snippets.php"
            MATERIALTYPES = "$baseURL/reg/material_types.php"
            PRIORITIES = "$baseURL/reg/priorities.php"
            CONTACTS = "$baseURL/clist/contacts.php"
            ADDRESSES = "$baseURL/clist/addresses.php"
            SYNC_CONTACT = "$baseURL/clist/sync_contact.php"
            SYNC_ADDRESS = "$baseURL/clist/sync_address.php"
            GET_NOTES = "$baseURL/notes/get_notes.php"
            ADD_NOTE = "$baseURL/notes/add_note.php"
            SYNC_ORDERNRS = "$baseURL/getworkorders/sync_ordernr.php"
            HOURS_ADD = "$baseURL/hours/add_hours.php"
            HOURS_GET = "$baseURL/hours/get_hours.php"
            HOURS_PENDING_GET = "$baseURL/hours/get_pending_hours.php"
            HOURS_SCHEDULE = "$baseURL/hours/get_schedule.php"
            HOURS_SETTINGS = "$baseURL/hours/hours_settings.php"
            HOURS_UPDATE = "$baseURL/hours/update_hours.php"
            HOURS_DELETE = "$baseURL/hours/delete_hour.php"
            HOURS_UPDATE_STATUS = "$baseURL/hours/update_hours_status.php"
            SHADOW_PLANNING_GET = "$baseURL/shadowplanning/get.php"
            SHADOW_PLANNING_PUT = "$baseURL/shadowplanning/put.php"
            HISTORY = "$baseURL/clist/history.php"
            SKILLS = "$baseURL/reg/skills.php"
            EXPENSES_ADD = "$baseURL/expenses/add_expenses.php"
            EXPENSES_UPDATE = "$baseURL/expenses/update_expenses.php"
            EXPENSES_GET = "$baseURL/expenses/get_expenses.php"
            EXPENSES_DELETE = "$baseURL/expenses/delete_expense.php"
            VAT = "$baseURL/reg/vat.php"
            TRAVEL_ADD = "$baseURL/travel/add_travel.php"
            TRAVEL_GET = "$baseURL/travel/get_travel.php"
            TRAVEL_UPDATE = "$baseURL/travel/update_travel.php"
            TRAVEL_DELETE = "$baseURL/travel/delete_travel.php"
            EMP_CERTS = "$baseURL/reg/certs.php"
            FLOWS = "$baseURL/flow/flows.php"
            KTO = "$baseURL/updateworkorder/kto.php"
            RETRIEVE_TASKS = "$baseURL/tasks/index.php"
            SYNC_TASKS = "$baseURL/tasks/sync_task.php"
            RETRIEVE_TASKS_CATEGORIES = "$baseURL/tasks/task_categories.php"
            RETRIEVE_TOPFORMS_TEMPLATES = "$baseURL/reg/templates.php"
            RETRIEVE_NOTES = "$baseURL/getworkorders/daysoff.php"
        }
    }

    /**
     * Persists only the flag, using a synchronous commit. Unlike setDebugMode, it leaves every
     * endpoint URL as it is, so the new flag takes effect only when something rebuilds or rewrites
     * the URLs.
     */
    fun setDebugModeStatus(context: Context, debugEnabled: Boolean) {
        context.getSharedPreferences("DebugSettings", Context.MODE_PRIVATE).edit()
            .putBoolean("isDebug", debugEnabled).commit()
    }

    @JvmStatic
    fun setDebugMode(context: Context, debugEnabled: Boolean) {
        // Writes the flag synchronously before any URL is rewritten, so isDebugEnabled already
        // reports the new value while the rewrite runs.
        context.getSharedPreferences("DebugSettings", Context.MODE_PRIVATE).edit()
            .putBoolean("isDebug", debugEnabled).commit()

        // replaceWithEnvironment indexes the text after "API/" and throws when the marker is
        // missing, as it is in "". Only GETFORMS is checked, on the assumption that
        // refreshEndpoints fills all fields together.
        if (GETFORMS.isEmpty()) refreshEndpoints()

        // Each field is rewritten from its own current value. Only the part from "API/" onward
        // survives, so repeated calls swap the base again rather than stacking bases.
        GETFORMS = replaceWithEnvironment(GETFORMS, debugEnabled)
        WORKORDER = replaceWithEnvironment(WORKORDER, debugEnabled)
        UPDATEWORKORDER = replaceWithEnvironment(UPDATEWORKORDER, debugEnabled)
        MATERIAL = replaceWithEnvironment(MATERIAL, debugEnabled)
        CLIENTS = replaceWithEnvironment(CLIENTS, debugEnabled)
        CLIENTS_SYNC = replaceWithEnvironment(CLIENTS_SYNC, debugEnabled)
        REGISTER = replaceWithEnvironment(REGISTER, debugEnabled)
        TRACKTRACE = replaceWithEnvironment(TRACKTRACE, debugEnabled)
        GETWORKORDERS = replaceWithEnvironment(GETWORKORDERS, debugEnabled)
        INFO = replaceWithEnvironment(INFO, debugEnabled)
        CURRENTVERSION = replaceWithEnvironment(CURRENTVERSION, debugEnabled)
        SYNC = replaceWithEnvironment(SYNC, debugEnabled)
        DATA = replaceWithEnvironment(DATA, debugEnabled)
        TABLET_SETTINGS = replaceWithEnvironment(TABLET_SETTINGS, debugEnabled)
        PROJECTS = replaceWithEnvironment(PROJECTS, debugEnabled)
        EMPLOYEES = replaceWithEnvironment(EMPLOYEES, debugEnabled)
        HOURTYPES = replaceWithEnvironment(HOURTYPES, debugEnabled)
        WORKTYPES = replaceWithEnvironment(WORKTYPES, debugEnabled)
        WAREHOUSES = replaceWithEnvironment(WAREHOUSES, debugEnabled)
        PAYMENTMETHODS = replaceWithEnvironment(PAYMENTMETHODS, debugEnabled)
        CLIENT_INFO = replaceWithEnvironment(CLIENT_INFO, debugEnabled)
        MAPS = replaceWithEnvironment(MAPS, debugEnabled)
        TRAVEL = replaceWithEnvironment(TRAVEL, debugEnabled)
        OBJECTS = replaceWithEnvironment(OBJECTS, debugEnabled)
        WORKSTATUS = replaceWithEnvironment(WORKSTATUS, debugEnabled)
        REGISTER_PUSH = replaceWithEnvironment(REGISTER_PUSH, debugEnabled)
        SAVEWORKORDER = replaceWithEnvironment(SAVEWORKORDER, debugEnabled)
        SAVEWORKORDERSTATUS = replaceWithEnvironment(SAVEWORKORDERSTATUS, debugEnabled)
        SAVENEWWORKORDER = replaceWithEnvironment(SAVENEWWORKORDER, debugEnabled)
        WORKSHEET_UPDATE = replaceWithEnvironment(WORKSHEET_UPDATE, debugEnabled)
        WORKSHEET_COMPLETE = replaceWithEnvironment(WORKSHEET_COMPLETE, debugEnabled)
        UPDATE_OBJECTS = replaceWithEnvironment(UPDATE_OBJECTS, debugEnabled)
        UPDATE_OBJECT_PART = replaceWithEnvironment(UPDATE_OBJECT_PART, debugEnabled)
        PDFPREVIEW = replaceWithEnvironment(PDFPREVIEW, debugEnabled)
        SKILLS = replaceWithEnvironment(SKILLS, debugEnabled)
        CUSTOM_FIELDS = replaceWithEnvironment(CUSTOM_FIELDS, debugEnabled)
        FIELDS = replaceWithEnvironment(FIELDS, debugEnabled)
        MATERIAL_CATEGORIES = replaceWithEnvironment(MATERIAL_CATEGORIES, debugEnabled)
        CATEGORIES = replaceWithEnvironment(CATEGORIES, debugEnabled)
        SOLUTIONS = replaceWithEnvironment(SOLUTIONS, debugEnabled)
        ERRORS = replaceWithEnvironment(ERRORS, debugEnabled)
        SNIPPETS = replaceWithEnvironment(SNIPPETS, debugEnabled)
        PRIORITIES = replaceWithEnvironment(PRIORITIES, debugEnabled)
        AUTH2 = replaceWithEnvironment(AUTH2, debugEnabled)
        AUTHENTICATION = replaceWithEnvironment(AUTHENTICATION, debugEnabled)
        LOGIN_LINK = replaceWithEnvironment(LOGIN_LINK, debugEnabled)
        SYNC_ORDERNRS = replaceWithEnvironment(SYNC_ORDERNRS, debugEnabled)
        HOURS_ADD = replaceWithEnvironment(HOURS_ADD, debugEnabled)
        HOURS_GET = replaceWithEnvironment(HOURS_GET, debugEnabled)
        HOURS_SCHEDULE = replaceWithEnvironment(HOURS_SCHEDULE, debugEnabled)
        HOURS_SETTINGS = replaceWithEnvironment(HOURS_SETTINGS, debugEnabled)
        HOURS_UPDATE = replaceWithEnvironment(HOURS_UPDATE, debugEnabled)
        HOURS_UPDATE_STATUS = replaceWithEnvironment(HOURS_UPDATE_STATUS, debugEnabled)
        HOURS_DELETE = replaceWithEnvironment(HOURS_DELETE, debugEnabled)
        EXPENSES_ADD = replaceWithEnvironment(EXPENSES_ADD, debugEnabled)
        EXPENSES_UPDATE = replaceWithEnvironment(EXPENSES_UPDATE, debugEnabled)
        EXPENSES_GET = replaceWithEnvironment(EXPENSES_GET, debugEnabled)
        EXPENSES_DELETE = replaceWithEnvironment(EXPENSES_DELETE, debugEnabled)
        TRAVEL_ADD = replaceWithEnvironment(TRAVEL_ADD, debugEnabled)
        TRAVEL_UPDATE = replaceWithEnvironment(TRAVEL_UPDATE, debugEnabled)
        TRAVEL_GET = replaceWithEnvironment(TRAVEL_GET, debugEnabled)
        TRAVEL_DELETE = replaceWithEnvironment(TRAVEL_DELETE, debugEnabled)
        FLOWS = replaceWithEnvironment(FLOWS, debugEnabled)
        SHADOW_PLANNING_GET = replaceWithEnvironment(SHADOW_PLANNING_GET, debugEnabled)
        SHADOW_PLANNING_PUT = replaceWithEnvironment(SHADOW_PLANNING_PUT, debugEnabled)
        MATERIALTYPES = replaceWithEnvironment(MATERIALTYPES, debugEnabled)
        SETFLAGGED = replaceWithEnvironment(SETFLAGGED, debugEnabled)
        KTO = replaceWithEnvironment(KTO, debugEnabled)
        INVOICING_GET_INVOICE = replaceWithEnvironment(INVOICING_GET_INVOICE, debugEnabled)
        INVOICING_GENERATE = replaceWithEnvironment(INVOICING_GENERATE, debugEnabled)
        INVOICING_ADD_LINE = replaceWithEnvironment(INVOICING_ADD_LINE, debugEnabled)
        INVOICING_SEND_INVOICE = replaceWithEnvironment(INVOICING_SEND_INVOICE, debugEnabled)
        INVOICING_ADD_TRANSACTION = replaceWithEnvironment(INVOICING_ADD_TRANSACTION, debugEnabled)
        OBJECTS_DOCUMENTS = replaceWithEnvironment(OBJECTS_DOCUMENTS, debugEnabled)
        OBJECTS_HISTORY = replaceWithEnvironment(OBJECTS_HISTORY, debugEnabled)
        ADD_OBJECT = replaceWithEnvironment(ADD_OBJECT, debugEnabled)
        WAREHOUSE_ARTICLE = replaceWithEnvironment(WAREHOUSE_ARTICLE, debugEnabled)
        GETSHADOWWORKORDERS = replaceWithEnvironment(GETSHADOWWORKORDERS, debugEnabled)
        CONTACTS = replaceWithEnvironment(CONTACTS, debugEnabled)
        ADDRESSES = replaceWithEnvironment(ADDRESSES, debugEnabled)
        SYNC_CONTACT = replaceWithEnvironment(SYNC_CONTACT, debugEnabled)
        SYNC_ADDRESS = replaceWithEnvironment(SYNC_ADDRESS, debugEnabled)
        GET_NOTES = replaceWithEnvironment(GET_NOTES, debugEnabled)
        ADD_NOTE = replaceWithEnvironment(ADD_NOTE, debugEnabled)
        HISTORY = replaceWithEnvironment(HISTORY, debugEnabled)
        VAT = replaceWithEnvironment(VAT, debugEnabled)
        EMP_CERTS = replaceWithEnvironment(EMP_CERTS, debugEnabled)
        // Fields not listed above, such as IMAGE_UPLOAD, HOURS_PENDING_GET,
        // INVOICING_TRANSACTION_TYPES, RETRIEVE_TASKS, SYNC_TASKS, RETRIEVE_TASKS_CATEGORIES and
        // RETRIEVE_NOTES, keep whatever base refreshEndpoints last gave them.
        RETRIEVE_TOPFORMS_TEMPLATES = replaceWithEnvironment(RETRIEVE_TOPFORMS_TEMPLATES, debugEnabled)
    }

    fun setDevelopmentMode(context: Context, debugEnabled: Boolean) {
        // This updates memory first, so the setDebugMode call below sees the new environment even
        // though the persisted write is asynchronous.
        ACTIVE_ENVIRONMENT = environments.OUTSMART_DEVELOPMENT.name
        // The write uses ApplicationContextProvider's context rather than the context parameter,
        // and apply queues it to disk asynchronously. The passed context is used only for the
        // debug flag inside setDebugMode.
        ApplicationContextProvider.getContext().getSharedPreferences(
            "DebugSettings",
            Context.MODE_PRIVATE
        ).edit()
            .putString("ActiveEnvironment", environments.OUTSMART_DEVELOPMENT.name).apply()
        // setDebugMode does not call refreshEndpoints unless GETFORMS is empty. The new
        // environment therefore reaches the rewritten fields only when debugEnabled is true; with
        // false, they all take the production entry's base.
        setDebugMode(context, debugEnabled)
    }

    /**
     * Follows the same three steps as setDevelopmentMode, storing the OUTSMART_DEVELOPMENT_AWS
     * name instead.
     */
    fun setDevelopmentAWSMode(context: Context, debugEnabled: Boolean) {
        ACTIVE_ENVIRONMENT = environments.OUTSMART_DEVELOPMENT_AWS.name
        ApplicationContextProvider.getContext().getSharedPreferences(
            "DebugSettings",
            Context.MODE_PRIVATE
        ).edit()
            .putString("ActiveEnvironment", environments.OUTSMART_DEVELOPMENT_AWS.name).apply()
        setDebugMode(context, debugEnabled)
    }

    /**
     * Follows the same three steps as setDevelopmentMode, storing the OUTSMART_STAGING name; the
     * QA base is used only when debugEnabled is true.
     */
    fun setStagingMode(context: Context, debugEnabled: Boolean) {
        ACTIVE_ENVIRONMENT = environments.OUTSMART_STAGING.name
        ApplicationContextProvider.getContext().getSharedPreferences(
            "DebugSettings",
            Context.MODE_PRIVATE
        ).edit()
            .putString("ActiveEnvironment", environments.OUTSMART_STAGING.name).apply()
        setDebugMode(context, debugEnabled)
    }

    /**
     * Follows the same steps, storing OUTSMART_STAGING_AWS; that name needs an AppConfig entry
     * with the same code for getEnvironmentAppConfig to find it.
     */
    fun setStagingAWSMode(context: Context, debugEnabled: Boolean) {
        ACTIVE_ENVIRONMENT = environments.OUTSMART_STAGING_AWS.name
        ApplicationContextProvider.getContext().getSharedPreferences(
            "DebugSettings",
            Context.MODE_PRIVATE
        ).edit()
            .putString("ActiveEnvironment", environments.OUTSMART_STAGING_AWS.name).apply()
        setDebugMode(context, debugEnabled)
    }

    /**
     * Stores the production name. With debugEnabled false, the rewritten fields take the
     * production entry's production base, which is the same entry that replaceWithEnvironment
     * always uses for false.
     */
    fun setProductionMode(context: Context, debugEnabled: Boolean) {
        ACTIVE_ENVIRONMENT = environments.OUTSMART_PRODUCTION.name
        ApplicationContextProvider.getContext().getSharedPreferences(
            "DebugSettings",
            Context.MODE_PRIVATE
        )
            .edit().putString(
                "ActiveEnvironment",
                environments.OUTSMART_PRODUCTION.name
            )
            .apply()
        setDebugMode(context, debugEnabled)
    }

    /**
     * Follows the same steps, storing OUTSMART_PRODUCTION_AWS. With debugEnabled false, the
     * rewritten fields still use the OUTSMART_PRODUCTION entry, not this one.
     */
    fun setProductionAWSMode(context: Context, debugEnabled: Boolean) {
        ACTIVE_ENVIRONMENT = environments.OUTSMART_PRODUCTION_AWS.name
        ApplicationContextProvider.getContext().getSharedPreferences(
            "DebugSettings",
            Context.MODE_PRIVATE
        )
            .edit().putString(
                "ActiveEnvironment",
                environments.OUTSMART_PRODUCTION_AWS.name
            )
            .apply()
        setDebugMode(context, debugEnabled)
    }



    /**
     * The constant names are both persisted under "ActiveEnvironment" and compared with
     * AppConfig.code. Renaming a constant breaks the match with stored values and with config
     * entries.
     */
    private enum class environments {
        OUTSMART_PRODUCTION,
        OUTSMART_STAGING,
        OUTSMART_DEVELOPMENT,
        OUTSMART_PRODUCTION_AWS,
        OUTSMART_STAGING_AWS,
        OUTSMART_DEVELOPMENT_AWS
    }

    private fun replaceWithStaging(url: String, value: Boolean): String {
        val endpoint = API + url.split(API)[1]

        return when (value) {
            true -> {
                val appConfig = getEnvironmentAppConfig(environments.OUTSMART_STAGING.name)
                "" + appConfig?.getBaseQaUrl() + endpoint
            }
            else -> {
                val appConfig = getEnvironmentAppConfig(environments.OUTSMART_PRODUCTION.name)
                "" + appConfig?.getBasePrdUrl() + endpoint
            }
        }
    }

    // Swaps the base of an endpoint URL for the QA base of the active environment, or the production base
    private fun replaceWithEnvironment(
        url: String,
        value: Boolean
    ): String {
        val endpoint = API + url.split(API)[1]

        return when (value) {
            true -> {
                // The value is copied to a local so the nullable field is read once. When it is
                // null, no config is looked up.
                val activeEnvironment = ACTIVE_ENVIRONMENT
                val appConfig: AppConfig? = activeEnvironment?.let {
                    getEnvironmentAppConfig(
                        it
                    )
                }
                "" + appConfig?.getBaseQaUrl() + endpoint
            }
            else -> {
                // Unlike the true branch, this one ignores ACTIVE_ENVIRONMENT and always looks up
                // the OUTSMART_PRODUCTION entry.
                val appConfig = getEnvironmentAppConfig(environments.OUTSMART_PRODUCTION.name)
                "" + appConfig?.getBasePrdUrl() + endpoint
            }
        }
    }

    /**
     * Appends a query string that starts with "?", so the endpoint passed in must not already
     * carry query parameters. The DEVICEID and CUID values come from MainActivity.helper's getUDID
     * and getBedrijfsID at call time.
     */
    private fun baseUrl(endpoint: String): String =
        endpoint + "?DEVICEID=" + MainActivity.helper.getUDID() + "&CUID=" + MainActivity.helper.getBedrijfsID()

    /**
     * The location query is concatenated with no separator of its own. Any "&" must come from what
     * LocationHelper.getLocationQuery returns.
     */
    fun baseUrlWithLocation(endpoint: String): String =
        baseUrl(endpoint) + LocationHelper.getLocationQuery(MyApplication.getAppContext())

    /**
     * Does a linear scan of the whole list. It returns null when no entry's code equals the given
     * name, and the last match when several do.
     */
    private fun getEnvironmentAppConfig(environment: String): AppConfig? {
        var output: AppConfig? = null

        // Reads the object's property explicitly, since callers in replaceWithEnvironment shadow
        // the name appConfig with a local.
        UrlManager.appConfig.forEach {
            if (it.code == environment) {
                output = it
            }
        }

        // Logs the chosen url, or "null" when nothing matched, under the API-URL tag on every
        // lookup.
        Log.d("API-URL", "${output?.url}")

        return output
    }

    const val TESTO_CERTIFICATES = "http://integrations.acme.example/testo/certificates"



    @JvmField var REGISTER: String = ""
    @JvmField var AUTH2: String = ""
    @JvmField var AUTHENTICATION: String = ""
    @JvmField var LOGIN_LINK: String = ""
    @JvmField var INVOICING_GET_INVOICE: String = ""
    @JvmField var INVOICING_TRANSACTION_TYPES: String = ""
    @JvmField var INVOICING_GENERATE: String = ""
    @JvmField var INVOICING_ADD_LINE: String = ""
    @JvmField var INVOICING_SEND_INVOICE: String = ""
    @JvmField var INVOICING_ADD_TRANSACTION: String = ""
    @JvmField var OBJECTS_DOCUMENTS: String = ""
    @JvmField var OBJECTS_HISTORY: String = ""
    @JvmField var OBJECTS: String = ""
    @JvmField var UPDATE_OBJECTS: String = ""
    @JvmField var UPDATE_OBJECT_PART: String = ""
    @JvmField var ADD_OBJECT: String = ""
    @JvmField var GETFORMS: String = ""
    @JvmField var WORKORDER: String = ""
    @JvmField var UPDATEWORKORDER: String = ""
    @JvmField var WORKSHEET_UPDATE: String = ""
    @JvmField var WORKSHEET_COMPLETE: String = ""
    @JvmField var SETFLAGGED: String = ""
    @JvmField var SAVEWORKORDER: String = ""
    @JvmField var SAVENEWWORKORDER: String = ""
    @JvmField var SAVEWORKORDERSTATUS: String = ""
    @JvmField var MATERIAL: String = ""
    @JvmField var MATERIAL_CATEGORIES: String = ""
    @JvmField var WAREHOUSES: String = ""
    @JvmField var WAREHOUSE_ARTICLE: String = ""
    @JvmField var CATEGORIES: String = ""
    @JvmField var CLIENTS: String = ""
    @JvmField var CLIENTS_SYNC: String = ""
    @JvmField var REGISTER_PUSH: String = ""
    @JvmField var TRACKTRACE: String = ""
    @JvmField var GETWORKORDERS: String = ""
    @JvmField var GETSHADOWWORKORDERS: String = ""
    @JvmField var MAPS: String = ""
    @JvmField var INFO: String = ""
    @JvmField var CURRENTVERSION: String = ""
    @JvmField var SYNC: String = ""
    @JvmField var DATA: String = ""
    @JvmField var TABLET_SETTINGS: String = ""
    @JvmField var PROJECTS: String = ""
    @JvmField var EMPLOYEES: String = ""
    @JvmField var HOURTYPES: String = ""
    @JvmField var WORKTYPES: String = ""
    @JvmField var PDFPREVIEW: String = ""
    @JvmField var PAYMENTMETHODS: String = ""
    @JvmField var CUSTOM_FIELDS: String = ""
    @JvmField var FIELDS: String = ""
    @JvmField var CLIENT_INFO: String = ""
    @JvmField var TRAVEL: String = ""
    @JvmField var WORKSTATUS: String = ""
    @JvmField var IMAGE_UPLOAD: String = ""
    @JvmField var SOLUTIONS: String = ""
    @JvmField var ERRORS: String = ""
    @JvmField var SNIPPETS: String = ""
    @JvmField var MATERIALTYPES: String = ""
    @JvmField var PRIORITIES: String = ""
    @JvmField var CONTACTS: String = ""
    @JvmField var ADDRESSES: String = ""
    @JvmField var SYNC_CONTACT: String = ""
    @JvmField var SYNC_ADDRESS: String = ""
    @JvmField var GET_NOTES: String = ""
    @JvmField var ADD_NOTE: String = ""
    @JvmField var SYNC_ORDERNRS: String = ""
    @JvmField var HOURS_ADD: String = ""
    @JvmField var HOURS_GET: String = ""
    @JvmField var HOURS_PENDING_GET: String = ""
    @JvmField var HOURS_SCHEDULE: String = ""
    @JvmField var HOURS_SETTINGS: String = ""
    @JvmField var HOURS_UPDATE: String = ""
    @JvmField var HOURS_DELETE: String = ""
    @JvmField var HOURS_UPDATE_STATUS: String = ""
    @JvmField var SHADOW_PLANNING_GET: String = ""
    @JvmField var SHADOW_PLANNING_PUT: String = ""
    @JvmField var HISTORY: String = ""
    @JvmField var SKILLS: String = ""
    @JvmField var EXPENSES_ADD: String = ""
    @JvmField var EXPENSES_UPDATE: String = ""
    @JvmField var EXPENSES_GET: String = ""
    @JvmField var EXPENSES_DELETE: String = ""
    @JvmField var VAT: String = ""
    @JvmField var TRAVEL_ADD: String = ""
    @JvmField var TRAVEL_GET: String = ""
    @JvmField var TRAVEL_UPDATE: String = ""
    @JvmField var TRAVEL_DELETE: String = ""
    @JvmField var EMP_CERTS: String = ""
    @JvmField var FLOWS: String = ""
    @JvmField var KTO: String = ""
    @JvmField var RETRIEVE_TASKS: String = ""
    @JvmField var SYNC_TASKS: String = ""
    @JvmField var RETRIEVE_TASKS_CATEGORIES: String = ""
    @JvmField var RETRIEVE_TOPFORMS_TEMPLATES: String = ""
    @JvmField var RETRIEVE_NOTES: String = ""

    // Runs after the endpoint initializers above, so the built URLs are not reset to empty.
    init {
        refreshEndpoints()
    }
}
