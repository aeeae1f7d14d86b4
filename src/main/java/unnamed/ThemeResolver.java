/*
 * Turns the theme index stored through AccountUtils into the resources that style the screen: a
 * color int and the layout of the promoted action button. Both methods read the index again on
 * each call, so a newly chosen theme applies the next time they run. Indices 0 to 9 each select
 * one color and one layout, and any other value falls back to the same pair as index 0.
 */
package unnamed;

import android.content.Context;
import android.support.v4.content.ContextCompat;

import com.syberen.smartcall.R;

public class ThemeResolver {
	/**
	 * Created when the class loads, so getInstance hands out this same object.
	 */
	public volatile static ThemeResolver INSTANCE = new ThemeResolver();
	
	public static ThemeResolver getInstance() {
		if (INSTANCE == null) {
			INSTANCE = new ThemeResolver();
		}
		return INSTANCE;
	}
	private ThemeResolver(){
		
	}
	
	public int getThemeColor(Context context){
		// This start value also covers indices outside 0–9. For example, index 12 matches no case
		// and returns deep teal.
		int color = ContextCompat.getColor(context, R.color.material_deep_teal_500);
		switch (AccountUtils.getSelectedTheme(context)) {
		case 0:
			color = ContextCompat.getColor(context, R.color.material_deep_teal_500);
			break;
		case 1:
			color = ContextCompat.getColor(context, R.color.red);
			break;
		case 2:
			color = ContextCompat.getColor(context, R.color.blue);
			break;
		case 3:
			color = ContextCompat.getColor(context, R.color.material_blue_grey_800);
			break;
		case 4:
			color = ContextCompat.getColor(context, R.color.brown);
			break;
		case 5:
			color = ContextCompat.getColor(context, R.color.lime);
			break;
		case 6:
			color = ContextCompat.getColor(context, R.color.material_green);
			break;
		case 7:
			color = ContextCompat.getColor(context, R.color.pink);
			break;
		case 8:
			color = ContextCompat.getColor(context, R.color.purple);
			break;
		case 9:
			color = ContextCompat.getColor(context, R.color.amber);
			break;
		default:
			break;
		}
		return color;
		
	}
	
	public int getPromotedButtonLayout(Context context) {
		// Case 0 keeps this initial layout, and the default case sets it again, so index -1 also
		// gets button1.
		int layout = R.layout.main_promoted_action_button1;
		switch (AccountUtils.getSelectedTheme(context)) {
		case 0:
			break;
		case 1:
			layout = R.layout.main_promoted_action_button2;
			break;
		case 2:
			layout = R.layout.main_promoted_action_button3;
			break;
		case 3:
			layout = R.layout.main_promoted_action_button4;
			break;
		case 4:
			layout = R.layout.main_promoted_action_button5;
			break;
		case 5:
			layout = R.layout.main_promoted_action_button6;
			break;
		case 6:
			layout = R.layout.main_promoted_action_button7;
			break;
		case 7:
			layout = R.layout.main_promoted_action_button8;
			break;
		case 8:
			layout = R.layout.main_promoted_action_button9;
			break;
		case 9:
			layout = R.layout.main_promoted_action_button10;
			break;
		default:
			layout = R.layout.main_promoted_action_button1;
			break;
		}
		return layout;
	}
}
