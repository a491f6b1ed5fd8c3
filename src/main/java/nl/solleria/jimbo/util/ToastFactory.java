/*
 * Shows toasts through a replaceable static factory. makeText posts a task to the main looper's
 * handler, so callers off the UI thread can use it, and that task builds the toast with whichever
 * factory is set when it runs, then shows it. By default toasts come from Toast.makeText;
 * setToastFactory swaps in another, such as CustomToastFactory, which inflates a given layout and
 * writes the text into one of its TextViews.
 */
package nl.solleria.jimbo.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.IdRes;
import android.support.annotation.LayoutRes;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

public abstract class ToastFactory {

    /**
     * Read inside each posted task, not when makeText is called, so a factory set in between still
     * applies.
     */
    private static ToastFactory toastFactory = new DefaultToastFactory();

    public static void makeText(final Context context, final CharSequence message, final int duration) {
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                toastFactory.createToast(context, message, duration).show();
            }
        });
    }

    public static void setToastFactory(ToastFactory toastFactory) {
        ToastFactory.toastFactory = toastFactory;
    }

    public abstract Toast createToast(Context context, CharSequence text, int duration);

    public static class CustomToastFactory extends ToastFactory {

        @LayoutRes
        private int toastLayout;

        @IdRes
        private int textFieldId;

        CustomToastFactory(@LayoutRes int toastLayout, @IdRes int textFieldId) {
            this.toastLayout = toastLayout;
            this.textFieldId = textFieldId;
        }

        @Override
        public Toast createToast(Context context, CharSequence text, int duration) {
            LayoutInflater inflater = LayoutInflater.from(context);
            // Inflated without a parent, so the root's layout params are not applied.
            View layout = inflater.inflate(toastLayout, null);
            TextView tv = layout.findViewById(textFieldId);
            tv.setText(text);
            Toast toast = new Toast(context);
            // Centered vertically and stretched across the width, with no offset.
            toast.setGravity(Gravity.CENTER_VERTICAL | Gravity.FILL_HORIZONTAL, 0, 0);
            toast.setDuration(duration);
            toast.setView(layout);
            return toast;
        }
    }

    private static class DefaultToastFactory extends ToastFactory {
        @Override
        public Toast createToast(Context context, CharSequence text, int duration) {
            return Toast.makeText(context, text, duration);
        }
    }
}
