/*
 * Lets the user pick a login target from two lists: remembered users taken from
 * AppSession.rememberedUsers, and one broker entry for each name in AppSession.brokerNames.
 * onCreate binds the views and adapters and shows a loading panel; each time the dialog is shown a
 * background task runs, and its onResult fills both adapters and swaps the loading panel for the
 * data panel. Tapping a row in either list marks it, reports it through onSelect and dismisses the
 * dialog. The selectedUser given to the constructor seeds the check marks in both adapters.
 */
package com.belronia.i2trade.DroidExtra.broker;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belronia.i2trade.DroidExtra.R;

import app.auth.AppSession;
import app.auth.LoginConfig;
import app.trade.async.BackgroundTask;
import app.trade.async.BackgroundWork;

import java.util.HashMap;
import java.util.Iterator;

import sti.i2trade.android.control.ListView.NonScrollListView;

public class SelectBrokerDialog extends Dialog {
    /**
     * The background step only logs. All list filling happens in onResult, which edits the
     * adapters and view visibility.
     */
    private class DataLoadTask implements BackgroundWork<Boolean> {
        @Override
        public Boolean doInBackground(Object... args) {
            try {
                AppSession.logDebug("SelectBrokerDialog.doInBackground");
            } catch (Exception ex) {
                AppSession.logError("SelectBrokerDialog : InitBroker", ex);
            }

            return true;
        }

        @Override
        public void onResult(Boolean validation) {
            try {
                AppSession.logDebug("SelectBrokerDialog.onPostExecute");

                // rememberedUsers cannot be null here, because onCreate replaces a null map before
                // the show listener can start this task. An empty map hides the remembered heading
                // and list instead of showing an empty section.
                if (AppSession.rememberedUsers.size() > 0) {
                    Iterator<String> iterator = AppSession.rememberedUsers.keySet().iterator();

                    while (iterator.hasNext()) {
                        String key = iterator.next();
                        LoginConfig user = AppSession.rememberedUsers.get(key);

                        // The task runs again on every show, so entries the adapter already holds,
                        // as judged by getPosition, are skipped.
                        if (!SelectBrokerDialog.this.rememberedAdapter.contains(user)) {
                            SelectBrokerDialog.this.rememberedAdapter.add(user);
                        }
                    }

                    SelectBrokerDialog.this.rememberedAdapter.notifyDataSetChanged();
                }
                else {
                    SelectBrokerDialog.this.rememberedBrokerText.setVisibility(View.GONE);
                    SelectBrokerDialog.this.rememberedList.setVisibility(View.GONE);
                }

                for (String name : AppSession.brokerNames) {
                    // A broker-only entry has type "B" and no user id, so its row shows just the
                    // broker name.
                    LoginConfig user = new LoginConfig();
                    user.type = "B";
                    user.brokerName = name;

                    // An incoming broker selection with the same name is swapped for the new row
                    // object. The adapters keep the object they were built with, which works
                    // because they compare by summary.
                    if (SelectBrokerDialog.this.selectedUser != null && SelectBrokerDialog.this.selectedUser.type.equals("B") && SelectBrokerDialog.this.selectedUser.brokerName.equals(user.brokerName)) {
                        SelectBrokerDialog.this.selectedUser = user;
                    }

                    if (!SelectBrokerDialog.this.brokerAdapter.contains(user)) {
                        SelectBrokerDialog.this.brokerAdapter.add(user);
                    }
                }

                SelectBrokerDialog.this.brokerAdapter.notifyDataSetChanged();
                // The data panel appears only after both lists are filled. An exception thrown
                // earlier is logged and leaves the loading panel in view.
                SelectBrokerDialog.this.loadingLayout.setVisibility(View.INVISIBLE);
                SelectBrokerDialog.this.dataLayout.setVisibility(View.VISIBLE);
            } catch (Exception ex) {
                AppSession.logError("SelectBrokerDialog : InitBroker", ex);
            }
        }
    }

    public interface OnBrokerSelectListener {
        void onSelect(LoginConfig user);
        void onCancel();
    }

    private final OnBrokerSelectListener listener;
    private LoginConfig selectedUser;
    /**
     * Both adapters and all view fields stay null until onCreate runs.
     */
    private BrokerAdapter rememberedAdapter = null;
    private BrokerAdapter brokerAdapter = null;
    private LinearLayout loadingLayout;
    private LinearLayout dataLayout;
    private TextView rememberedBrokerText;

    private NonScrollListView rememberedList;
    private NonScrollListView brokerList;
    /**
     * The same work object is reused by every show.
     */
    private final DataLoadTask loadTask = new DataLoadTask();

