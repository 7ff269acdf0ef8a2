package com.belronia.i2trade.DroidExtra;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import stub.server.StandInServer;

/**
 * The start: runs the stand-in server and MainActivity under Robolectric, writes the screen to
 * target/start-screen.png and prints the texts on it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void showsTheLoginScreen() throws Exception {
        StandInServer server = AppDriver.startServer();
        try {
            MainActivity activity = AppDriver.start();

            View screen = activity.getWindow().getDecorView();
            // The bitmap takes the decor view's laid-out size, so the PNG is exactly one screen.
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
                // PNG is lossless, so the quality argument of 100 has no effect on the output.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }

            List<String> texts = new ArrayList<>();
            // Walks the whole view tree depth-first, so texts are listed in layout order.
            collectTexts(screen, texts);
            System.out.println("Screen written to target/start-screen.png; its texts:");
            for (String text : texts) {
                System.out.println("  " + text);
            }
            assertTrue(texts.contains("Select Broker"));
            assertTrue(texts.contains("Login"));
            // Account and password boxes must be editable fields, not just labels.
            assertTrue(activity.findViewById(R.id.txtAccNew) instanceof EditText);
            assertTrue(activity.findViewById(R.id.txtPwdNew) instanceof EditText);
        } finally {
            AppDriver.stopServer(server);
        }
    }

    private static void collectTexts(View view, List<String> texts) {
        // A hidden or gone view stops the walk at that node, so the children of a hidden group are
        // skipped too.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            // Empty text falls back to the hint in brackets, so empty inputs still appear; a view
            // with no hint gives "[null]".
            String text = textView.getText().length() > 0 ? textView.getText().toString() : "[" + textView.getHint() + "]";
            texts.add(text);
        }
        if (view instanceof ViewGroup) {
            // Recurses into each child in index order.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
