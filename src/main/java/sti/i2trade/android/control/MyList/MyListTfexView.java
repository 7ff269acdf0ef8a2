/*
 * Builds the TFEX menu panel by inflating its layout and filling two menu lists, one headed
 * "Futures" and one headed "Option", each with the same ranking entries plus a final entry. Both
 * lists hand their events to the inherited listener field.
 */
package sti.i2trade.android.control.MyList;

import android.annotation.SuppressLint;
import android.content.Context;

import app.auth.AppSession;

@SuppressLint("ViewConstructor")
public class MyListTfexView extends MyListLayout {

	MyListMenuListView futuresList = null;
	MyListMenuListView optionList = null;

	public MyListTfexView(Context context, MyListLayoutListener listener) {
		super(context, "TFEX", listener);
		// Runs after the superclass constructor, so getContext() and the inherited listener are
		// available when the lists are filled.
		initViews();
	}

	private void initViews() {
		try {
			// Inflating with this as root attaches the layout's children here, which lets the
			// findViewById calls below find both lists.
			MyListTfexView.inflate(getContext(), com.belronia.i2trade.DroidExtra.R.layout.menu_my_list_tfex, this);
			futuresList = (MyListMenuListView)this.findViewById(com.belronia.i2trade.DroidExtra.R.id.myListFutures);
			futuresList.setBackVisible(false);
			futuresList.setTAG("Futures");
			futuresList.setTitle("Futures");
			futuresList.setOnEventHandler(listener);
			futuresList.addItem(new MyListMenuItem(getContext(), "Most Active Value", false));
			futuresList.addItem(new MyListMenuItem(getContext(), "Most Active Volume", false));
			futuresList.addItem(new MyListMenuItem(getContext(), "Gainer", false));
			futuresList.addItem(new MyListMenuItem(getContext(), "Loser", false));
			futuresList.addItem(new MyListMenuItem(getContext(), "Swing", false));
			// Only this final futures entry passes true as the third argument; every other entry
			// in both lists passes false.
			futuresList.addItem(new MyListMenuItem(getContext(), "Futures", true));

			optionList = (MyListMenuListView)this.findViewById(com.belronia.i2trade.DroidExtra.R.id.myListOption);
			optionList.setBackVisible(false);
			optionList.setTAG("Option");
			optionList.setTitle("Option");
			optionList.setOnEventHandler(listener);
			optionList.addItem(new MyListMenuItem(getContext(), "Most Active Value", false));
			optionList.addItem(new MyListMenuItem(getContext(), "Most Active Volume", false));
			optionList.addItem(new MyListMenuItem(getContext(), "Gainer", false));
			optionList.addItem(new MyListMenuItem(getContext(), "Loser", false));
			optionList.addItem(new MyListMenuItem(getContext(), "Swing", false));
			optionList.addItem(new MyListMenuItem(getContext(), "All Counters", false));
		}  catch (Exception e) {
			// Any exception is logged here, and the entries after the failing call are not added.
			AppSession.logError("SETLayout : InitView", e);
		}
	}
}
