// Stands in for zbar (the native barcode library, which no registry serves): a small replacement
// that decodes with zxing. Only the members QRCodeActivity uses are here.
package net.sourceforge.zbar;

/**
 * One camera frame to scan. For the "Y800" format the data is a grey plane of width x height
 * bytes, one per pixel; a longer buffer (the camera's NV21 frame, grey plane first) reads the same.
 */
public class Image {
    int m_width;
    int m_height;
    String m_format;
    byte[] m_data;

    public Image(int width, int height, String format) {
        m_width = width;
        m_height = height;
        m_format = format;
    }

    public void setData(byte[] data) {
        m_data = data;
    }
}
