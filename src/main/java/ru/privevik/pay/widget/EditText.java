package ru.privevik.pay.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;

public class EditText extends android.widget.EditText {

    public EditText(Context context) {
        super(context);
    }

    // A null error is ignored here; use removeError() to clear the error.
    @Override
    public void setError(CharSequence error, Drawable icon) {
        if (error != null) {
            super.setError(error, icon);
        }
    }

    public void removeError() {
        // Calls super directly, because the override above drops null and could never clear the
        // error.
        super.setError(null, null);
    }
}
