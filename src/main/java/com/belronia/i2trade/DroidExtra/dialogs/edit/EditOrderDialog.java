/*
 * Holds the order's values in fields set by setOrderData and copies them into the title and edit
 * boxes each time the dialog is shown. On OK it reads the boxes back and passes them, together
 * with the unchanged slots, to the listener. Because the boxes are refilled on every show, edits
 * from a cancelled showing do not carry over, and setOrderData must be called before show for its
 * values to appear.
 */
package com.belronia.i2trade.DroidExtra.dialogs.edit;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.belronia.i2trade.DroidExtra.R;

import app.format.ValueFormatter;

/**
 * Edits an open order: its volume, price and public volume. The order pages pass, in
 * setOrderData's slots, the order number (index), side (orderNo), symbol, volume (amount), price
 * text (side), public volume (price) and trustee id (user); OK returns them in the same slots of
 * onConfirm with the new volume (amount), public volume (price) and price text (user), the
 * trustee id in side ("0" where the page shows a normal order's trustee id as "").
 */
public class EditOrderDialog extends Dialog {
    private final EditOrderListener listener;
    private long orderNumber;
    private String orderSide = "";
    private String symbol = "";
    private long volume;
    private String priceText = "";
    private long publicVolume;
    private String trusteeId = "";
    private TextView titleView;
    private EditText volumeEdit;
    private EditText priceEdit;
    private EditText publicVolumeEdit;

    public EditOrderDialog(Context context, EditOrderListener listener) {
        super(context);
        this.listener = listener;
    }

    /**
     * Only stores values; nothing on screen changes until the dialog is next shown.
     */
    public void setOrderData(long index, String orderNo, String symbol, long amount, String side, long price, String user, String session, String priceLock) {
        this.orderNumber = index;
        this.orderSide = orderNo;
        this.symbol = symbol;
        this.volume = amount;
        this.priceText = side;
        this.publicVolume = price;
        this.trusteeId = user;
    }

    private void onOkClicked(View v) {
        dismiss();
        if (listener != null) {
            // Volumes have their commas stripped before ValueFormatter.toLong, so 1,500 becomes
            // 1500. The price is only trimmed and stays text. An empty trustee id goes out as "0";
            // any other value passes through unchanged.
            listener.onConfirm(orderNumber, orderSide, ValueFormatter.toLong(String.valueOf(volumeEdit.getText()).replace(",", "")), symbol,
                    ValueFormatter.toLong(String.valueOf(publicVolumeEdit.getText()).replace(",", "")), trusteeId.isEmpty() ? "0" : trusteeId,
                    String.valueOf(priceEdit.getText()).trim());
        }
    }

    private void onCancelClicked(View v) {
        dismiss();
        if (listener != null) {
            listener.onCancel();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_edit_order);
        titleView = findViewById(R.id.txtEditOrderTitle);
        volumeEdit = findViewById(R.id.txtEditOrderVolume);
        priceEdit = findViewById(R.id.txtEditOrderPrice);
        publicVolumeEdit = findViewById(R.id.txtEditOrderPublicVolume);
        Button okButton = findViewById(R.id.btnEditOrderOk);
        Button cancelButton = findViewById(R.id.btnEditOrderCancel);
        okButton.setOnClickListener(this::onOkClicked);
        cancelButton.setOnClickListener(this::onCancelClicked);
        setOnShowListener(dialog -> {
            // The title shows the first two slots and the symbol: order 42 with slot text S and
            // symbol ABC gives "Edit Order 42 S ABC".
            titleView.setText("Edit Order " + orderNumber + " " + orderSide + " " + symbol);
            // Volumes are shown without grouping commas, as Long.toString produces them.
            volumeEdit.setText(Long.toString(volume));
            priceEdit.setText(priceText);
            publicVolumeEdit.setText(Long.toString(publicVolume));
        });
    }

    /**
     * onConfirm's parameter names follow the slots, not the values they carry, as the class
     * comment maps out.
     */
    public interface EditOrderListener {
        void onConfirm(long orderId, String orderNo, long amount, String symbol, long price, String side, String user);

        void onCancel();
    }
}
