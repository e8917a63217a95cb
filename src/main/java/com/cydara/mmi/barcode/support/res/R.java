package com.cydara.mmi.barcode.support.res;

/**
 * View ids the layout inflater gives the views of the scanner's XML layout (ZXingBarcodeUI.startRenderFromLayout).
 */
public final class R {
    private R() {}

    public static final class id {
        private id() {}

        public static final int barcode_view = com.chubb.esis.claimantportal.R.id.barcode_view;
        public static final int barcode_cancel = com.chubb.esis.claimantportal.R.id.barcode_cancel;
    }
}
