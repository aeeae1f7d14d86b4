/*
 * Supplies fixed sample conversations for screens that list message items, built from parallel
 * arrays of names, times, durations, texts and icons. A single shared instance is created when the
 * class loads and getInstance returns it. Both list methods build fresh MessageItem objects on
 * each call and use the Context only to read localized strings.
 */
package unnamed;

import android.content.Context;

import com.syberen.smartcall.R;
import com.syberen.smartcall.tables.MessageItem;
import com.syberen.smartcall.tables.MessageThread;

import java.util.ArrayList;

public class MockMessageData {
	private volatile static MockMessageData INSTANCE = new MockMessageData();
	public String[] names = { "NICK JORGE", "SAMUEL SPENCER", "SONYA HOWARD",
			"ELISA BATES", "DAWN WILSON", "BOYD LOGAN", "MARSHA CANNON",
			"ELIAS HUGHES" };
	private String[] times = { "8:30 AM", "9:01 AM", "10:45 AM", "11:23 AM",
			"12:30 PM", "1:10 PM", "2:50 PM", "3:33 PM" };
	private String[] durations = { "14HR", "9MIN", "1HR", "1DAY", "2DAY",
			"49MIN", "10MIN", "4MIN" };
	private String[] messages = { "Lorem ipsum dolor sit amet",
			"Lorem ipsum dolor sit amet", "Lorem ipsum dolor sit amet",
			"Lorem ipsum dolor sit amet", "Lorem ipsum dolor sit amet",
			"Lorem ipsum dolor sit amet", "Lorem ipsum dolor sit amet",
			"Lorem ipsum dolor sit amet" };
	public int[] icons = { R.drawable.ic_smiley, R.drawable.ic_smiley,
			R.drawable.ic_smiley, R.drawable.ic_smiley, R.drawable.ic_smiley,
			R.drawable.ic_smiley, R.drawable.ic_smiley, R.drawable.ic_smiley };

	public static MockMessageData getInstance() {
		if (INSTANCE == null) {
			INSTANCE = new MockMessageData();
		}
		return INSTANCE;
	}

	private MockMessageData() {
	}

	public ArrayList<MessageItem> getConversations(Context context) {
		ArrayList<MessageItem> items = new ArrayList<MessageItem>();
		// Index i reads the same slot of every array, so i = 2 pairs SONYA HOWARD with 10:45 AM
		// and 1HR. Each item gets a new MessageThread that holds only the contact name.
		for (int i = 0; i < 7; i++) {
			MessageItem item = new MessageItem();
			item.messageThread = new MessageThread();
			item.messageThread.hisName = names[i];
			item.message = messages[i];
			item.setTime(times[i]);
			item.setDuration(durations[i]);
			// The client type and icons mark these rows as web conversations with a reply action.
			item.setClientType(context.getResources().getString(R.string.web));
			item.setActionIcon(R.drawable.ic_action_reply);
			item.setCallIcon(R.drawable.ic_action_phone_start_blue);
			item.isUserMessage = true;
			items.add(item);
		}
		return items;
	}

	/**
	 * Uses the same contacts as getConversations but shows them as mobile rows: duration is the
	 * localized "now" string instead of the per-row value, and the icons are the plain phone and a
	 * send action.
	 */
	public ArrayList<MessageItem> getMobileConversations(Context context) {
		ArrayList<MessageItem> items = new ArrayList<MessageItem>();
		for (int i = 0; i < 7; i++) {
			MessageItem item = new MessageItem();
			item.messageThread = new MessageThread();
			item.messageThread.hisName = names[i];
			item.message = messages[i];
			item.setTime(times[i]);
			item.setCallIcon(R.drawable.ic_action_phone_start);
			item.setDuration(context.getResources().getString(R.string.now));
			item.setClientType(context.getResources().getString(R.string.mobile));
			item.setActionIcon(R.drawable.ic_action_send);
			item.isUserMessage = true;
			items.add(item);
		}
		return items;
	}
}
