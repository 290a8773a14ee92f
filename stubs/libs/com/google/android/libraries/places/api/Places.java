// Stand-in for the Places SDK (com.google.android.libraries.places), written from the app's calls.
// Host stand-in: there is no Places service; a place id is the address text the search offered, so a fetch answers it as the address.
package com.google.android.libraries.places.api;

import android.content.Context;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.api.net.FetchPlaceRequest;
import com.google.android.libraries.places.api.net.FetchPlaceResponse;
import com.google.android.libraries.places.api.net.PlacesClient;

public final class Places {
    private static String apiKey;

    private Places() {}

    public static synchronized void initialize(Context context, String key) {
        if (key == null || key.isEmpty()) throw new IllegalArgumentException("API key must not be empty");
        apiKey = key;
    }

    public static synchronized PlacesClient createClient(Context context) {
        if (apiKey == null) throw new IllegalStateException("Places must be initialized first");
        return new PlacesClient() {
            @Override public Task<FetchPlaceResponse> fetchPlace(FetchPlaceRequest request) {
                return Tasks.forResult(FetchPlaceResponse.newInstance(new Place() {
                    @Override public String getAddress() { return request.getPlaceId(); }
                }));
            }
        };
    }
}
