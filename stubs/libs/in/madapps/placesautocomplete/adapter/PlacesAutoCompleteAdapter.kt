// Stand-in for PlacesAutoComplete (in.madapps.placesautocomplete), written from the app's calls.
package `in`.madapps.placesautocomplete.adapter

import android.content.Context
import android.widget.ArrayAdapter
import android.widget.Filter
import android.widget.Filterable
import `in`.madapps.placesautocomplete.PlaceAPI
import `in`.madapps.placesautocomplete.model.Place

/**
 * Dropdown adapter whose filter sends non-blank typed text to PlaceAPI.search on a worker thread,
 * then lists the returned places by their description.
 */
class PlacesAutoCompleteAdapter(context: Context, private val placesApi: PlaceAPI) :
    ArrayAdapter<Place>(context, android.R.layout.simple_dropdown_item_1line), Filterable {
    private var results: List<Place> = emptyList()

    override fun getCount(): Int = results.size

    override fun getItem(position: Int): Place = results[position]

    override fun getFilter(): Filter = object : Filter() {
        override fun performFiltering(constraint: CharSequence?): FilterResults = FilterResults().apply {
            val found = if (constraint.isNullOrBlank()) emptyList() else placesApi.search(constraint.toString())
            values = found
            count = found.size
        }

        @Suppress("UNCHECKED_CAST")
        override fun publishResults(constraint: CharSequence?, filterResults: FilterResults?) {
            results = (filterResults?.values as? List<Place>) ?: emptyList()
            if (results.isNotEmpty()) notifyDataSetChanged() else notifyDataSetInvalidated()
        }

        override fun convertResultToString(resultValue: Any?): CharSequence = (resultValue as? Place)?.description ?: ""
    }
}
