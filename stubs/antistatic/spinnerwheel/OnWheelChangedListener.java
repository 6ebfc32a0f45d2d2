/*
 * Stand-in for the android-spinnerwheel library (antistatic.spinnerwheel), which no registry
 * serves: called when the wheel's current item changes.
 */
package antistatic.spinnerwheel;

public interface OnWheelChangedListener {
    void onChanged(AbstractWheel wheel, int oldValue, int newValue);
}
