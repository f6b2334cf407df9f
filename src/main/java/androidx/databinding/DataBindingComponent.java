package androidx.databinding;

/**
 * The data binding compiler writes this; no binding here takes components.
 */
public interface DataBindingComponent {
}
