package android.databinding;

/**
 * As the data-binding compiler generates it for an app that declares no binding adapters: the
 * component that a binding is created with.
 */
public interface DataBindingComponent {
}
