package android.databinding;

/**
 * As the data-binding compiler generates it, with only the part that ViewDataBinding reads: the
 * app's minimum SDK, which decides how bindings are scheduled.
 */
class DataBinderMapper {
    public static final int TARGET_MIN_SDK = 16;
}