    public SelectBrokerDialog(Context context, LoginConfig selectedUser, OnBrokerSelectListener listener) {
        super(context);
        this.listener = listener;
        this.selectedUser = selectedUser;
    }

    /**
     * Unchecks only the row views currently attached as list children. The casts hold because
     * BrokerAdapter builds a BrokerItemView for every non-null item. The adapters' own
     * selectedUser is not changed, so rows rebuilt later still use it.
     */
    private void clearSelection() {
        try {
            if (rememberedList.getChildCount() > 0) {
                for (int i = rememberedList.getChildCount() - 1; i >= 0; --i) {
                    BrokerItemView itemView = (BrokerItemView) rememberedList.getChildAt(i);
                    itemView.setSelected(false);
                }
            }

            if (brokerList.getChildCount() > 0) {
                for (int i = brokerList.getChildCount() - 1; i >= 0; --i) {
                    BrokerItemView itemView = (BrokerItemView) brokerList.getChildAt(i);
                    itemView.setSelected(false);
                }
            }
        } catch (Exception ex) {
            AppSession.logError("ClearAllSelected", ex);
        }
    }

    /**
     * With nothing selected the button does nothing and the dialog stays open.
     */
    private void onSelectClick(View v) {
        if (selectedUser != null) {
            if (listener != null) {
                listener.onSelect(selectedUser);
            }

            dismiss();
        }
    }

    private void onCancelClick(View v) {
        if (listener != null) {
            listener.onCancel();
        }

        dismiss();
    }

    /**
     * One tap completes the choice: the previous marks are cleared, the tapped row is checked and
     * its LoginConfig is reported, and then the dialog closes.
     */
    private void onRememberedItemClick(AdapterView<?> parent, View view, int position, long id) {
        this.clearSelection();
        BrokerItemView itemView = (BrokerItemView) view;
        itemView.setSelected(true);
        selectedUser = itemView.getUserInfo();

        if (SelectBrokerDialog.this.listener != null) {
            SelectBrokerDialog.this.listener.onSelect(selectedUser);
        }

        SelectBrokerDialog.this.dismiss();
    }

    /**
     * Works the same way as a tap on the remembered list, but for the broker list.
     */
    private void onBrokerItemClick(AdapterView<?> parent, View view, int position, long id) {
        this.clearSelection();
        BrokerItemView itemView = (BrokerItemView) view;
        itemView.setSelected(true);
        selectedUser = itemView.getUserInfo();

        if (SelectBrokerDialog.this.listener != null) {
            SelectBrokerDialog.this.listener.onSelect(selectedUser);
        }

        SelectBrokerDialog.this.dismiss();
    }

    /**
     * A new BackgroundTask is started on each show and runs the shared loadTask with an empty
     * argument.
     */
    private void onDialogShow(DialogInterface dialog) {
        AppSession.logDebug("SelectBrokerDialog : onShow");
        BackgroundTask task = new BackgroundTask();
        task.execute(loadTask, "");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Android requires window features to be requested before setContentView, so this order
        // has to stay.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_select_broker);

        loadingLayout = this.findViewById(R.id.layoutSelectBrokerLoading);
        dataLayout = this.findViewById(R.id.layoutSelectBrokerData);
        rememberedBrokerText = this.findViewById(R.id.txtRememberedBroker);
        rememberedList = this.findViewById(R.id.lstRememberUser);
        brokerList = this.findViewById(R.id.lstBroker);
        Button btnSelect = this.findViewById(R.id.btnSelect);
        Button btnCancel = this.findViewById(R.id.btnCancel);

        btnSelect.setOnClickListener(this::onSelectClick);
        btnCancel.setOnClickListener(this::onCancelClick);

        // Ensures that onResult always finds a map to read.
        if (AppSession.rememberedUsers == null) {
            AppSession.rememberedUsers = new HashMap<>();
        }

        rememberedAdapter = new BrokerAdapter(this.getContext(), selectedUser);
        rememberedList.setAdapter(rememberedAdapter);
        rememberedList.setOnItemClickListener(this::onRememberedItemClick);

        brokerAdapter = new BrokerAdapter(this.getContext(), selectedUser);
        brokerList.setAdapter(brokerAdapter);
        brokerList.setOnItemClickListener(this::onBrokerItemClick);

        // The loading panel stays in view until onResult has filled the lists.
        loadingLayout.setVisibility(View.VISIBLE);
        dataLayout.setVisibility(View.INVISIBLE);
        // The data load is tied to showing, so it starts only after the views above are bound.
        setOnShowListener(this::onDialogShow);
    }
}
