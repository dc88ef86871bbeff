/*
 * Marker annotation with no members, used on values that may be null.
 */
package com.torronix.nullability;

public @interface Nullable {
}
