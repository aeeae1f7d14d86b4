/*
 * Fourth onboarding page; it only shows its layout and holds no state.
 */
package unnamed;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.syberen.smartcall.R;

public class OnboardingScreen4Fragment extends BaseFragment {

    public OnboardingScreen4Fragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The fragment manager, not this call, attaches the returned view to the container.
        return inflater.inflate(R.layout.layout_onboarding_screen4, container, false);
    }

}
