// Stands in for zbar (the native barcode library, which no registry serves): a small replacement
// that decodes with zxing. Only the members QRCodeActivity uses are here.
package net.sourceforge.zbar;

import java.util.Iterator;
import java.util.List;

/**
 * The codes found by the last scan.
 */
public class SymbolSet implements Iterable<Symbol> {
    private List<Symbol> m_symbols;

    SymbolSet(List<Symbol> symbols) {
        m_symbols = symbols;
    }

    @Override
    public Iterator<Symbol> iterator() {
        return m_symbols.iterator();
    }
}
