/*
 * Reads the luminance of a rectangle inside a full YUYV frame without copying the frame. getRow
 * reads every second byte, starting at the crop's top-left corner. For example, with dataWidth
 * 640, left 10, top 2 and y 1, the offset is ((3*640)+10)*2 = 3860, and pixel x comes from byte
 * 3860+2x. A crop shares the same array and adds its offsets to this source's own.
 */
package com.cydara.cueme.barcode.provider.zxing;

import com.google.zxing.LuminanceSource;

/**
 * The luminance of a crop of an interleaved YUV 4:2:2 (YUYV, "yuv422i-yuyv") preview frame: each
 * pixel takes two bytes and its Y byte comes first.
 */
final class InterleavedYUV422LuminanceSource extends LuminanceSource {

    private final byte[] yuvData;
    private final int    dataWidth;
    private final int    dataHeight;
    private final int    left;
    private final int    top;

    public InterleavedYUV422LuminanceSource(byte[] yuvData, int dataWidth, int dataHeight, int left, int top, int width, int height) {
        super(width, height);
        // A rectangle that runs past the frame's right or bottom edge is rejected.
        if (left + width > dataWidth || top + height > dataHeight) {
            throw new IllegalArgumentException("Crop rectangle does not fit within image data.");
        }
        this.yuvData = yuvData;
        this.dataWidth = dataWidth;
        this.dataHeight = dataHeight;
        this.left = left;
        this.top = top;
    }

    @Override
    public byte[] getRow(int y, byte[] row) {
        if (y < 0 || y >= getHeight()) {
            throw new IllegalArgumentException("Requested row is outside the image: " + y);
        }
        int width = getWidth();
        // A caller's buffer is reused when it is large enough, so the returned array may be longer
        // than width.
        if (row == null || row.length < width) {
            row = new byte[width];
        }
        int offset = ((top + y) * dataWidth + left) * 2;
        for (int x = 0; x < width; x++) {
            row[x] = yuvData[offset + x * 2];
        }
        return row;
    }

    @Override
    public byte[] getMatrix() {
        int width = getWidth();
        int height = getHeight();
        byte[] matrix = new byte[width * height];
        // A single row buffer serves every row and is copied into the matrix each time.
        byte[] row = new byte[width];
        for (int y = 0; y < height; y++) {
            System.arraycopy(getRow(y, row), 0, matrix, y * width, width);
        }
        return matrix;
    }

    @Override
    public boolean isCropSupported() {
        return true;
    }

    @Override
    public LuminanceSource crop(int left, int top, int width, int height) {
        // The crop's coordinates are relative to this crop; the constructor checks the sum against
        // the full frame.
        return new InterleavedYUV422LuminanceSource(yuvData, dataWidth, dataHeight, this.left + left, this.top + top, width, height);
    }
}
