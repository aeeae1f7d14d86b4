/*
 * Fragment base class that logs each lifecycle callback it overrides and then hands off to the
 * support Fragment implementation. Every log line carries the "smartcall fragment" tag, the
 * callback name and the simple name of the runtime subclass, so one tag traces every screen built
 * on it. Subclasses keep this logging only if their own overrides call super.
 */
package unnamed;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class BaseFragment extends Fragment {
    @Override
    public void onCreate(Bundle bundle) {
        // getSimpleName() is the runtime class name, so a subclass shows under its own name. An
        // anonymous subclass would log an empty name.
        AppUtils.logError("smartcall fragment", "onCreate : " + this.getClass().getSimpleName());
        super.onCreate(bundle);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Logs whether or not the subclass later inflates its own view.
        AppUtils.logError("smartcall fragment", "onCreateView : " + this.getClass().getSimpleName());
        // Returns whatever Fragment builds; this class adds no view of its own.
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        AppUtils.logError("smartcall fragment", "onViewCreated : " + this.getClass().getSimpleName());
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Logged before super, so this line appears even if the superclass call throws.
        AppUtils.logError("smartcall fragment", "onActivityCreated : " + this.getClass().getSimpleName());
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onAttach(Activity activity) {
        // Only the Activity overload is hooked. The support Fragment reaches it from
        // onAttach(Context) when the host is an Activity.
        AppUtils.logError("smartcall fragment", "onAttach : " + this.getClass().getSimpleName());
        super.onAttach(activity);
    }




    @Override
    public void onDetach() {
        // Logged before super.onDetach(), so it marks the start of detaching rather than its end.
        AppUtils.logError("smartcall fragment", "onDetach : " + this.getClass().getSimpleName());
        super.onDetach();
    }

    @Override
    public void onDestroyView() {
        AppUtils.logError("smartcall fragment", "onDestroyView : " + this.getClass().getSimpleName());
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        AppUtils.logError("smartcall fragment", "onDestroy : " + this.getClass().getSimpleName());
        super.onDestroy();
    }

    @Override
    public void onPause() {
        AppUtils.logError("smartcall fragment", "onPause : " + this.getClass().getSimpleName());
        super.onPause();
    }

    @Override
    public void onResume() {
        // Paired with onPause below; together they show when the fragment gains and loses the
        // foreground.
        AppUtils.logError("smartcall fragment", "onResume : " + this.getClass().getSimpleName());
        super.onResume();
    }

    @Override
    public void onStart() {
        AppUtils.logError("smartcall fragment", "onStart : " + this.getClass().getSimpleName());
        super.onStart();
    }


    @Override
    public void onStop() {
        AppUtils.logError("smartcall fragment", "onStop : " + this.getClass().getSimpleName());
        super.onStop();
    }
}
