package elvenia.pash.myUtils;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.widget.ImageView;

/**
 * A dialog with no frame or background that shows one image while a request runs.
 */
public class TransparentProgressDialog extends Dialog {

    public TransparentProgressDialog(Context context, int resourceIdOfImage) {
        super(context);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setCancelable(false);
        ImageView image = new ImageView(context);
        image.setImageResource(resourceIdOfImage);
        setContentView(image);
    }
}
