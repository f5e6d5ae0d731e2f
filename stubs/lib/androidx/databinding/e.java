// Stands in for androidx.databinding.DataBindingComponent (data-binding runtime, not served), under
// the name the app's bindings use.
package androidx.databinding;

public interface e {
}
