// Stands in for zbar (the native barcode library, which no registry serves): a small replacement
// that decodes with zxing. Only the members QRCodeActivity uses are here.
package net.sourceforge.zbar;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.ArrayList;
import java.util.List;

/**
 * Scans a grey frame with zxing's MultiFormatReader. zxing finds at most one code per frame, so a
 * scan reports 0 or 1 symbols; getResults returns those of the last scan.
 */
public class ImageScanner {
    private MultiFormatReader m_reader = new MultiFormatReader();
    private SymbolSet m_results = new SymbolSet(new ArrayList<Symbol>());

    public ImageScanner() {
    }

    /**
     * Accepted and ignored: zbar's scan densities have no zxing counterpart.
     */
    public void setConfig(int symbol, int config, int value) {
    }

    /**
     * Returns the number of symbols found in the image.
     */
    public int scanImage(Image image) {
        List<Symbol> symbols = new ArrayList<Symbol>();
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(image.m_data,
                image.m_width, image.m_height, 0, 0, image.m_width, image.m_height, false);
        try {
            Result result = m_reader.decode(new BinaryBitmap(new HybridBinarizer(source)));
            symbols.add(new Symbol(result.getText()));
        } catch (ReaderException e) {
            // no code in this frame
        }
        m_results = new SymbolSet(symbols);
        return symbols.size();
    }

    public SymbolSet getResults() {
        return m_results;
    }
}
