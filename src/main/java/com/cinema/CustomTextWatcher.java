/*
 * Abstract TextWatcher that also takes an edit field, a confirm button and a mandatory flag
 * through package-private setters.
 */
package com.cinema;

import android.text.TextWatcher;
import android.widget.Button;
import android.widget.EditText;

public abstract class CustomTextWatcher implements TextWatcher
{
    abstract void setEditView(EditText editView);
    abstract void setBtnConfirm(Button btnConfirm);
    abstract void setMandatory(boolean value);
}
