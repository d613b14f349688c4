package com.htc.viveglass.sdk.simulator;

/**
 * Class to hold resource identifiers for the current project.
 */
public final class R {

    private R() {
        // Prevent instantiation
    }

    public static final class drawable {

        public static int bg_inner_container = 0x7f08011c;
        public static int bg_row_item = 0x7f080126;
        public static int bg_simulator_card = 0x7f080127;
        public static int button_shape_blue = 0x7f0801b2;
        public static int button_shape_gray = 0x7f0801b3;
        public static int button_shape_green = 0x7f0801b4;
        public static int button_shape_red = 0x7f0801b5;
        public static int button_shape_yellow = 0x7f0801b6;
        public static int simulator_action_button = 0x7f08065f;
        public static int simulator_camera_button = 0x7f080660;
        public static int simulator_glasses = 0x7f080661;
        public static int simulator_power = 0x7f080662;

        private drawable() {
            // Prevent instantiation
        }
    }

    public static final class id {

        public static int btnAI = 0x7f0a0127;
        public static int btnClose = 0x7f0a0129;
        public static int btnPower = 0x7f0a012c;
        public static int btnPutOnOff = 0x7f0a012d;
        public static int control = 0x7f0a01d0;
        public static int divider = 0x7f0a021c;
        public static int glasses_wear = 0x7f0a02d7;
        public static int power = 0x7f0a0678;
        public static int tvTitle = 0x7f0a0900;

        private id() {
            // Prevent instantiation
        }
    }

    public static final class layout {

        public static int dialog_simulator = 0x7f0d007f;

        private layout() {
            // Prevent instantiation
        }
    }

    public static final class raw {

        public static int audio_sample = 0x7f110000;
        public static int image_sample = 0x7f110006;
        public static int video_sample = 0x7f110008;

        private raw() {
            // Prevent instantiation
        }
    }

    public static final class string {

        public static int power_off = 0x7f12036f;
        public static int power_on = 0x7f120370;
        public static int put_on = 0x7f12037c;
        public static int take_off = 0x7f1204b5;

        private string() {
            // Prevent instantiation
        }
    }
}
