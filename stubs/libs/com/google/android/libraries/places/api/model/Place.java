// Stand-in for the Places SDK (com.google.android.libraries.places), written from the app's calls.
package com.google.android.libraries.places.api.model;

public abstract class Place {
    public enum Field { ID, NAME, ADDRESS, ADDRESS_COMPONENTS }

    public abstract String getAddress();
}
