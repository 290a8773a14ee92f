// Stand-in for PlacesAutoComplete (in.madapps.placesautocomplete), written from the app's calls.
package `in`.madapps.placesautocomplete.model

data class Place(val id: String, val description: String) {
    override fun toString(): String = description
}
