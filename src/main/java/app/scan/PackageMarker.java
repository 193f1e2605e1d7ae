package app.scan;

/**
 * Marker class for the scan package.
 */
public final class PackageMarker {
}
