/* Stand-in for the KProgressHUD library, which no registry here serves: a plain dialog. */
package com.kaopiz.kprogresshud;

import android.app.Dialog;
import android.content.Context;

public class KProgressHUD extends Dialog {
    public KProgressHUD(Context context) {
        super(context);
    }
}
