// Stands in for zbar (the native barcode library, which no registry serves): a small replacement
// that decodes with zxing. Only the members QRCodeActivity uses are here.
package net.sourceforge.zbar;

/**
 * Names of scanner settings. The scan densities say how many rows and columns zbar skips; the
 * zxing decoder looks at the whole frame, so ImageScanner accepts them without using them.
 */
public class Config {
    public static final int X_DENSITY = 1;
    public static final int Y_DENSITY = 2;
}
