/*
 * A plain Dialog on the given context; present() only shows it, and content and dismissal are left
 * to the caller.
 */
package test.com.obvefen.app;

import android.app.Dialog;
import android.content.Context;

/**
 * A custom achievement presentation: AppActivity presents it instead of the SDK's when it holds
 * one, and dismisses it when destroyed.
 */
public class DialogAchievementActivity extends Dialog {

  public DialogAchievementActivity(Context context) {
    super(context);
  }

  public void present() {
    show();
  }
}
