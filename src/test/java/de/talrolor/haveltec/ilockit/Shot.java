package de.talrolor.haveltec.ilockit;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;

/** Scratch (screens2): draws an activity and an optional dialog into a PNG. */
public class Shot {
    public static void shot(Activity activity, Dialog dialog, String name) {
        try {
            View decor = activity.getWindow().getDecorView();
            if (decor.getWidth() == 0) {
                decor.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
                decor.layout(0, 0, 1080, 1920);
            }
            Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            decor.draw(canvas);
            if (dialog != null) {
                View top = dialog.getWindow().getDecorView();
                if (top.getWidth() == 0) {
                    top.measure(View.MeasureSpec.makeMeasureSpec(decor.getWidth() - 100, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(decor.getHeight() - 100, View.MeasureSpec.AT_MOST));
                    top.layout(0, 0, top.getMeasuredWidth(), top.getMeasuredHeight());
                }
                canvas.translate((decor.getWidth() - top.getWidth()) / 2f, (decor.getHeight() - top.getHeight()) / 2f);
                top.draw(canvas);
            }
            try (FileOutputStream out = new FileOutputStream("/tmp/screens2-shots/" + name + ".png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
