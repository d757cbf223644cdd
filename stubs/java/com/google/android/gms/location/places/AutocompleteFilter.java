// Stand-in for Google Play services (a device service, not rebuilt): a filter on autocomplete results (no options are used).
package com.google.android.gms.location.places;

public final class AutocompleteFilter {
}
