// Stand-in for Google Play services' Api (not served here): names an API that a client adds.
package com.google.android.gms.common.api;

public final class Api {
}
