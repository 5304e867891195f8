package com.zalrazo.pixlui;

public final class R {
    private R() {
    }

    public static final class attr {
        public static final int _BorderColor = 2130968576;
        public static final int _BorderWidth = 2130968577;
        public static final int typeface = 2130969615;

        private attr() {
        }
    }

    public static final class id {
        public static final int _FontsExtraData = 2131296288;

        private id() {
        }
    }

    public static final class styleable {
        public static final int Fonts__BorderColor = 1;
        public static final int Fonts__BorderWidth = 2;
        public static final int[] Fonts = {16842903, 2130968576, 2130968577, 2130969615};
        public static final int Fonts_android_textStyle = 0;
        public static final int Fonts_typeface = 3;

        private styleable() {
        }
    }
}
