// Stands in for zbar (the native barcode library, which no registry serves): a small replacement
// that decodes with zxing. Only the members QRCodeActivity uses are here.
package net.sourceforge.zbar;

/**
 * One decoded code: its text.
 */
public class Symbol {
    private String m_data;

    Symbol(String data) {
        m_data = data;
    }

    public String getData() {
        return m_data;
    }
}
