package androidx.recyclerview;

public final class R {
    private R() {}

    public static final class attr {
        private attr() {}

        public static int fastScrollEnabled = 0x7f030084;
        public static int fastScrollHorizontalThumbDrawable = 0x7f030085;
        public static int fastScrollHorizontalTrackDrawable = 0x7f030086;
        public static int fastScrollVerticalThumbDrawable = 0x7f030087;
        public static int fastScrollVerticalTrackDrawable = 0x7f030088;
        public static int layoutManager = 0x7f0300aa;
        public static int recyclerViewStyle = 0x7f0300db;
        public static int reverseLayout = 0x7f0300dc;
        public static int spanCount = 0x7f0300ea;
        public static int stackFromEnd = 0x7f0300f0;
    }

    public static final class dimen {
        private dimen() {}

        public static int fastscroll_default_thickness = 0x7f07005a;
        public static int fastscroll_margin = 0x7f07005b;
        public static int fastscroll_minimum_range = 0x7f07005c;
        public static int item_touch_helper_max_drag_scroll_per_frame = 0x7f070064;
        public static int item_touch_helper_swipe_escape_max_velocity = 0x7f070065;
        public static int item_touch_helper_swipe_escape_velocity = 0x7f070066;
    }

    public static final class id {
        private id() {}

        public static int item_touch_helper_previous_elevation = 0x7f080093;
    }

    public static final class styleable {
        private styleable() {}

        public static int[] RecyclerView = {
                android.R.attr.orientation,
                android.R.attr.clipToPadding,
                android.R.attr.descendantFocusability,
                0x7f030084,
                0x7f030085,
                0x7f030086,
                0x7f030087,
                0x7f030088,
                0x7f0300aa,
                0x7f0300dc,
                0x7f0300ea,
                0x7f0300f0,
        };
        public static int RecyclerView_android_orientation = 0;
        public static int RecyclerView_android_clipToPadding = 1;
        public static int RecyclerView_android_descendantFocusability = 2;
        public static int RecyclerView_fastScrollEnabled = 3;
        public static int RecyclerView_fastScrollHorizontalThumbDrawable = 4;
        public static int RecyclerView_fastScrollHorizontalTrackDrawable = 5;
        public static int RecyclerView_fastScrollVerticalThumbDrawable = 6;
        public static int RecyclerView_fastScrollVerticalTrackDrawable = 7;
        public static int RecyclerView_layoutManager = 8;
        public static int RecyclerView_reverseLayout = 9;
        public static int RecyclerView_spanCount = 10;
        public static int RecyclerView_stackFromEnd = 11;
    }
}
