package com.cydara.cueme.platform.camera;

/**
 * Wrapper class for Resources in CameraSDK modules.
 */
public final class R {
    private R() {}

    public static final class string {
        private string() {}

        public static final int app_name = 0x7f0c0027;
    }

    public static final class drawable {
        private drawable() {}

        public static final int camera_arrow_back_white_24 = 0x7f070063;
        public static final int camera_info_white_24 = 0x7f070064;
        public static final int camerashutter = 0x7f070065;
        public static final int camerashutter_active = 0x7f070066;
        public static final int close = 0x7f070067;
        public static final int flash_auto = 0x7f070081;
        public static final int flash_off = 0x7f070082;
        public static final int flash_on = 0x7f070083;
        public static final int playback = 0x7f07009b;
        public static final int record_start = 0x7f07009d;
        public static final int record_stop = 0x7f07009e;
        public static final int barcode_camera_shutter = 0x7f07005d;
        public static final int barcode_camera_shutter_active = 0x7f07005e;
    }

    public static final class id {
        private id() {}

        public static final int shutter_icon_bar_id = com.chubb.esis.claimantportal.R.id.shutter_icon_bar_id;
        public static final int shutter_icon_id = com.chubb.esis.claimantportal.R.id.shutter_icon_id;
        public static final int toolbarRoot_id = com.chubb.esis.claimantportal.R.id.toolbarRoot_id;
        public static final int toolbar_id = com.chubb.esis.claimantportal.R.id.toolbar_id;
        public static final int toolbar_info_id = com.chubb.esis.claimantportal.R.id.toolbar_info_id;
        public static final int toolbar_close_id = com.chubb.esis.claimantportal.R.id.toolbar_close_id;
        public static final int toolbar_text_id = com.chubb.esis.claimantportal.R.id.toolbar_text_id;
        public static final int overlay_image_layout_id = com.chubb.esis.claimantportal.R.id.overlay_image_layout_id;
        public static final int overlay_image_id = com.chubb.esis.claimantportal.R.id.overlay_image_id;
    }
}
