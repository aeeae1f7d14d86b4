/*
 * Fifth onboarding page; it only shows its layout and holds no state.
 */
package unnamed;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.syberen.smartcall.R;

public class OnboardingScreen5Fragment extends BaseFragment {

    public OnboardingScreen5Fragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Not attached here, since the fragment manager adds the returned view to the container.
        return inflater.inflate(R.layout.layout_onboarding_screen5, container, false);
    }

}
