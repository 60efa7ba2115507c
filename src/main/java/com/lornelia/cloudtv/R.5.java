package com.lornelia.cloudtv;

public final class R {

    public static final class styleable {
        public static final int[] Banner = {
                0x7f01004e, 0x7f01004f, 0x7f010050, 0x7f010051,
                0x7f010052, 0x7f010053, 0x7f010054, 0x7f010055,
                0x7f010056, 0x7f010057, 0x7f010058, 0x7f010059
        };
        public static final int[] TvButton = {
                0x7f010000, 0x7f010001, 0x7f010002, 0x7f010003,
                0x7f010004, 0x7f010005, 0x7f010011, 0x7f010012,
                0x7f010015, 0x7f010016, 0x7f010019, 0x7f01001e,
                0x7f01001f, 0x7f010020, 0x7f010021, 0x7f010022,
                0x7f010023, 0x7f010024, 0x7f010025, 0x7f010026,
                0x7f010027
        };
        public static final int[] TvGallery = {
                0x7f010000, 0x7f010001, 0x7f010002, 0x7f010003,
                0x7f010004, 0x7f010005, 0x7f010011, 0x7f010012,
                0x7f010013, 0x7f010015, 0x7f010016, 0x7f010018,
                0x7f010019, 0x7f01001a, 0x7f01001b, 0x7f01001c,
                0x7f01001d, 0x7f01001e, 0x7f01001f, 0x7f010020,
                0x7f010021, 0x7f010022, 0x7f010023, 0x7f010024,
                0x7f010025, 0x7f010026, 0x7f010027, 0x7f01003c,
                0x7f01003e, 0x7f01003f, 0x7f01004c, 0x7f01004d
        };
        public static final int[] TvGridView = {
                0x7f010000, 0x7f010001, 0x7f010002, 0x7f010003,
                0x7f010004, 0x7f010005, 0x7f010011, 0x7f010012,
                0x7f010013, 0x7f010015, 0x7f010016, 0x7f010018,
                0x7f010019, 0x7f01001a, 0x7f01001b, 0x7f01001c,
                0x7f01001d, 0x7f01001e, 0x7f01001f, 0x7f010020,
                0x7f010021, 0x7f010022, 0x7f010023, 0x7f010024,
                0x7f010025, 0x7f010026, 0x7f010027, 0x7f01003a,
                0x7f01003c, 0x7f01003d, 0x7f01003e, 0x7f01003f,
                0x7f01004c, 0x7f01004d
        };
        public static final int[] TvHorizontalGridView = {
                0x7f010000, 0x7f010001, 0x7f010002, 0x7f010003,
                0x7f010004, 0x7f010005, 0x7f010011, 0x7f010012,
                0x7f010013, 0x7f010015, 0x7f010016, 0x7f010018,
                0x7f010019, 0x7f01001a, 0x7f01001b, 0x7f01001c,
                0x7f01001d, 0x7f01001e, 0x7f01001f, 0x7f010020,
                0x7f010021, 0x7f010022, 0x7f010023, 0x7f010024,
                0x7f010025, 0x7f010026, 0x7f010027, 0x7f01003b,
                0x7f01003c, 0x7f01003d, 0x7f01003e, 0x7f01003f,
                0x7f01004c, 0x7f01004d
        };
        public static final int[] TvListView = {
                0x7f010000, 0x7f010001, 0x7f010002, 0x7f010003,
                0x7f010004, 0x7f010005, 0x7f010011, 0x7f010012,
                0x7f010013, 0x7f010014, 0x7f010015, 0x7f010016,
                0x7f010019, 0x7f01001a, 0x7f01001b, 0x7f01001c,
                0x7f01001d, 0x7f01001e, 0x7f01001f, 0x7f010020,
                0x7f010021, 0x7f010022, 0x7f010023, 0x7f010024,
                0x7f010025, 0x7f010026, 0x7f010027, 0x7f01003d,
                0x7f01003e, 0x7f01003f, 0x7f01004c, 0x7f01004d
        };
        public static final int[] TvLoadingBar = {
                0x7f010010, 0x7f010019, 0x7f01002e, 0x7f010031,
                0x7f010033, 0x7f010037, 0x7f010038
        };
        public static final int[] TvMarqueeText = {
                0x7f01002d, 0x7f010034, 0x7f010037, 0x7f010039
        };
        public static final int[] TvProgressBar = {
                0x7f010028, 0x7f010029, 0x7f01002a, 0x7f01002b,
                0x7f01002c, 0x7f01002e, 0x7f010031, 0x7f010032,
                0x7f010033, 0x7f010035
        };
        public static final int TvProgressBar_progressEndColor = 2;
        public static final int TvProgressBar_progressStartColor = 1;
        public static final int TvProgressBar_rectRadius = 4;
        public static final int TvProgressBar_roundWidth = 3;
        public static final int TvProgressBar_style = 9;
        public static final int TvProgressBar_textColor = 5;
        public static final int TvProgressBar_textDisplayable = 8;
        public static final int TvProgressBar_textSize = 6;
        public static final int[] TvRelativeLayout = {
                0x7f010000, 0x7f010011, 0x7f010012, 0x7f010013,
                0x7f010015, 0x7f010016, 0x7f010019, 0x7f01001e,
                0x7f01001f, 0x7f010020, 0x7f010021, 0x7f010022,
                0x7f010023, 0x7f010024, 0x7f010025, 0x7f010026,
                0x7f010027
        };
        public static final int[] TvRelativeLayoutAsGroup = {
                0x7f010000, 0x7f010001, 0x7f010002, 0x7f010003,
                0x7f010004, 0x7f010005, 0x7f010011, 0x7f010012,
                0x7f010013, 0x7f010015, 0x7f010016, 0x7f010018,
                0x7f010019, 0x7f01001c, 0x7f01001d, 0x7f01001e,
                0x7f01001f, 0x7f010020, 0x7f010021, 0x7f010022,
                0x7f010023, 0x7f010024, 0x7f010025, 0x7f010026,
                0x7f010027, 0x7f01003e, 0x7f01003f, 0x7f01004c
        };
        public static final int[] TvRelativeLayoutAsScroll = {
                0x7f010000, 0x7f010001, 0x7f010002, 0x7f010003,
                0x7f010004, 0x7f010005, 0x7f010011, 0x7f010012,
                0x7f010013, 0x7f010015, 0x7f010016, 0x7f010018,
                0x7f010019, 0x7f01001a, 0x7f01001b, 0x7f01001c,
                0x7f01001d, 0x7f01001e, 0x7f01001f, 0x7f010020,
                0x7f010021, 0x7f010022, 0x7f010023, 0x7f010024,
                0x7f010025, 0x7f010026, 0x7f010027, 0x7f01003e,
                0x7f01003f, 0x7f01004c
        };
        public static final int TvRelativeLayout_animationType = 3;
        public static final int TvRelativeLayout_boarder = 7;
        public static final int TvRelativeLayout_boarderBottom = 10;
        public static final int TvRelativeLayout_boarderBottomInt = 15;
        public static final int TvRelativeLayout_boarderInt = 12;
        public static final int TvRelativeLayout_boarderLeft = 9;
        public static final int TvRelativeLayout_boarderLeftInt = 14;
        public static final int TvRelativeLayout_boarderRight = 11;
        public static final int TvRelativeLayout_boarderRightInt = 16;
        public static final int TvRelativeLayout_boarderTop = 8;
        public static final int TvRelativeLayout_boarderTopInt = 13;
        public static final int TvRelativeLayout_cursorRes = 0;
        public static final int TvRelativeLayout_delay = 6;
        public static final int TvRelativeLayout_durationLarge = 4;
        public static final int TvRelativeLayout_durationSmall = 5;
        public static final int TvRelativeLayout_scalable = 1;
        public static final int TvRelativeLayout_scale = 2;
        public static final int TvRelativeLayoutAsGroup_animationType = 8;
        public static final int TvRelativeLayoutAsGroup_boarder = 15;
        public static final int TvRelativeLayoutAsGroup_boarderBottom = 18;
        public static final int TvRelativeLayoutAsGroup_boarderBottomInt = 23;
        public static final int TvRelativeLayoutAsGroup_boarderInt = 20;
        public static final int TvRelativeLayoutAsGroup_boarderLeft = 17;
        public static final int TvRelativeLayoutAsGroup_boarderLeftInt = 22;
        public static final int TvRelativeLayoutAsGroup_boarderRight = 19;
        public static final int TvRelativeLayoutAsGroup_boarderRightInt = 24;
        public static final int TvRelativeLayoutAsGroup_boarderTop = 16;
        public static final int TvRelativeLayoutAsGroup_boarderTopInt = 21;
        public static final int TvRelativeLayoutAsGroup_cursorRes = 0;
        public static final int TvRelativeLayoutAsGroup_cursorRes_1280 = 1;
        public static final int TvRelativeLayoutAsGroup_cursorRes_1920 = 2;
        public static final int TvRelativeLayoutAsGroup_cursorRes_2560 = 3;
        public static final int TvRelativeLayoutAsGroup_cursorRes_3840 = 4;
        public static final int TvRelativeLayoutAsGroup_cursorRes_4096 = 5;
        public static final int TvRelativeLayoutAsGroup_delay = 12;
        public static final int TvRelativeLayoutAsGroup_durationLarge = 9;
        public static final int TvRelativeLayoutAsGroup_durationSmall = 10;
        public static final int TvRelativeLayoutAsGroup_durationTranslate = 11;
        public static final int TvRelativeLayoutAsGroup_initFocus = 27;
        public static final int TvRelativeLayoutAsGroup_itemHeight = 26;
        public static final int TvRelativeLayoutAsGroup_itemWidth = 25;
        public static final int TvRelativeLayoutAsGroup_paddingLeft = 13;
        public static final int TvRelativeLayoutAsGroup_paddingTop = 14;
        public static final int TvRelativeLayoutAsGroup_scalable = 6;
        public static final int TvRelativeLayoutAsGroup_scale = 7;
        public static final int TvRelativeLayoutAsScroll_animationType = 8;
        public static final int TvRelativeLayoutAsScroll_boarder = 17;
        public static final int TvRelativeLayoutAsScroll_boarderBottom = 20;
        public static final int TvRelativeLayoutAsScroll_boarderBottomInt = 25;
        public static final int TvRelativeLayoutAsScroll_boarderInt = 22;
        public static final int TvRelativeLayoutAsScroll_boarderLeft = 19;
        public static final int TvRelativeLayoutAsScroll_boarderLeftInt = 24;
        public static final int TvRelativeLayoutAsScroll_boarderRight = 21;
        public static final int TvRelativeLayoutAsScroll_boarderRightInt = 26;
        public static final int TvRelativeLayoutAsScroll_boarderTop = 18;
        public static final int TvRelativeLayoutAsScroll_boarderTopInt = 23;
        public static final int TvRelativeLayoutAsScroll_cursorRes = 0;
        public static final int TvRelativeLayoutAsScroll_cursorRes_1280 = 1;
        public static final int TvRelativeLayoutAsScroll_cursorRes_1920 = 2;
        public static final int TvRelativeLayoutAsScroll_cursorRes_2560 = 3;
        public static final int TvRelativeLayoutAsScroll_cursorRes_3840 = 4;
        public static final int TvRelativeLayoutAsScroll_cursorRes_4096 = 5;
        public static final int TvRelativeLayoutAsScroll_delay = 12;
        public static final int TvRelativeLayoutAsScroll_durationLarge = 9;
        public static final int TvRelativeLayoutAsScroll_durationSmall = 10;
        public static final int TvRelativeLayoutAsScroll_durationTranslate = 11;
        public static final int TvRelativeLayoutAsScroll_initFocus = 29;
        public static final int TvRelativeLayoutAsScroll_itemHeight = 28;
        public static final int TvRelativeLayoutAsScroll_itemWidth = 27;
        public static final int TvRelativeLayoutAsScroll_paddingLeft = 15;
        public static final int TvRelativeLayoutAsScroll_paddingTop = 16;
        public static final int TvRelativeLayoutAsScroll_scalable = 6;
        public static final int TvRelativeLayoutAsScroll_scale = 7;
        public static final int TvRelativeLayoutAsScroll_scrollDelay = 13;
        public static final int TvRelativeLayoutAsScroll_scrollDuration = 14;
        public static final int TvSubButton_animationType = 8;
        public static final int TvSubButton_boarder = 12;
        public static final int TvSubButton_boarderBottom = 15;
        public static final int TvSubButton_boarderBottomInt = 20;
        public static final int TvSubButton_boarderInt = 17;
        public static final int TvSubButton_boarderLeft = 14;
        public static final int TvSubButton_boarderLeftInt = 19;
        public static final int TvSubButton_boarderRight = 16;
        public static final int TvSubButton_boarderRightInt = 21;
        public static final int TvSubButton_boarderTop = 13;
        public static final int TvSubButton_boarderTopInt = 18;
        public static final int TvSubButton_cursorRes = 0;
        public static final int TvSubButton_cursorRes_1280 = 1;
        public static final int TvSubButton_cursorRes_1920 = 2;
        public static final int TvSubButton_cursorRes_2560 = 3;
        public static final int TvSubButton_cursorRes_3840 = 4;
        public static final int TvSubButton_cursorRes_4096 = 5;
        public static final int TvSubButton_delay = 11;
        public static final int TvSubButton_durationLarge = 9;
        public static final int TvSubButton_durationSmall = 10;
        public static final int TvSubButton_scalable = 6;
        public static final int TvSubButton_scale = 7;
        public static final int[] TvSubButton = {
                0x7f010000, 0x7f010001, 0x7f010002, 0x7f010003,
                0x7f010004, 0x7f010005, 0x7f010011, 0x7f010012,
                0x7f010013, 0x7f010015, 0x7f010016, 0x7f010019,
                0x7f01001e, 0x7f01001f, 0x7f010020, 0x7f010021,
                0x7f010022, 0x7f010023, 0x7f010024, 0x7f010025,
                0x7f010026, 0x7f010027
        };
        public static final int[] TvTabHost = {
                0x7f010000, 0x7f010007, 0x7f010008, 0x7f010009,
                0x7f01000a, 0x7f010011, 0x7f010012, 0x7f010013,
                0x7f010015, 0x7f010016, 0x7f010017, 0x7f010019,
                0x7f01001c, 0x7f01001d, 0x7f01002f, 0x7f010030,
                0x7f010031, 0x7f010040, 0x7f010041, 0x7f010042,
                0x7f010043, 0x7f010045, 0x7f010046, 0x7f010047,
                0x7f010048, 0x7f010049, 0x7f01004a, 0x7f01004b
        };
        public static final int TvTabHost_animationType = 7;
        public static final int TvTabHost_cursorHeight = 23;
        public static final int TvTabHost_cursorMarginBottom = 27;
        public static final int TvTabHost_cursorMarginLeft = 24;
        public static final int TvTabHost_cursorMarginRight = 26;
        public static final int TvTabHost_cursorMarginTop = 25;
        public static final int TvTabHost_cursorOffsetBottom = 3;
        public static final int TvTabHost_cursorOffsetLeft = 2;
        public static final int TvTabHost_cursorOffsetRight = 4;
        public static final int TvTabHost_cursorOffsetTop = 1;
        public static final int TvTabHost_cursorRes = 0;
        public static final int TvTabHost_cursorWidth = 22;
        public static final int TvTabHost_delay = 11;
        public static final int TvTabHost_dividerHeight = 21;
        public static final int TvTabHost_durationLarge = 8;
        public static final int TvTabHost_durationScroll = 10;
        public static final int TvTabHost_durationSmall = 9;
        public static final int TvTabHost_paddingLeft = 12;
        public static final int TvTabHost_paddingTop = 13;
        public static final int TvTabHost_scalable = 5;
        public static final int TvTabHost_scale = 6;
        public static final int TvTabHost_textColorDefault = 14;
        public static final int TvTabHost_textColorSelected = 15;
        public static final int TvTabHost_textSize = 16;
        public static final int TvTabHost_titleHeight = 18;
        public static final int TvTabHost_titleMarginLeft = 20;
        public static final int TvTabHost_titleSpace = 19;
        public static final int TvTabHost_titleWidth = 17;
    }
}
