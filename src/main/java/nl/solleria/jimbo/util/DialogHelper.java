package nl.solleria.jimbo.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import nl.solleria.common.R;

/**
 * Provide utilities, needed more than once, for doing dialogs
 */
public class DialogHelper {

  /**
   * Only button clicks reach the callback. Cancelling the dialog any other way calls neither
   * method.
   */
  public interface ConfirmCallback {
    public void confirm();

    public void deny();
  }

  /**
   * Makes deny a no-op, so callers only need to implement confirm.
   */
  public abstract static class SimpleConfirmCallback implements ConfirmCallback {
    public void deny() {

    }
  }

  /**
   * Ask the user for confirmation, must be able to do Yes/No answers
   *
   * @param context the context to show the dialog in
   * @param question the question to ask
   * @param callback notified of the answer
   */
  public static void confirm(Context context, String question, final ConfirmCallback callback) {
    // One listener serves both buttons; the which argument tells them apart.
    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        switch (which) {
          case DialogInterface.BUTTON_POSITIVE:
            callback.confirm();
            break;
          case DialogInterface.BUTTON_NEGATIVE:
            callback.deny();
            break;
        }
      }
    };

    AlertDialog.Builder builder = new AlertDialog.Builder(context);
    builder.setMessage(question).setPositiveButton(context.getResources().getString(R.string.yes), dialogClickListener)
            .setNegativeButton(context.getResources().getString(R.string.no), dialogClickListener).show();
  }

  public static void inform(Context context, String message) {
    AlertDialog.Builder builder = new AlertDialog.Builder(context);
    // With a null listener the OK button only dismisses the dialog.
    builder.setMessage(message).setNeutralButton(context.getResources().getString(R.string.ok), null).show();
  }
}
