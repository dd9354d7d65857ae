/*
 * Empty interface with no methods, usable only as a type tag.
 */
package me.weltator.android.service2;

public interface ServiceMarker {
}
