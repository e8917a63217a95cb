package com.cydara.mmi.barcode;

/**
 * Resources of the barcode scanner screen (res/drawable/barcode_*.png).
 */
public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}

        public static final int barcode_arrow_back_white_24 = com.chubb.esis.claimantportal.R.drawable.barcode_arrow_back_white_24;
        public static final int barcode_info_white_24 = com.chubb.esis.claimantportal.R.drawable.barcode_info_white_24;
        public static final int barcode_camera_shutter = com.chubb.esis.claimantportal.R.drawable.barcode_camera_shutter;
        public static final int barcode_camera_shutter_active = com.chubb.esis.claimantportal.R.drawable.barcode_camera_shutter_active;
    }
}
