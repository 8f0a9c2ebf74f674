package androidx.recyclerview;

public final class R {
    private R(){}

    public static final class attr {
        public static int fastScrollEnabled=0x7f0301fb;
        public static int fastScrollHorizontalThumbDrawable=0x7f0301fc;
        public static int fastScrollHorizontalTrackDrawable=0x7f0301fd;
        public static int fastScrollVerticalThumbDrawable=0x7f0301fe;
        public static int fastScrollVerticalTrackDrawable=0x7f0301ff;
        public static int layoutManager=0x7f03029b;
        public static int recyclerViewStyle=0x7f030417;
        public static int reverseLayout=0x7f03041e;
        public static int spanCount=0x7f03045d;
        public static int stackFromEnd=0x7f03046c;

        private attr(){}

    }

    public static final class dimen {
        public static int fastscroll_default_thickness=0x7f06032e;
        public static int fastscroll_margin=0x7f06032f;
        public static int fastscroll_minimum_range=0x7f060330;
        public static int item_touch_helper_max_drag_scroll_per_frame=0x7f06033a;
        public static int item_touch_helper_swipe_escape_max_velocity=0x7f06033b;
        public static int item_touch_helper_swipe_escape_velocity=0x7f06033c;

        private dimen(){}

    }

    public static final class id {
        public static int item_touch_helper_previous_elevation=0x7f0901d3;

        private id(){}

    }

    public static final class styleable {
        public static int RecyclerView_android_clipToPadding=0x00000001;
        public static int RecyclerView_android_descendantFocusability=0x00000002;
        public static int RecyclerView_android_orientation=0x00000000;
        public static int RecyclerView_fastScrollEnabled=0x00000003;
        public static int RecyclerView_fastScrollHorizontalThumbDrawable=0x00000004;
        public static int RecyclerView_fastScrollHorizontalTrackDrawable=0x00000005;
        public static int RecyclerView_fastScrollVerticalThumbDrawable=0x00000006;
        public static int RecyclerView_fastScrollVerticalTrackDrawable=0x00000007;
        public static int RecyclerView_layoutManager=0x00000008;
        public static int RecyclerView_reverseLayout=0x00000009;
        public static int RecyclerView_spanCount=0x0000000a;
        public static int RecyclerView_stackFromEnd=0x0000000b;
        public static int[] RecyclerView={16842948, 16842987, 16842993, 2130903547, 2130903548, 2130903549, 2130903550, 2130903551, 2130903707, 2130904094, 2130904157, 2130904172};

        private styleable(){}

    }

}
