// Stand-in for PlacesAutoComplete (in.madapps.placesautocomplete), written from the app's calls.
// Host stand-in: there is no Places web service, so a search offers the typed text as its one prediction.
package `in`.madapps.placesautocomplete

import android.content.Context
import `in`.madapps.placesautocomplete.model.Place

class PlaceAPI private constructor(val apiKey: String, val context: Context) {

    fun search(input: String): ArrayList<Place> = arrayListOf(Place(input.trim(), input.trim()))

    class Builder {
        private var apiKey: String? = null

        fun apiKey(apiKey: String): Builder = apply { this.apiKey = apiKey }

        fun build(context: Context): PlaceAPI =
            PlaceAPI(requireNotNull(apiKey?.takeIf { it.isNotEmpty() }) { "API key must be set" }, context.applicationContext ?: context)
    }
}
